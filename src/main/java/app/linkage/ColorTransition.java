package app.linkage;

import java.awt.Color;

/** A colour that fades in from transparent over a duration in seconds and out again, played like a {@link Spring}. */
public class ColorTransition {
    private final Spring spring;
    private final Color color;

    public ColorTransition(double duration, Color color) {
        this.spring = new Spring(duration, 0.0, 1.0);
        this.color = color;
    }

    public double getProgress() {
        return spring.getValue();
    }

    public Color getColor() {
        return ColorUtil.withAlpha(color, (int) Math.round(color.getAlpha() * getProgress()));
    }

    public void start() { spring.playForward(); }
    public void stop() { spring.playBackward(); }
    public void pause() { spring.pause(); }
    public void resume() { spring.resume(); }
    public void update() { spring.update(); }
}
