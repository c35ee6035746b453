package app.linkage;

/** Stand-in for the player of this game client. */
public class LocalPlayer extends TextField2 {
    public LocalPlayer(Object handle) {
        super(handle);
    }

    /** The part of the tick that has passed when the player is drawn. */
    public float getRenderTicks() {
        throw new IllegalStateException("no game is running");
    }

    /** What the player looks at, up to the given distance. */
    public HitResult rayTrace(double distance, float partialTicks) {
        throw new IllegalStateException("no game is running");
    }
}
