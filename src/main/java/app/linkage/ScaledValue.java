package app.linkage;

/** Stand-in for a chest of the game, read for the opening of its lid. There is no game here. */
public class ScaledValue extends StateHolder {
    public ScaledValue(Object handle) {
        super(handle);
    }

    public float getScaleX() {
        throw new IllegalStateException("no game is running");
    }
}
