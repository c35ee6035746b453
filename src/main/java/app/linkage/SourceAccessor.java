package app.linkage;

/** Stand-in for a player entity of the game, with his inventory and profile. There is no game here. */
public class SourceAccessor extends ViewFloats {
    public SourceAccessor(Object handle) {
        super(handle instanceof Entity2 ? ((Entity2) handle).getHandle() : handle);
    }

    public PlayerInventory getInventory() {
        throw new IllegalStateException("no game is running");
    }

    public PlayerProfile getProfile() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isTouchingWater() {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the player stands where the sky reaches him. */
    public boolean isExposed() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isExcluded() {
        throw new IllegalStateException("no game is running");
    }

    public void teleportTo(double deltaY, boolean touching) {
        throw new IllegalStateException("no game is running");
    }

    /** The player's active effect of the given kind. */
    public GlDepthHolder getEffect(Object kind) {
        throw new IllegalStateException("no game is running");
    }

    /** How the game shows this player. */
    public Style getStyle() {
        throw new IllegalStateException("no game is running");
    }

    /** Applies the add-on's settings for this player to the game's entity. */
    public void apply() {
        throw new IllegalStateException("no game is running");
    }
}
