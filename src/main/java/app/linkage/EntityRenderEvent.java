package app.linkage;

/** An entity is about to be drawn while another one is drawn from the given source. */
public class EntityRenderEvent extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private final Entity2 source;
    private final Entity2 entity;

    public EntityRenderEvent(Entity2 source, Entity2 entity) {
        this.source = source;
        this.entity = entity;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public Entity2 getSource() {
        return source;
    }

    public Entity2 getEntity() {
        return entity;
    }

    public RenderConfig getConfig() {
        return RenderConfig.current();
    }
}
