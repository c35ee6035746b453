package app.linkage;

/** Measures the milliseconds since it was started or reset; a stopped timer keeps its time. */
public class Timer {
    protected long startTime = System.currentTimeMillis();
    private long stoppedAt = -1;

    public void start() {
        startTime = System.currentTimeMillis();
        stoppedAt = -1;
    }

    public void reset() {
        start();
    }

    public void stop() {
        stoppedAt = System.currentTimeMillis();
    }

    public void setTime(long time) {
        startTime = time;
    }

    public long getElapsed() {
        return (stoppedAt < 0 ? System.currentTimeMillis() : stoppedAt) - startTime;
    }

    public long elapsedNanos() {
        return getElapsed() * 1_000_000L;
    }

    public boolean hasElapsed(long span) {
        return getElapsed() >= span;
    }
}
