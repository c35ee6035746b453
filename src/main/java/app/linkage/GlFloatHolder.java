package app.linkage;

/** Stand-in for the game's movement packet of the player: the rotation and position it sends, each when it has them. There is no game here. */
public class GlFloatHolder {
    private final Object handle;

    public GlFloatHolder(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return handle;
    }

    public boolean hasRotation() {
        throw new IllegalStateException("no game is running");
    }

    public boolean hasPosition() {
        throw new IllegalStateException("no game is running");
    }

    public float getYaw() {
        throw new IllegalStateException("no game is running");
    }

    public float getPitch() {
        throw new IllegalStateException("no game is running");
    }

    public double getX() {
        throw new IllegalStateException("no game is running");
    }

    public double getY() {
        throw new IllegalStateException("no game is running");
    }

    public double getZ() {
        throw new IllegalStateException("no game is running");
    }
}
