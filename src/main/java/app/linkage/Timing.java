package app.linkage;

/** Waits on the calling thread. */
public final class Timing {
    private Timing() {
    }

    /** Sleeps for the given milliseconds; an interrupt ends the wait early and stays set. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
