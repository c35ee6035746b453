package app.linkage;

/** A stack of items of the game: wraps the game's item stack object. */
public class ValueHandle extends LinkFlags {
    public ValueHandle(Object handle) {
        super(handle);
    }

    public static ValueHandle of(Object handle) {
        return new ValueHandle(handle);
    }
}
