/*
 * One shared listener counter serves every tick event, through both the static and instance
 * getters. getPlayer reads Settings.getField.
 */
package app.linkage;

/** The game ran one tick. */
public class TickEvent implements Event {
    private static final UsageCounter listeners = new UsageCounter();

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public TextField2 getPlayer() {
        return Settings.getField();
    }
}
