package app.linkage;

/** Stand-in for the game's texture manager, which binds the game's textures for drawing. There is no game here. */
public class ClientAccess {
    private final Object handle;

    public ClientAccess(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public static ClientAccess textureManager() {
        throw new IllegalStateException("no game is running");
    }

    public void bind(Object location) {
        throw new IllegalStateException("no game is running");
    }
}
