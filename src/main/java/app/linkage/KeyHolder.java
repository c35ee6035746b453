package app.linkage;

/** A key object of the game. */
public class KeyHolder extends LinkFlags {
    public KeyHolder(Object handle) {
        super(handle);
    }
}
