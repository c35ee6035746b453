package app.linkage;

/**
 * Stand-in for the game's resource location: it wraps the game's own object, or a path given as
 * text, and reads back as that location's text.
 */
public class TextValue2 {
    private final Object handle;

    public TextValue2(Object handle) {
        this.handle = handle;
    }

    public static TextValue2 of(String path) {
        return new TextValue2(path);
    }

    public String getText() {
        return String.valueOf(handle);
    }

    /** The wrapped object, as the game's registries look it up. */
    public Object getKey() {
        return handle;
    }
}
