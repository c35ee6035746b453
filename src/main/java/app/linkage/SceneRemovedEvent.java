/*
 * An event with no data; its listeners sit in one static UsageCounter shared by every instance.
 */
package app.linkage;

/** The world was unloaded. */
public class SceneRemovedEvent implements Event {
    private static final UsageCounter listeners = new UsageCounter();

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }
}
