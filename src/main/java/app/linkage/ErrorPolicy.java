package app.linkage;

/**
 * Counts the failures to link to the game's members; {@link #start()} and {@link #finish()} mark
 * the start-up, whose failures are reported when it ends.
 */
public final class ErrorPolicy {
    private static int failures;
    private static int suppressed;
    private static boolean starting;

    private ErrorPolicy() {
    }

    public static void reset() {
        failures = 0;
        suppressed = 0;
        starting = false;
    }

    public static void start() {
        starting = true;
    }

    public static void finish() {
        starting = false;
        if (failures > 0) {
            AppController.log("links failed: " + failures + ", suppressed: " + suppressed);
        }
    }

    public static void onLinkFailure() {
        failures++;
    }

    public static void onCheckedFailure() {
        failures++;
    }

    public static void onUncheckedFailure() {
        failures++;
    }

    public static void onSuppressedLinkFailure() {
        suppressed++;
    }
}
