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
}
