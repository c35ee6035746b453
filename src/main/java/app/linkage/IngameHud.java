package app.linkage;

/** Stand-in for the game's in-game overlay, shown while the player is in a world. There is no game here. */
public class IngameHud {
    private final Object handle;

    public IngameHud(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public boolean isVisible() {
        throw new IllegalStateException("no game is running");
    }
}
