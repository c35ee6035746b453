package app.linkage;

/** Stand-in for an attribute modifier of the game and its amount. There is no game here. */
public class IdHolder {
    private final Object handle;

    public IdHolder(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public double getNumber() {
        throw new IllegalStateException("no game is running");
    }
}
