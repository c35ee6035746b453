package app.linkage;

/** Stand-in for the state of a block in the game's world. There is no game here. */
public class BlockState {
    private final Object handle;

    public BlockState(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public ColorSource getBlock() {
        throw new IllegalStateException("no game is running");
    }
}
