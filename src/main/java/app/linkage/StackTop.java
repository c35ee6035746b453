package app.linkage;

/** Stand-in for the top entry of the game's matrix stack. There is no game here to hold it. */
public class StackTop extends LinkFlags {
    public StackTop(Object handle) {
        super(handle);
    }

    /** The game's matrix of this entry, handed on to its text drawing. */
    public Object getMatrix() {
        throw new IllegalStateException("no game is running");
    }

    public Object getRaw() {
        return getMatrix();
    }
}
