package app.linkage;

/** The game's class handles that the sized accessors link to; null without the game. */
public final class AccessorKeys {
    public static Class<?> SIZE;

    private AccessorKeys() {
    }
}
