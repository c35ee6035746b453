package app.linkage;

/** The game's block position, moved one step along an axis; no game is here, so each call fails. */
public final class LinkedDispatcher {
    private LinkedDispatcher() {
    }

    public static Object shiftX(GameLinks world, Object pos) { throw GameLinks.notRunning(); }
    public static Object shiftXNeg(GameLinks world, Object pos) { throw GameLinks.notRunning(); }
    public static Object shiftY(GameLinks world, Object pos) { throw GameLinks.notRunning(); }
    public static Object shiftYNeg(GameLinks world, Object pos) { throw GameLinks.notRunning(); }
    public static Object shiftZ(GameLinks world, Object pos) { throw GameLinks.notRunning(); }
    public static Object shiftZNeg(GameLinks world, Object pos) { throw GameLinks.notRunning(); }
}
