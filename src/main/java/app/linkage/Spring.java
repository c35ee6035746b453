/*
 * Progress runs from 0 to 1, and the value is start + (end - start) * progress. update measures
 * the wall time since its last call, spends any delay first, then steps the progress. getValue,
 * isRunning and isSettled call update, so reading them advances the animation. Many methods are
 * aliases: start, apply and playForward play forward, while advance and release reverse. stepUp,
 * stepDown and tick play and then update at once.
 */
package app.linkage;

/**
 * A value animated between a start and an end over a duration in seconds. It rests at the start
 * until played; playing forward moves it to the end, backward to the start, by the time passed.
 */
public class Spring {
    private final double duration;
    private final double start;
    private final double end;
    private double delay;
    private double progress;
    private boolean forward;
    private boolean running;
    /**
     * Time mark for the next update, first set at construction.
     */
    private long last = System.nanoTime();

    public Spring(double duration, double start, double end) {
        this(duration, 0.0, start, end);
    }

    public Spring(double duration, double delay, double start, double end) {
        this.duration = duration;
        this.delay = delay;
        this.start = start;
        this.end = end;
    }

    public void update() {
        long now = System.nanoTime();
        double elapsed = (now - last) / 1.0E9;
        last = now;
        // The mark moves even while the spring is stopped, so time spent paused is never applied
        // later.
        if (!running) return;
        // The delay is spent once. For example, a delay of 0.3 with 0.5 s elapsed leaves a delay
        // of 0 and steps 0.2 s.
        if (delay > 0.0) {
            double used = Math.min(delay, elapsed);
            delay -= used;
            elapsed -= used;
        }
        step(elapsed);
    }

    /** Moves the progress by the given seconds in the current direction, stopping at either end. */
    void step(double seconds) {
        // A duration of zero or less crosses the whole range in one step. For example, with
        // duration 2, going forward 0.5 s from 0.25 gives 0.25 + 0.25 = 0.5.
        double change = duration <= 0.0 ? 1.0 : seconds / duration;
        progress = Math.max(0.0, Math.min(1.0, progress + (forward ? change : -change)));
        // Running stops only at the end the spring is heading to.
        if (forward ? progress >= 1.0 : progress <= 0.0) running = false;
    }

    public Double getValue() {
        update();
        return start + (end - start) * progress;
    }

    private void play(boolean forward) {
        // The mark is reset only when the spring is stopped, so a running spring that changes
        // direction keeps its timing.
        if (!running) last = System.nanoTime();
        this.forward = forward;
        running = true;
    }

    public void start() { play(true); }
    public void apply() { play(true); }
    public void playForward() { play(true); }
    public void playBackward() { play(false); }
    public void stepUp() { play(true); update(); }
    public void stepDown() { play(false); update(); }

    public void tick() {
        play(true);
        update();
    }

    /**
     * Flips the direction and runs again from the current progress.
     */
    public void reverse() { play(!forward); }
    public void advance() { reverse(); }
    public void release() { reverse(); }

    public void pause() { running = false; }
    public void stop() { running = false; }

    public void resume() {
        if (!running) last = System.nanoTime();
        running = true;
    }

    /**
     * Jumps to the end of the current direction, then stops.
     */
    public void finish() {
        progress = forward ? 1.0 : 0.0;
        running = false;
    }

    public void snapForward() {
        forward = true;
        finish();
    }

    public void snapBackward() {
        forward = false;
        finish();
    }

    public void reset() {
        progress = 0.0;
        forward = false;
        running = false;
    }

    /**
     * Checks only the far end: after playing back to 0 this is false, though the spring has
     * stopped.
     */
    public boolean isDone() { return progress >= 1.0; }
    public boolean isFinished() { return isDone(); }

    public boolean isRunning() {
        update();
        return running;
    }

    public boolean isSettled() {
        update();
        return !running;
    }

    public boolean isForward() { return forward; }
    public double getStart() { return start; }
    public double getMinValue() { return start; }
    public double getEnd() { return end; }
    public double getMaxValue() { return end; }
    public double getTarget() { return end; }
    /**
     * Returns end itself, as getEnd does.
     */
    public double getLength() { return end; }
}
