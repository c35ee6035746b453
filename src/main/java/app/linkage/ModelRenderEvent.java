package app.linkage;

/** The model of an entity is about to be drawn. */
public class ModelRenderEvent extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private final Entity2 entity;

    public ModelRenderEvent(Entity2 entity) {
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
}
