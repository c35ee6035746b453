package app.linkage;

/** A value source of the game's world. */
public class ValueSetter2 extends LinkFlags {
    public ValueSetter2(Object handle) {
        super(handle);
    }
}
