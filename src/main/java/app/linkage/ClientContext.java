package app.linkage;

/** Stand-in for the game's client, which knows what the crosshair points at. There is no game here. */
public class ClientContext {
    public static final ClientContext instance = new ClientContext();

    public HitResult getHitResult() {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the game runs its own server, a world of one player. */
    public boolean isLocal() {
        throw new IllegalStateException("no game is running");
    }

    /** The screen that is open, null when none is. */
    public Object current() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isReady() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isRestricted() {
        throw new IllegalStateException("no game is running");
    }

    public java.util.List<Object> getOrderList() {
        throw new IllegalStateException("no game is running");
    }
}
