package app.linkage;

/** Stand-in for an armour item of the game and the damage it takes off. There is no game here. */
public class MeasureHolder {
    private final Object handle;

    public MeasureHolder(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public int getMeasureValue() {
        throw new IllegalStateException("no game is running");
    }

    /** The material the item is made of. */
    public GlScalarHolder build() {
        throw new IllegalStateException("no game is running");
    }
}
