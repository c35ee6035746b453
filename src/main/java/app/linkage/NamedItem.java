package app.linkage;

/** Stand-in for a stack of the game that the add-on reads for its names. There is no game here. */
public class NamedItem {
    private final Object handle;

    public NamedItem(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    /** The stack's display name. */
    public String getName() {
        throw new IllegalStateException("no game is running");
    }

    /** The name of the stack's item kind. */
    public String getLabel() {
        throw new IllegalStateException("no game is running");
    }
}
