package app.linkage;

/** The player's hand is about to be drawn for a frame; cancelling it keeps the game from drawing it. */
public class RenderHandEvent extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    public final float partialTicks;

    public RenderHandEvent(float partialTicks) {
        this.partialTicks = partialTicks;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    /** The game's renderer of the held item. */
    public SizeAccessor getItemRenderer() {
        return Settings.getItemRenderer();
    }
}
