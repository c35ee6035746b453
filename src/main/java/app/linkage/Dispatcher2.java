package app.linkage;

/** Calls the game's hit result for the object it holds; no game is here, so each call fails. */
public final class Dispatcher2 {
    private Dispatcher2() {
    }

    public static Object invokeInstance(GameLinks nodes, Object hit) { throw GameLinks.notRunning(); }
}
