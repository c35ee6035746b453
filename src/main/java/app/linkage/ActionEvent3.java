/*
 * Carries the ticking local player and the world clock; every instance reports one listener list
 * that belongs to the class, which getEventListeners also returns without an instance.
 */
package app.linkage;

/** The player ticked; the world clock is about to advance. */
public class ActionEvent3 implements Event {
    private static final UsageCounter listeners = new UsageCounter();
    private final LocalPlayer player;
    private final Clock clock;

    public ActionEvent3(LocalPlayer player, Clock clock) {
        this.player = player;
        this.clock = clock;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public LocalPlayer getPlayer() {
        return player;
    }

    public Clock getClock() {
        return clock;
    }
}
