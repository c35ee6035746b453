/*
 * Carries the partial tick of one world draw. Its listeners sit in one static UsageCounter shared
 * by all instances, returned both statically and through getListeners. The world, player, font
 * renderer, camera context and getScheme's value are looked up from Settings or GameClient on each
 * call. The camera, render state and matrix stack getters always throw, and getTransform returns
 * the same as getRenderState.
 */
package app.linkage;

/** The world was drawn for a frame; ticks is the part of the tick that has passed. */
public class RenderEvent2 extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private final float ticks;

    public RenderEvent2(float ticks) {
        this.ticks = ticks;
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

    public World getWorld() {
        return Settings.getWorld();
    }

    public LocalPlayer getPlayer() {
        return Settings.getPlayer();
    }

    public CameraState getCamera() {
        throw new IllegalStateException("no game is running");
    }

    public RenderState getRenderState() {
        throw new IllegalStateException("no game is running");
    }

    public RenderState getTransform() {
        return getRenderState();
    }

    public TextRenderer3 getFontRenderer() {
        return GameClient.getTextRenderer();
    }

    public StackHandle getMatrixStack() {
        throw new IllegalStateException("no game is running");
    }

    public RenderContext2 getContext() {
        return Settings.getCamera();
    }

    public ViewFloats getScheme() {
        return Settings.viewEntity();
    }
}
