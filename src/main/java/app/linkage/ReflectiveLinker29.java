package app.linkage;

/** Reads a flag of the game's styled records; no game is here, so each call fails. */
public final class ReflectiveLinker29 {
    private ReflectiveLinker29() {
    }

    public static boolean checkFlagFor(GameLinks records, Object record) { throw GameLinks.notRunning(); }
}
