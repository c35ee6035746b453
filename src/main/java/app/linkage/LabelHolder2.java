package app.linkage;

/** Stand-in for the game's data of the server the player is on. There is no game here. */
public class LabelHolder2 {
    private final Object handle;

    public LabelHolder2(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public boolean hasLabel() {
        throw new IllegalStateException("no game is running");
    }

    /** The server's address. */
    public String getLabel() {
        throw new IllegalStateException("no game is running");
    }
}
