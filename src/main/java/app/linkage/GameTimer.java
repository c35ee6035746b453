package app.linkage;

/** Stand-in for the game's tick timer: how fast the game ticks and how far into a tick a frame is. */
public class GameTimer {
    private final Object handle;

    public GameTimer(Object handle) {
        this.handle = handle;
    }

    public float getPartialTicks() {
        throw new IllegalStateException("no game is running");
    }

    public void setSpeed(double speed) {
        throw new IllegalStateException("no game is running");
    }

    public void setTickRate(double rate) {
        this.setSpeed(rate);
    }
}
