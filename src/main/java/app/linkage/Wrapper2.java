package app.linkage;

/** Stand-in for another player of the game as the client sees him, or a copy of the player made to look around. There is no game here. */
public class Wrapper2 extends ViewFloats {
    public Wrapper2(Object handle) {
        super(handle);
    }

    public static Wrapper2 create(World world, PlayerProfile profile) {
        throw new IllegalStateException("no game is running");
    }

    public void setYaw(float yaw) {
        throw new IllegalStateException("no game is running");
    }

    public void setPitch(float pitch) {
        throw new IllegalStateException("no game is running");
    }

    public void setPrevYaw(float yaw) {
        throw new IllegalStateException("no game is running");
    }

    public void setPrevPitch(float pitch) {
        throw new IllegalStateException("no game is running");
    }
}
