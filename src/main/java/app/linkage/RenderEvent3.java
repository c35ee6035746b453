/*
 * Carries the partial tick and the display's width and height for one overlay draw. Unlike
 * RenderEvent2, it implements Event directly. Its listeners live in one static UsageCounter shared
 * by every instance. The world, players and text renderer are fetched from Settings and GameClient
 * when asked: getPlayer gives the text field from Settings.getField, and getLocalPlayer gives
 * Settings.getPlayer.
 */
package app.linkage;

/** The screen overlay is drawn for a frame. */
public class RenderEvent3 implements Event {
    private static final UsageCounter listeners = new UsageCounter();
    private final float ticks;
    private final float displayWidth;
    private final float displayHeight;

    public RenderEvent3(float ticks, float displayWidth, float displayHeight) {
        this.ticks = ticks;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public float getTicks() {
        return ticks;
    }

    public float getDisplayWidth() {
        return displayWidth;
    }

    public float getDisplayHeight() {
        return displayHeight;
    }

    public World getWorld() {
        return Settings.getWorld();
    }

    public TextField2 getPlayer() {
        return Settings.getField();
    }

    public LocalPlayer getLocalPlayer() {
        return Settings.getPlayer();
    }

    public TextRenderer3 getTextRenderer() {
        return GameClient.getTextRenderer();
    }
}
