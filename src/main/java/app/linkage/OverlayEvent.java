package app.linkage;

/** A press over an overlay, as the overlay's hooks receive it. */
public interface OverlayEvent {
}
