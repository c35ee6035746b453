package app.linkage;

/** Stand-in for the game's client, which knows what the crosshair points at. There is no game here. */
public class ClientContext {
    public static final ClientContext instance = new ClientContext();

    public HitResult getHitResult() {
        throw new IllegalStateException("no game is running");
    }
}
