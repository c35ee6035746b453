package app.linkage;

/** Stand-in for an entry of the game's registry of status effects, found by its id. There is no game here to look in. */
public class GlFormatHolder {
    private final Object handle;

    public GlFormatHolder(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return handle;
    }

    public static GlFormatHolder fromId(int id) {
        throw new IllegalStateException("no game is running");
    }

    public static int toId(GlFormatHolder entry) {
        throw new IllegalStateException("no game is running");
    }
}
