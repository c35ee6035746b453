/*
 * Draws a box for a ViewFloats paint: a faint, translucent grey border one unit below the box's
 * top, then the paint over it tinted white.
 */
package app.linkage;

import java.awt.Color;

public class BackgroundBox extends Component2 {

    public void setPaint(ViewFloats paint) {
        this.paint = paint;
    }

    public ViewFloats getPaint() {
        return this.paint;
    }

    private ViewFloats paint;

    public BackgroundBox(double width, double height) {
        setWidth(width);
        setHeight(height);
    }

    @Override
    public void draw() {
        // Without a paint, or with an empty one, not even the border is drawn.
        if (getPaint() == null || getPaint().isEmpty()) return;
        RenderUtils.drawBorderRect(getX(),
                getY() + 1.0D,
                getWidth(),
                getHeight(),
                12.0F, 1.0F, new Color(100, 100, 100, 70));
        Painter.draw(getPaint(), (float) getX(), (float) getY(),
                (int) getWidth(), (int) getHeight(), Color.WHITE, 1.0F);
    }
}
