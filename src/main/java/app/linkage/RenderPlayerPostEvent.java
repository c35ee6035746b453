/*
 * Carries the player that was just drawn; every instance reports the same static UsageCounter from
 * both the static and the instance listener getter.
 */
package app.linkage;

/** A player was drawn. */
public class RenderPlayerPostEvent extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private final ViewFloats entityPlayer;

    public RenderPlayerPostEvent(ViewFloats entityPlayer) {
        this.entityPlayer = entityPlayer;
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
}
