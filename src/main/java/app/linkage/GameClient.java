package app.linkage;

import org.lwjgl.opengl.Display;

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

    public static TextRenderer3 getTextRenderer() {
        return get();
    }

    /** The entity the camera renders from. */
    public static ViewFloats getRenderView() {
        return Settings.viewEntity();
    }

    /** The size of the game's window in pixels. */
    public static int getScreenWidth() {
        return Display.getWidth();
    }

    public static int getScreenHeight() {
        return Display.getHeight();
    }

    public static int getDisplayHeight() {
        return getScreenHeight();
    }

    /** The game's interface scale, worked out from the window size and the game's scale option. */
    public static Sampler getSampler() {
        return new Sampler();
    }

    public static int getScaledWidth() {
        return getSampler().getWidth();
    }

    public static int getScaledHeight() {
        return getSampler().getHeight();
    }
}
