package app.linkage;

/** Stand-in for a block position of the game. There is no game here to read it. */
public class BlockPosHolder {
    private final Object handle;

    public BlockPosHolder(Object handle) {
        this.handle = handle;
    }

    /** The game's position object, which the game compares by value. */
    public Object key() {
        return this.handle;
    }

    public int getX() {
        throw new IllegalStateException("no game is running");
    }

    public int getY() {
        throw new IllegalStateException("no game is running");
    }

    public int getZ() {
        throw new IllegalStateException("no game is running");
    }
}
