package app.linkage;

/** Stand-in for a material of the game's tools and armour. There is no game here. */
public class GlScalarHolder {
    private final Object handle;

    public GlScalarHolder(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public static GlScalarHolder create() {
        throw new IllegalStateException("no game is running");
    }
}
