package app.linkage;

/** Stand-in for a block entity of the game that has two states, read for its state and the opening of its lid. There is no game here. */
public class StateProbe extends StateHolder {
    public StateProbe(Object handle) {
        super(handle);
    }

    public int getState() {
        throw new IllegalStateException("no game is running");
    }

    public float getMinX() {
        throw new IllegalStateException("no game is running");
    }
}
