package app.linkage;

/** Stand-in for the game's atlas of status effect icons. There is no game here to look in. */
public class ContextFactory {
    private final Object handle;

    public ContextFactory(Object handle) {
        this.handle = handle;
    }

    public static ContextFactory create() {
        throw new IllegalStateException("no game is running");
    }

    /** The icon of the status effect with the given id. */
    public ItemHolder getHolder(int effectId) {
        throw new IllegalStateException("no game is running");
    }
}
