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

    /** Binds the game's texture at the given location for drawing. */
    public void bind(Object texture) {
        ClientAccess.textureManager().bind(texture);
    }

    /** The screen shown over the world, null when none is open. */
    public Object getCurrentScreen() {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the game has no world loaded. */
    public boolean isDisabled() {
        throw new IllegalStateException("no game is running");
    }

    /** The game's player entities in the loaded world. */
    public java.util.List<Object> getValues() {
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

    /** The screen shown over the world. */
    public static OpenScreen getScreenState() {
        throw new IllegalStateException("no game is running");
    }

    /** The handler of the connection to the server. */
    public SlotList getHandler() {
        throw new IllegalStateException("no game is running");
    }

    public static TextRenderer3 get() {
        throw new IllegalStateException("no game is running");
    }

    public static OpenScreen getScreen() {
        return Settings.getScreen();
    }

    public static ClientContext session() {
        return ClientContext.instance;
    }

    public static CameraState getValueHolder() {
        throw new IllegalStateException("no game is running");
    }

    public static RenderState getRenderState() {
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

    public static PlayerController getController() {
        throw new IllegalStateException("no game is running");
    }

    public static GameSettings options() {
        return getSettings();
    }

    public ClientContext getContext() {
        return ClientContext.instance;
    }

    public BlockType2 getBlockType(int x, int y, int z) {
        throw new IllegalStateException("no game is running");
    }
}
