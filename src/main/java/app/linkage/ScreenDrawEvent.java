package app.linkage;

/** The camera was placed for a frame. */
public class ScreenDrawEvent implements Event {
    private static final UsageCounter listeners = new UsageCounter();
    private final LocalPlayer player;

    public ScreenDrawEvent(LocalPlayer player) {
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

    /** The camera rotation of this frame. */
    public Position2 getPosition() {
        return new Position2(player.getYaw(), player.getPitch());
    }
}
