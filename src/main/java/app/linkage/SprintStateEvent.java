/*
 * Carries the new sprint state. Its listeners are one static UsageCounter shared by every
 * instance, reached statically through getEventListeners and per event through getListeners.
 */
package app.linkage;

/** The player starts or stops sprinting. */
public class SprintStateEvent extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private final boolean newStateSprinting;

    public SprintStateEvent(boolean newStateSprinting) {
        this.newStateSprinting = newStateSprinting;
    }

    public boolean isNewStateSprinting() {
        return newStateSprinting;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }
}
