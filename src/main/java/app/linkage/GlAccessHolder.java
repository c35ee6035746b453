package app.linkage;

/** Stand-in for the actions of the game's use-entity packet: attack, or interact at a point. */
public class GlAccessHolder {
    private final Object handle;

    public GlAccessHolder(Object handle) {
        this.handle = handle;
    }

    public static GlAccessHolder defaultAccess() {
        throw new IllegalStateException("no game is running");
    }

    public static GlAccessHolder readAccess() {
        throw new IllegalStateException("no game is running");
    }
}
