package app.linkage;

/** A press over a widget, as the widget's interface hooks receive it. */
public interface UiEvent {
}
