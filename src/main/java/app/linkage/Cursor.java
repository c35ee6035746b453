package app.linkage;

/** Stand-in for the game's record of a named entity. There is no game here. */
public class Cursor {
    private final Object handle;

    public Cursor(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }
}
