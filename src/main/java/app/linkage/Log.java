package app.linkage;

/** Messages of the media code: errors always go to the error stream, debug lines only when verbose. */
public final class Log {
    private static boolean verbose;

    private Log() {
    }

    public static void forceVerbose() {
        verbose = true;
    }

    public static void error(String message) {
        System.err.println("ERROR: " + message);
    }

    public static void d(String message) {
        if (verbose) System.err.println("DEBUG: " + message);
    }
}
