package app.linkage;

/** A direction of the game, found by its name. */
public class Direction extends LinkFlags {
    public Direction(Object handle) {
        super(handle);
    }

    public static Direction fromName(String name) { throw GameLinks.notRunning(); }

    public Object unwrap() {
        return handle;
    }
}
