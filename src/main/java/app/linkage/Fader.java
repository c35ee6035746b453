/*
 * Animates a value between min and max over a duration in seconds, keeping progress within 0 to 1.
 * Time is read lazily: each getter and each play call first runs update, which measures the
 * nanoTime elapsed since the previous call. Progress moves by that amount only while the fader is
 * running. The forward flag decides whether progress rises or falls, and running stops once
 * progress reaches the end it is heading for.
 */
package app.linkage;

public class Fader {

    private final double duration;
    private final double min;
    private double max;
    private double progress;
    private boolean forward = true;
    private boolean running;
    /**
     * Set at construction and reset on every update call.
     */
    private long last = System.nanoTime();

    public Fader(double duration, double min, double max) {
        this.duration = duration;
        this.min = min;
        this.max = max;
    }

    private void update() {
        long now = System.nanoTime();
        // Converts nanoseconds to seconds; 500000000 ns gives 0.5.
        double elapsed = (now - last) / 1.0E9;
        last = now;
        // last was already refreshed, so time spent stopped is discarded instead of being applied
        // as a jump on resume.
        if (!running) {
            return;
        }
        // A zero or negative duration crosses the whole range in one update; with duration 2 and
        // 0.5 s elapsed, change is 0.25.
        double change = duration <= 0.0 ? 1.0 : elapsed / duration;
        progress = Math.max(0.0, Math.min(1.0, progress + (forward ? change : -change)));
        if (forward ? progress >= 1.0 : progress <= 0.0) {
            running = false;
        }
    }

    private void play(boolean forward) {
        // Settles the elapsed time in the old direction before the new direction takes effect.
        update();
        this.forward = forward;
        running = true;
    }

    public void forward() {
        play(true);
    }

    public void playForward() {
        play(true);
    }

    public void start() {
        play(true);
    }

    public void playBackward() {
        play(false);
    }

    public void reverse() {
        play(!forward);
    }

    public void animate(boolean forward) {
        // Restarts only when running the other way, or when idle away from the target end; idle at
        // progress 1.0 with forward true does nothing.
        if (running ? this.forward != forward : progress != (forward ? 1.0 : 0.0)) {
            play(forward);
        }
    }

    public void setActive(boolean active) {
        if (active) {
            play(forward);
        } else {
            update();
            running = false;
        }
    }

    public void reset() {
        progress = 0.0;
        forward = true;
        running = false;
    }

    public Double getValue() {
        update();
        return min + (max - min) * progress;
    }

    public void setValue(double value) {
        // Sets progress without touching running; min 0, max 10 and value 5 give 0.5, and equal
        // bounds give 0.
        progress = max == min ? 0.0 : Math.max(0.0, Math.min(1.0, (value - min) / (max - min)));
    }

    public double getSize() {
        return getValue();
    }

    /**
     * Progress is kept, so getValue rescales at once to the new max.
     */
    public void setSize(double max) {
        this.max = max;
    }

    public double getProgress() {
        update();
        return progress;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public boolean isActive() {
        update();
        return running;
    }

    public boolean isFinished() {
        return !isActive();
    }

    public boolean isIdle() {
        return !isActive();
    }

    public boolean isDone() {
        // Tests only that progress is at the top, whatever the direction or running state.
        return getProgress() >= 1.0;
    }

    public boolean isFadingOut() {
        // Reports direction alone, even while stopped.
        return !forward;
    }
}
