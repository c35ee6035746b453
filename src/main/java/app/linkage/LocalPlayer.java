package app.linkage;

/** Stand-in for the player of this game client. */
public class LocalPlayer extends TextField2 {
    public LocalPlayer(Object handle) {
        super(handle);
    }

    /** What the player looks at, up to the given distance. */
    public HitResult rayTrace(double distance, float partialTicks) {
        throw new IllegalStateException("no game is running");
    }
}
