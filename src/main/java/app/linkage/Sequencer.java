package app.linkage;

/** A timer read in milliseconds since it was made or last reset. */
public class Sequencer extends Timer {
    public long elapsed() {
        return getElapsed();
    }
}
