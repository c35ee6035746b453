package app.linkage;

/** The held item was placed for drawing in the first-person view; equipProgress is how far the item is raised. */
public class RenderEvent4 implements Event {
    private static final UsageCounter listeners = new UsageCounter();
    private final LocalPlayer player;
    public final float equipProgress;

    public RenderEvent4(LocalPlayer player, float equipProgress) {
        this.player = player;
        this.equipProgress = equipProgress;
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
