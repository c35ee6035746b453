package app.linkage;

/** An on-screen element that follows a value; it is never picked for moving back onto the screen. */
public abstract class ObservableBinding extends DragNode {
}
