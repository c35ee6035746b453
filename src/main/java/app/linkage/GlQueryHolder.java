package app.linkage;

/** Stand-in for the game's packet that plays a sound or effect at a block. There is no game here to read it. */
public class GlQueryHolder {
    private final Object handle;

    public GlQueryHolder(Object handle) {
        this.handle = handle;
    }

    public BlockPosHolder getRange() {
        throw new IllegalStateException("no game is running");
    }
}
