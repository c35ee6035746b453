package app.linkage;

/**
 * Stand-in for the native bridge that the game loader links in beside the add-on: hidden strings
 * by number, the licence check, the trace log, and a few calls into the running game. No licence
 * service and no game are here: the licence check refuses, the hidden strings are not decoded,
 * and the calls that need the game fail.
 */
public final class Strings {
    private Strings() {
    }

    /** A hidden string; they are not decoded here. */
    public static String get(int id) {
        throw new IllegalStateException("hidden string " + id);
    }

    /** A hidden string under another name; not decoded here. */
    public static String decode(int id) {
        throw new IllegalStateException("hidden string " + id);
    }

    /** A hidden string under another name; not decoded here. */
    public static String lookup(int id) {
        throw new IllegalStateException("hidden string " + id);
    }

    public static String lookupText(String key) {
        throw new IllegalStateException("hidden text " + key);
    }

    /** The licence check; with no licence service it refuses. */
    public static boolean checkLicense() {
        return false;
    }

    public static void recoverCore() {
        throw new IllegalStateException("no licence service");
    }

    public static void applyLicense(Object licence) {
    }

    public static void recordTrace(int step) {
    }

    public static void write(String line) {
        System.out.println(line);
    }

    /** The version code of the running game. */
    public static int gmv() {
        throw new IllegalStateException("no game is running");
    }

    /** Projects a point of the game's world to the screen. */
    public static double[] trn(double x, double y, double z) {
        throw new IllegalStateException("no game is running");
    }

    /** The game session's access token. */
    public static String gat() {
        throw new IllegalStateException("no game is running");
    }

    /** Sets the text of the presence shown beside the game; there is none here. */
    public static void updc(String state, String details) {
    }

    public static void setScale(int mode, int width, int height) {
    }

    /** Hands a class name mapping to the loader. */
    public static void scm(String from, String to) {
    }
}
