/*
 * An event raised when the game's options are reloaded.
 */
package app.linkage;

/** The game's options were reloaded. */
public class Listener7 implements Event {
    /**
     * One counter is shared by every instance and is reached both statically and through
     * getListeners.
     */
    private static final UsageCounter listeners = new UsageCounter();

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }
}
