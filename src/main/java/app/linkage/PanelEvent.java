package app.linkage;

/** A press over a panel, as the panel's hooks receive it. */
public interface PanelEvent {
}
