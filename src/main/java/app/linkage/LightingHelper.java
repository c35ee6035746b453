package app.linkage;

/** Stand-in for the game's lighting of held items. There is no game here to light. */
public final class LightingHelper {
    private LightingHelper() {
    }

    public static void enableItemLighting() {
        throw new IllegalStateException("no game is running");
    }

    public static void disableItemLighting() {
        throw new IllegalStateException("no game is running");
    }
}
