package app.linkage;

/**
 * Task that collapses the status overlay each time it is dispatched.
 */
class CallbackBinding implements Task2 {

    final ObservableBinding owner;
    final StatusOverlay listener;

    @Override
    public void dispatch() {
        listener.setExpanded(false);
    }

    CallbackBinding(ObservableBinding owner, StatusOverlay listener) {
        this.owner = owner;
        this.listener = listener;
    }
}
