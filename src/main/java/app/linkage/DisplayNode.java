package app.linkage;

/** Stand-in for a text of the game that is shown by name. There is no game here to hold it. */
public class DisplayNode extends LinkFlags {
    public DisplayNode(Object handle) {
        super(handle);
    }

    public String getDisplayName() {
        throw new IllegalStateException("no game is running");
    }
}
