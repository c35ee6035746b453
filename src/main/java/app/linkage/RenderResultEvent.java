package app.linkage;

/** The game asks for a value while it draws the entity; a handler that cancels the event gives the result instead. */
public class RenderResultEvent extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private final Entity2 entity;
    private int result;

    public RenderResultEvent(Entity2 entity) {
        this.entity = entity;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public Entity2 getEntity() {
        return entity;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
