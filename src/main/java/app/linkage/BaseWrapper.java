package app.linkage;

/** An event about one entity of the game, handed in by its hook. */
public class BaseWrapper implements Event {
    private static final UsageCounter listeners = new UsageCounter();
    private final Object value;

    public BaseWrapper(Object value) {
        this.value = value;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public Entity2 getEntity() {
        return new Entity2(this.value);
    }
}
