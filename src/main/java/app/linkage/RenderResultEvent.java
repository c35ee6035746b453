package app.linkage;

/** The game asks for a value while it draws; a handler that cancels the event gives the result instead. */
public class RenderResultEvent extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private int result;

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
