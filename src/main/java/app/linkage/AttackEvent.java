/*
 * Carries the attacking player and the attacked entity to listeners. Every AttackEvent shares one
 * static UsageCounter.
 */
package app.linkage;

/** The player attacked an entity. */
public class AttackEvent implements Event {
    /**
     * Static, so getEventListeners and getListeners on any instance return this same object.
     */
    private static final UsageCounter listeners = new UsageCounter();
    private final TextField2 player;
    private final Entity2 entity;

    public AttackEvent(TextField2 player, Entity2 entity) {
        this.player = player;
        this.entity = entity;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public TextField2 getPlayer() {
        return player;
    }

    public Entity2 getEntity() {
        return entity;
    }
}
