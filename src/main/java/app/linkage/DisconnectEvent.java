/*
 * Holds no data; every instance shares one listener registry, which both getters return.
 */
package app.linkage;

/** The game left the server. */
public class DisconnectEvent implements Event {
    private static final UsageCounter listeners = new UsageCounter();

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }
}
