package app.linkage;

/** Stand-in for the running game client and what it holds: the player, the world, the tick speed. There is no game here. */
public class GameClient {
    private final Object handle;

    public GameClient(Object handle) {
        this.handle = handle;
    }

    public static GameClient getInstance() {
        throw new IllegalStateException("no game is running");
    }

    public static LocalPlayer getPlayer() {
        throw new IllegalStateException("no game is running");
    }

    public static LocalPlayer getLocalPlayer() {
        return getPlayer();
    }

    public static World getWorld() {
        throw new IllegalStateException("no game is running");
    }

    public static GameSettings getSettings() {
        throw new IllegalStateException("no game is running");
    }

    public static Position2 getRotation() {
        throw new IllegalStateException("no game is running");
    }

    public void setMultiplier(float multiplier) {
        throw new IllegalStateException("no game is running");
    }

    public void setFactors(double first, double second, double third) {
        throw new IllegalStateException("no game is running");
    }

    public double getFirstFactor() {
        throw new IllegalStateException("no game is running");
    }

    public double getSecondFactor() {
        throw new IllegalStateException("no game is running");
    }

    public double getThirdFactor() {
        throw new IllegalStateException("no game is running");
    }

    public static GameTimer getTimer() {
        throw new IllegalStateException("no game is running");
    }

    public static TextRenderer3 get() {
        throw new IllegalStateException("no game is running");
    }
}
