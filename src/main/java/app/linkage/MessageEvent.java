package app.linkage;

/** A chat line is about to be shown; listeners may edit or cancel it. */
public class MessageEvent extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
