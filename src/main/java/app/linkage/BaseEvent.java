package app.linkage;

/** An event that listeners can cancel. */
public abstract class BaseEvent implements Cancellable {
    private boolean canceled;

    @Override
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    /** The event's cancel state as the other handlers left it. */
    public BaseEvent getState() {
        return this;
    }

    public boolean isCancelled() {
        return isCanceled();
    }
}
