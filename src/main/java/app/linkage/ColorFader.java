/*
 * Drives an accent-coloured highlight that fades through a Spring, and calls onActivate when
 * isReady turns true and deactivate when it turns false again. begin starts a run and resets the
 * spring. update, called repeatedly, ends the run when focus is lost and uses the finished flag to
 * track readiness.
 */
package app.linkage;

import java.awt.Color;

public abstract class ColorFader extends ActionButton {
    protected boolean running;
    protected boolean finished;
    private double progress;
    private Spring lug;

    public ColorFader() {
        super("");
        this.lug = new Spring(0.15, 0.0, 100.0);
        this.progress = 0.0;
    }

    public double getPriority() {
        return 6.0;
    }

    public void begin() {
        if (!this.running) {
            this.running = true;
            this.lug.reset();
        }
    }

    public double getLength() {
        return this.getTimeout();
    }

    @Override
    public void update() {
        // Stop the fade once the field no longer has the focus.
        if (!this.isFocused() && this.running) {
            this.running = false;
            this.lug.reset();
        }
        // Fire the activate/deactivate callbacks on each change of readiness.
        if (!this.isReady() && this.finished) {
            this.finished = false;
            this.deactivate();
        }
        if (!this.isReady()) {
            return;
        }
        if (this.finished) {
            return;
        }
        // Setting finished before onActivate makes later update calls return early, so the
        // callback runs once per ready period.
        this.finished = true;
        this.onActivate();
    }

    public Color getColor() {
        if (this.isReady()) {
            // While ready, the alpha comes from the spring target rather than its current value.
            return ColorUtil.withAlpha(Palette.ACCENT, (int) this.lug.getTarget());
        }
        return ColorUtil.withAlpha(Palette.ACCENT, this.lug.getValue().intValue());
    }

    public boolean isFinished() {
        return this.finished;
    }

    public double getTimeout() {
        return 15.0;
    }

    public abstract void onActivate();
}
