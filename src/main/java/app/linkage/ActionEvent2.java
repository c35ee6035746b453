package app.linkage;

/** The add-on's own tick, posted once a game tick. */
public class ActionEvent2 implements Event {
    private static final UsageCounter listeners = new UsageCounter();

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }
}
