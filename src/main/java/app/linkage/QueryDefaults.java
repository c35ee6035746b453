package app.linkage;

/** The element that the work queue widget shows. */
public class QueryDefaults extends BaseHook {

    public QueryDefaults() {
        super("Queue", Defaults.tertiary, "Shows the queued work.", WorkQueue.class);
    }
}
