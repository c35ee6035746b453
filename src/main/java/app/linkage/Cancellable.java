package app.linkage;

/** An event that listeners can cancel. */
public interface Cancellable extends Event {
    void setCanceled(boolean canceled);

    boolean isCanceled();

    private static RenderException passThrough(RenderException error) {
        return error;
    }

    /** Dispatches the event and returns whether it was left uncanceled. */
    @Override
    public default boolean fire() {
        Cancellable result = Dispatcher.getInstance().dispatch(this);
        try {
            return !result.isCanceled();
        } catch (RenderException e) {
            throw passThrough(e);
        }
    }
}
