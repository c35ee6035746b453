package app.linkage;

/** Reads the game's text slots; no game is here, so each call fails. */
public final class DynamicLinker18 {
    private DynamicLinker18() {
    }

    public static String readString(GameLinks slots, Object slot) { throw GameLinks.notRunning(); }
    public static String readStringLegacy(GameLinks slots, Object slot) { throw GameLinks.notRunning(); }
}
