package app.linkage;

/**
 * Listener callback interface with two event callbacks.
 */
public interface Listener2 {

    /**
     * Called with the event when shown; onHide is its counterpart.
     */
    public void onShow(Event4 event);

    public void onHide(Event4 event);
}
