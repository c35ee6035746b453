/*
 * Carries the target entity of an attack to listeners. The listener registry is one static
 * UsageCounter, so every instance shares it.
 */
package app.linkage;

/** The player attacks a target. */
public class OutgoingPacketEvent implements Event {
    private static final UsageCounter listeners = new UsageCounter();
    private final Entity2 target;

    public OutgoingPacketEvent(Entity2 target) {
        this.target = target;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    /**
     * Returns the same static counter as getEventListeners, so code that holds only an instance
     * reaches the class-wide listeners.
     */
    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public Entity2 getTarget() {
        return target;
    }
}
