package app.linkage;

/** Stand-in for the game's camera entity as seen in a frame. There is no game here to read it. */
public class PositionHolder {
    private final Object handle;

    public PositionHolder(Object handle) {
        this.handle = handle;
    }

    public Vec32 getVelocity() {
        throw new IllegalStateException("no game is running");
    }
}
