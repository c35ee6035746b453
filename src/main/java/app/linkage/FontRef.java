package app.linkage;

/** Wraps one of the game's text components. */
public class FontRef extends LinkFlags {
    public FontRef(Object handle) {
        super(handle);
    }
}
