/*
 * A panel that draws a horizontal bar of fixed thickness, centred vertically and inset equally
 * from both sides, either filled or as an outline.
 */
package app.linkage;

import java.awt.Color;

public class InsetBar extends ResizablePanel {

    private final double thickness;
    private final double inset;
    private final Color color;
    private boolean filled = true;

    public InsetBar(double width, double height, double thickness, double inset, Color color) {
        super(width, height);
        this.thickness = thickness;
        this.inset = inset;
        this.color = color;
    }

    public InsetBar setFilled(boolean filled) {
        this.filled = filled;
        return this;
    }

    @Override
    public void paint() {
        super.paint();
        // A height of 10 with thickness 2 starts the bar 4 below the top, and a width of 100 with
        // inset 5 makes the bar 90 wide.
        double y = getY() + (getHeight() - thickness) / 2.0;
        if (filled) {
            RenderUtils.drawFilledRectFloat(getX() + inset, y, getWidth() - inset * 2.0, thickness, color);
        } else {
            RenderUtils.drawRectOutlineDefault(getX() + inset, y, getWidth() - inset * 2.0, thickness, color);
        }
    }
}
