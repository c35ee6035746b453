package app.linkage;

/**
 * Stand-in for the game's movement input of the player (forward and sideways keys, from -1 to 1).
 * There is no game here, so the values cannot be read.
 */
public class FlagNode {
    private final Object handle;

    public FlagNode(Object handle) {
        this.handle = handle;
    }

    public boolean isJumping() {
        throw new IllegalStateException("no game is running");
    }

    public float getForward() {
        throw new IllegalStateException("no game is running");
    }

    public float getStrafe() {
        throw new IllegalStateException("no game is running");
    }

    public float getOpacity() {
        return this.getForward();
    }

    public boolean isStill() {
        return getForward() == 0.0F && getStrafe() == 0.0F;
    }
}
