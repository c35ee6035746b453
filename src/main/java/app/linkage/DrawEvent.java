/*
 * Carries the player and a target, both set once at construction. Every instance shares one
 * listener registry, which the static and the instance getter both return.
 */
package app.linkage;

/** The player moves in the world and may be stopped. */
public class DrawEvent extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private final TextField2 player;
    private final Entity2 target;

    public DrawEvent(TextField2 player, Entity2 target) {
        this.player = player;
        this.target = target;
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

    public Entity2 getTarget() {
        return target;
    }
}
