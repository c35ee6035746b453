package app.linkage;

/** Stand-in for a block entity of the game (a chest, a furnace...) read for the block it stands in. There is no game here. */
public class StateHolder {
    private final Object handle;

    public StateHolder(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public int getHeight() {
        throw new IllegalStateException("no game is running");
    }

    public int getDepth() {
        throw new IllegalStateException("no game is running");
    }

    public int getWidth() {
        throw new IllegalStateException("no game is running");
    }
}
