/*
 * An event that carries the screen being opened; every instance reports to one shared listener
 * counter.
 */
package app.linkage;

/** The game opens a screen. */
public class GuiScreenHost extends BaseEvent {
    /**
     * Static, so the same counter serves all instances, and both accessors return it.
     */
    private static final UsageCounter listeners = new UsageCounter();
    private final OpenScreen screen;

    public GuiScreenHost(OpenScreen screen) {
        this.screen = screen;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public OpenScreen getGuiScreen() {
        return screen;
    }
}
