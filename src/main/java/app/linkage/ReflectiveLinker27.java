package app.linkage;

/** Reads and resets the game's double-valued slots; no game is here, so each call fails. */
public final class ReflectiveLinker27 {
    private ReflectiveLinker27() {
    }

    public static void reset(GameLinks slots, Object slot) { throw GameLinks.notRunning(); }
    public static void clear(GameLinks slots, Object slot) { throw GameLinks.notRunning(); }
    public static double readDouble(GameLinks slots, Object slot) { throw GameLinks.notRunning(); }
    public static double readDoubleLimit(GameLinks slots, Object slot) { throw GameLinks.notRunning(); }
    public static int readInt(GameLinks slots, Object slot) { throw GameLinks.notRunning(); }
    public static int readCount(GameLinks slots, Object slot) { throw GameLinks.notRunning(); }
}
