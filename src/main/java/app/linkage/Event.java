package app.linkage;

/** Something that happens and is posted to the {@link Dispatcher}'s listeners. */
public interface Event {
    UsageCounter getListeners();

    /** Dispatches the event; returns true when it may go on. */
    default boolean fire() {
        Dispatcher.getInstance().dispatch(this);
        return true;
    }
}
