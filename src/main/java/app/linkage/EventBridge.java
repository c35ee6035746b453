package app.linkage;

public class EventBridge implements Bindings {
    public static final EventBridge instance = new EventBridge();
}
