/*
 * Carries a mouse button number and a state flag, with one listener counter shared by every
 * instance and reachable both statically and through the event.
 */
package app.linkage;

/** A mouse button went down or up. */
public class MouseButtonEvent extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private final int button;
    private final boolean state;

    public MouseButtonEvent(int button, boolean state) {
        this.button = button;
        this.state = state;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public int getButton() {
        return button;
    }

    public boolean getButtonState() {
        return state;
    }

    /**
     * Read from Settings on each call, not kept in the event.
     */
    public LocalPlayer getPlayer() {
        return Settings.getPlayer();
    }
}
