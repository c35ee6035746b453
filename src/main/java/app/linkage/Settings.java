package app.linkage;

import org.lwjgl.opengl.Display;

/** Stand-in for the add-on's access to the running game: its player and world. There is no game here. */
public final class Settings {
    /** The game's class handles that the linkers bind to; null without the game. */
    public static Class<?> FLOAT_BINDING;
    public static Class<?> ARGUMENT_MAPPER;
    public static Class<?> DEFAULT;
    public static Class<?> ELAPSED;
    public static Class<?> ENTITY_PACKET;
    public static Class<?> FLAG_PACKET;
    public static Class<?> FLOAT_SETTER;
    public static Class<?> LINK_OPTIONS;
    public static Class<?> MODULE_GROUP;
    public static Class<?> OBJECT_TYPE;
    public static Class<?> TARGET_TYPE;
    public static Class<?> TOOL;
    public static Class<?> UPDATE_PACKET;
    public static Class<?> UUID_DOUBLE_ACCESSOR;
    public static Class<?> cp;
    public static Class<?> current;
    public static Class<?> defaults;
    public static Class<?> fieldSetting;
    public static Class<?> linkerConfig;
    public static Class<?> linkerKind;
    public static Class<?> linkerSetting;
    public static Class<?> linkerType;
    public static Class<?> ownerClass;
    public static Class<?> ownerName;
    public static Class<?> valueType;

    private Settings() {
    }

    public static GameClient getInstance() {
        return GameClient.getInstance();
    }

    public static LocalPlayer getPlayer() {
        return GameClient.getPlayer();
    }

    public static TextField2 getField() {
        return getPlayer();
    }

    public static World getWorld() {
        return GameClient.getWorld();
    }

    public static World current() {
        return getWorld();
    }

    public static ClientState getState() {
        throw new IllegalStateException("no game is running");
    }

    public static CameraState getValueHolder() {
        throw new IllegalStateException("no game is running");
    }

    public static GameTimer getTimer() {
        return GameClient.getTimer();
    }

    /** The size of the game's window in pixels. */
    public static int getWidth() {
        return Display.getWidth();
    }

    public static int getHeight() {
        return Display.getHeight();
    }

    public static int getScreenWidth() {
        return GameClient.getScreenWidth();
    }

    public static int getScreenHeight() {
        return GameClient.getScreenHeight();
    }

    public static int getScaledHeight() {
        return GameClient.getScaledHeight();
    }

    public static GameSettings getOptions() {
        return GameClient.getSettings();
    }

    public static GameSettings getGameSettings() {
        return GameClient.getSettings();
    }

    public static GameSettings getGlobal() {
        return GameClient.getSettings();
    }

    /** The game's general options. */
    public static GameSettings getGeneral() {
        return GameClient.getSettings();
    }

    /** The game's display options. */
    public static GameSettings getDisplay() {
        return GameClient.getSettings();
    }

    /** The game's data of the server the player is on. */
    public static LabelHolder2 getLabelHolder() {
        throw new IllegalStateException("no game is running");
    }

    public static LocalPlayer player() {
        return getPlayer();
    }

    public static World world() {
        return getWorld();
    }

    /** The entity the camera follows. */
    public static ViewFloats viewEntity() {
        throw new IllegalStateException("no game is running");
    }

    public static ViewFloats getSensor() {
        return viewEntity();
    }

    /** What the pointer is on in the world. */
    public static Node2 getHitResult() {
        throw new IllegalStateException("no game is running");
    }

    public static ViewFloats getPlayerState() {
        throw new IllegalStateException("no game is running");
    }

    public static GameSettings getCapabilities() {
        return GameClient.getSettings();
    }

    public static GameSettings getSession() {
        return GameClient.getSettings();
    }

    public static RenderContext2 getViewer() {
        return getCamera();
    }

    public static RenderContext2 getCamera() {
        throw new IllegalStateException("no game is running");
    }

    public static SoundPlayer2 getSoundPlayer() {
        throw new IllegalStateException("no game is running");
    }

    /** The game's client, which holds the connection to the server. */
    public static GameClient getConnection() {
        return GameClient.getInstance();
    }

    public static CameraState getCameraMode() {
        throw new IllegalStateException("no game is running");
    }

    public static TextRenderer3 getFontRenderer() {
        return GameClient.getTextRenderer();
    }

    public static OpenScreen getScreen() {
        return GameClient.getScreenState();
    }

    public static IngameHud getHud() {
        throw new IllegalStateException("no game is running");
    }

    public static PlayerController getController() {
        throw new IllegalStateException("no game is running");
    }

    /** The game's main framebuffer, which the window shows. */
    public static CounterAccessor getCounterAccessor() {
        throw new IllegalStateException("no game is running");
    }

    /** What the current GL context can do. */
    public static GlContext getGlCapabilities() {
        return RendererRegistry.getRenderer();
    }

    /** The game's value that a centred text element shows in front of its own text. */
    public static String getPrefix() {
        throw new IllegalStateException("no game is running");
    }

    public static SizeAccessor getItemRenderer() {
        throw new IllegalStateException("no game is running");
    }
}
