/*
 * Carries what is known just before a player is drawn: the player, its renderer, the drawing
 * position and the partial tick, all fixed when the event is built. As in the other events, the
 * listeners live in one static UsageCounter shared by every instance, and both the static and the
 * instance getter return it.
 */
package app.linkage;

/** A player is about to be drawn at the given place by the given renderer. */
public class RenderPlayerPreEvent extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private final ViewFloats entityPlayer;
    private final EntityModelRenderer renderer;
    private final double x;
    private final double y;
    private final double z;
    private final float partialTicks;

    public RenderPlayerPreEvent(ViewFloats entityPlayer, EntityModelRenderer renderer, double x, double y, double z, float partialTicks) {
        this.entityPlayer = entityPlayer;
        this.renderer = renderer;
        this.x = x;
        this.y = y;
        this.z = z;
        this.partialTicks = partialTicks;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public ViewFloats getEntityPlayer() {
        return entityPlayer;
    }

    public EntityModelRenderer getRenderer() {
        return renderer;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * The fraction of the current tick that has passed, used to draw smoothly between ticks.
     */
    public float getPartialTicks() {
        return partialTicks;
    }
}
