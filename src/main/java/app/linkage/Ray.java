package app.linkage;

/** Stand-in for one fluid option of the game's ray test records. There is no game here to hand one out. */
public class Ray extends LinkFlags {
    public Ray(Object handle) {
        super(handle);
    }

    public static Ray ofLeft() {
        throw new IllegalStateException("no game is running");
    }

    public static Ray ofCenter() {
        throw new IllegalStateException("no game is running");
    }
}
