/*
 * Runs by collapsing the held StatusOverlay with setExpanded(false); the owner binding is stored
 * but run never reads it.
 */
package app.linkage;

class CallbackBinding implements Task2 {

    final ObservableBinding owner;
    final StatusOverlay listener;

    @Override
    public void run() {
        listener.setExpanded(false);
    }

    CallbackBinding(ObservableBinding owner, StatusOverlay listener) {
        this.owner = owner;
        this.listener = listener;
    }
}
