package app.linkage;

/** Stand-in for the game's ways of drawing an item (in hand, on the ground...). There is no game here. */
public final class RenderMode {
    private RenderMode() {
    }

    /** The mode of an item held in first person. */
    public static Object current() {
        throw new IllegalStateException("no game is running");
    }
}
