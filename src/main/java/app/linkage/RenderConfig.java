package app.linkage;

/** Stand-in for the game's settings of the pass it draws now, which a shader pass bypasses. There is no game here. */
public class RenderConfig {
    private final Object handle;

    public RenderConfig(Object handle) {
        this.handle = handle;
    }

    public static RenderConfig current() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isBypassed() {
        throw new IllegalStateException("no game is running");
    }
}
