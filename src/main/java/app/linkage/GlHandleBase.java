package app.linkage;

/**
 * A packet of the game's network protocol, around the game's packet object. Its kinds are the
 * game's packet classes; handling it needs the game, which is not here.
 */
public class GlHandleBase {
    private final Object handle;

    public GlHandleBase(Object handle) {
        this.handle = handle;
    }

    /** The game's packet object; it tells apart the packets in flight. */
    public Object getKey() {
        return this.handle;
    }

    public Object getData() {
        return this.handle;
    }

    public Object getPayload() {
        return this.handle;
    }

    /** Whether the packet is of the given kind, a class of the game. */
    public boolean isType(Class<?> kind) {
        return kind.isInstance(this.handle);
    }

    public boolean matches(Class<?> kind) {
        return this.isType(kind);
    }

    public boolean hasOption(Class<?> kind) {
        return this.isType(kind);
    }

    public void handle(Object connection) {
        throw new IllegalStateException("no game is running");
    }
}
