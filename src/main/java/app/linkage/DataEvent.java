package app.linkage;

/** The view entity's rotation was read for a frame; free look takes its angles from it. */
public class DataEvent implements Event {
    private static final UsageCounter listeners = new UsageCounter();
    private final ViewFloats sensor;

    public DataEvent(ViewFloats sensor) {
        this.sensor = sensor;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    public ViewFloats getSensor() {
        return sensor;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }
}
