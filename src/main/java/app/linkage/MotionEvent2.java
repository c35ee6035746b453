package app.linkage;

/** The player's movement is sent to the server. */
public class MotionEvent2 implements Event {
    private static final UsageCounter listeners = new UsageCounter();

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }
}
