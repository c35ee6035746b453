package app.linkage;

/** Runs a query of the game's lists; no game is here, so each call fails. */
public final class MethodLinker11 {
    private MethodLinker11() {
    }

    public static Object invokeVia(GameLinks db, String query, Object... args) { throw GameLinks.notRunning(); }
}
