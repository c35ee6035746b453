package app.linkage;

/** A stack of items of the game: wraps the game's item stack object. */
public class ValueHandle extends LinkFlags {
    public ValueHandle(Object handle) {
        super(handle);
    }

    public static ValueHandle of(Object handle) {
        return new ValueHandle(handle);
    }

    /** Whether the slot holds no stack; reading a stack of the game needs the game. */
    public boolean isEmptyValue() {
        if (handle == null) {
            return true;
        }
        throw new IllegalStateException("no game is running");
    }

    public boolean hasType() {
        return !isEmptyValue();
    }

    /** The stack's item kind. */
    public ClassFilter2 getType() {
        throw new IllegalStateException("no game is running");
    }

    /** The stack's damage value. */
    public int getFlags() {
        throw new IllegalStateException("no game is running");
    }

    public void setFlags(int flags) {
        throw new IllegalStateException("no game is running");
    }
}
