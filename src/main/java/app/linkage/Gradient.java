package app.linkage;

import java.awt.Color;

/** A colour faded from a base colour to a hover colour over a duration in seconds, played like a {@link Spring}. */
public class Gradient {
    private final Spring spring;
    private Color baseColor;
    private Color hoverColor;

    public Gradient(double duration, Color baseColor, Color hoverColor) {
        this.spring = new Spring(duration, 0.0, 1.0);
        this.baseColor = baseColor;
        this.hoverColor = hoverColor;
    }

    public Color getColor() {
        return ColorUtil.blend(baseColor, hoverColor, spring.getValue());
    }

    public Color getEndColor() { return hoverColor; }
    public void setBaseColor(Color baseColor) { this.baseColor = baseColor; }
    public void setHoverColor(Color hoverColor) { this.hoverColor = hoverColor; }

    public void reverse() { spring.reverse(); }
    public void stepUp() { spring.stepUp(); }
    /** Moves towards the hover colour while hovered, back to the base colour otherwise. */
    public void update(boolean hovered) {
        if (hovered) stepUp(); else stepDown();
    }
    public void stepDown() { spring.stepDown(); }
    /** Goes back to the base colour. */
    public void show() { stepDown(); }
    /** Goes to the hover colour. */
    public void hide() { stepUp(); }
    public void update() { spring.update(); }
    public void step() { spring.update(); }
    public void reset() { spring.reset(); }
    public boolean isRising() { return spring.isForward(); }
    public boolean isFinished() { return spring.isSettled(); }
}
