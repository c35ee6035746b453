package app.linkage;

/** Stand-in for one shape option of the game's ray test records. There is no game here to hand one out. */
public class SizeRef extends LinkFlags {
    public SizeRef(Object handle) {
        super(handle);
    }

    public static SizeRef variantA() {
        throw new IllegalStateException("no game is running");
    }

    public static SizeRef variantB() {
        throw new IllegalStateException("no game is running");
    }

    public static SizeRef variantC() {
        throw new IllegalStateException("no game is running");
    }
}
