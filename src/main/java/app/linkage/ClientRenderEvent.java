package app.linkage;

/** An entity is about to be drawn. */
public class ClientRenderEvent extends BaseEvent {
    /**
     * Static, so every instance and the static getter hand out this one listener counter for the
     * event type.
     */
    private static final UsageCounter listeners = new UsageCounter();
    private final Entity2 clientPlayer;

    public ClientRenderEvent(Entity2 clientPlayer) {
        this.clientPlayer = clientPlayer;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public Entity2 getClientPlayer() {
        return clientPlayer;
    }
}
