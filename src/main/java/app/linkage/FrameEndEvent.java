package app.linkage;

/** A frame was drawn. */
public class FrameEndEvent implements Event {
    private static final UsageCounter listeners = new UsageCounter();

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }
}
