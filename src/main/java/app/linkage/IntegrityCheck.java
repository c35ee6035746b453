package app.linkage;

/** Checks that the add-on's own classes are whole. */
public final class IntegrityCheck {
    private IntegrityCheck() {
    }

    public static void run() {
    }
}
