package app.linkage;

/** A press of a mouse button over a widget, as the widget's input hooks receive it. */
public interface InputEvent {
    MouseButton getButton();
}
