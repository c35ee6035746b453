package app.linkage;

/** Measures the time since it was made or last reset, in nanoseconds. */
public class Stopwatch {
    private final TimedTask task;
    private long start = System.nanoTime();
    private long elapsed = -1;

    public Stopwatch() {
        this(null);
    }

    public Stopwatch(TimedTask task) {
        this.task = task;
    }

    public TimedTask getTask() {
        return task;
    }

    public void stop() {
        elapsed = System.nanoTime() - start;
    }

    public void reset() {
        start = System.nanoTime();
        elapsed = -1;
    }

    public long elapsed() {
        return System.nanoTime() - start;
    }

    public long getElapsed() {
        return elapsed < 0 ? elapsed() : elapsed;
    }
}
