package app.linkage;

public class FeatureFlags extends LinkFlags {
    /** Whether the game's entity is one that the add-on's item options govern. */
    public static boolean isEnabled(Object entity) {
        throw new IllegalStateException("no game is running");
    }

    public FeatureFlags(Object handle) {
        super(handle);
    }
}
