package app.linkage;

/** Posted when the game reads the time of its world; a listener may change the time it gets. */
public class WorldState implements Event {
    private static final UsageCounter listeners = new UsageCounter();
    private long worldTime;

    public WorldState(long worldTime) {
        this.worldTime = worldTime;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public long getWorldTime() {
        return this.worldTime;
    }

    public void setWorldTime(long worldTime) {
        this.worldTime = worldTime;
    }
}
