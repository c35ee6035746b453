package app.linkage;

/** An entity's name tag is about to be drawn; cancelling it keeps the game from drawing it. */
public class EntityTargetEvent extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private final Entity2 entity;

    public EntityTargetEvent(Entity2 entity) {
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

    public World getWorld() {
        return Settings.getWorld();
    }

    public LocalPlayer getPlayer() {
        return Settings.getPlayer();
    }
}
