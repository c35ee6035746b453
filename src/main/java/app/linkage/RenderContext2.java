package app.linkage;

/**
 * Stand-in for the game's world renderer of one frame: it sets up and restores the state for
 * drawing into the world. There is no game here to draw in.
 */
public class RenderContext2 {
    private final Object handle;

    public RenderContext2(Object handle) {
        this.handle = handle;
    }

    public void setup(double partialTicks) {
        throw new IllegalStateException("no game is running");
    }

    public void teardown(double partialTicks) {
        throw new IllegalStateException("no game is running");
    }

    public PositionHolder getPlayerPosition() {
        throw new IllegalStateException("no game is running");
    }

    public PositionHolder getPosition() {
        return this.getPlayerPosition();
    }

    public void setScale(double partialTicks) {
        this.setup(partialTicks);
    }

    public void restoreScale(double partialTicks) {
        this.teardown(partialTicks);
    }

    public void setRenderScale(double partialTicks) {
        this.setScale(partialTicks);
    }

    public void restoreRenderScale(double partialTicks) {
        this.restoreScale(partialTicks);
    }

    /** The yaw the frame is drawn from. */
    public float getYaw() {
        throw new IllegalStateException("no game is running");
    }

    public float getPitch() {
        throw new IllegalStateException("no game is running");
    }

    /** The game's rotation of the camera, for text drawn facing it. */
    public ItemMatrix getItemMatrix() {
        throw new IllegalStateException("no game is running");
    }

    public int getMode() {
        throw new IllegalStateException("no game is running");
    }

    public void setMode(int mode) {
        throw new IllegalStateException("no game is running");
    }

    public double getRange() {
        throw new IllegalStateException("no game is running");
    }
}
