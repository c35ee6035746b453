package app.linkage;

/** Stand-in for the game's food values of an item: how much it feeds (length) and its saturation (scale). There is no game here. */
public class ScaleAccessor {
    private final Object handle;

    public ScaleAccessor(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public float getLength() {
        throw new IllegalStateException("no game is running");
    }

    public float getScale() {
        throw new IllegalStateException("no game is running");
    }
}
