package app.linkage;

/**
 * Stand-in for the game's renderer of the held item: how far the item is raised (before and after
 * this tick) and the item it draws. There is no game here to draw with.
 */
public class SizeAccessor {
    private final Object handle;

    public SizeAccessor(Object handle) {
        this.handle = handle;
    }

    public float getHeight() {
        throw new IllegalStateException("no game is running");
    }

    public float getWidth() {
        throw new IllegalStateException("no game is running");
    }

    public Object getSize() {
        throw new IllegalStateException("no game is running");
    }

    public void prepare(Object player) {
        throw new IllegalStateException("no game is running");
    }

    public void renderItem(Object player, Object item, Object mode) {
        throw new IllegalStateException("no game is running");
    }
}
