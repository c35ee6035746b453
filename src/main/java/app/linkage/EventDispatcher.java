package app.linkage;

/** Posts the objects handed to it to the {@link Dispatcher} when they are events. */
public class EventDispatcher implements Bindings {
    public static final EventDispatcher instance = new EventDispatcher();

    public void post(Object value) {
        if (value instanceof Event) {
            Dispatcher.getInstance().dispatch((Event) value);
        }
    }
}
