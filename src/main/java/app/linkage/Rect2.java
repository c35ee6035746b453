package app.linkage;

import app.Bounds;

/** The rectangle the widgets use: a {@link Bounds} with its centre and a point test by coordinates. */
public class Rect2 extends Bounds {
    public Rect2(double x, double y, double width, double height) {
        super(x, y, width, height);
    }

    public double getCenterX() { return getX() + getWidth() / 2.0; }

    public boolean containsPoint(double px, double py) {
        return contains(px, py);
    }
}
