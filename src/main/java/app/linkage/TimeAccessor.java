package app.linkage;

/** Stand-in for an attribute of a living entity of the game, such as its attack damage. There is no game here. */
public class TimeAccessor {
    private final Object handle;

    public TimeAccessor(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public boolean isMissing() {
        throw new IllegalStateException("no game is running");
    }

    public double getValue() {
        throw new IllegalStateException("no game is running");
    }
}
