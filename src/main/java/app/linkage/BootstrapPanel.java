package app.linkage;

/** A panel that keeps itself in the middle of the screen. */
public abstract class BootstrapPanel extends DragNode {

    public void centerOnScreen2() {
        centerOnScreenInt();
    }
}
