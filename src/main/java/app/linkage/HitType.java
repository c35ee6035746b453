package app.linkage;

/** Stand-in for the kinds of the game's ray trace result: missed, block or entity. There is no game here. */
public final class HitType {
    private HitType() {
    }

    /** The kind of a result that hit a block. */
    public static Object primary() {
        throw new IllegalStateException("no game is running");
    }
}
