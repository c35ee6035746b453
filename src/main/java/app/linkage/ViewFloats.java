package app.linkage;

/** Stand-in for a living entity of the game (a player, a mob) as the camera follows it. There is no game here. */
public class ViewFloats extends Entity2 {
    public ViewFloats(Object handle) {
        super(handle);
    }

    public float getRollValue() {
        throw new IllegalStateException("no game is running");
    }

    public String getName() {
        throw new IllegalStateException("no game is running");
    }
}
