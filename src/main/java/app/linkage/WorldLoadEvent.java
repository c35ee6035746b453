/*
 * Event for a loaded world. All instances share one static listener registry, and the world and
 * player are read from Settings each time they are asked for, not stored in the event.
 */
package app.linkage;

/** A world was loaded. */
public class WorldLoadEvent implements Event {
    private static final UsageCounter listeners = new UsageCounter();

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public World getWorld() {
        return Settings.getWorld();
    }

    public TextField2 getPlayer() {
        return Settings.getField();
    }
}
