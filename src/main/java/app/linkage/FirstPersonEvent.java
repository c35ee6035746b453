package app.linkage;

/** The hand is drawn in the first-person view. */
public class FirstPersonEvent implements Event {
    private static final UsageCounter listeners = new UsageCounter();
    private final LocalPlayer player;

    public FirstPersonEvent(LocalPlayer player) {
        this.player = player;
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
}
