/*
 * A shadow painter tied to a Bounds2 whose border is one filled rectangle reaching four units
 * above the top and two below the bottom.
 */
package app.linkage;

class BoundsPainter extends ShadowPainter {
    final Bounds2 bounds;

    @Override
    public void drawBorder(boolean focused) {
        // The rectangle starts at getY() - 4 and is getHeight() + 6 tall, so it ends 2 below the
        // normal bottom edge; the focused flag does not change it.
        RenderUtils.drawFilledRectFloat(getX(), getY() - 4.0, getWidth(), getHeight() + 2.0 + 4.0, Palette.color);
    }

    BoundsPainter(Bounds2 bounds, double width, double height) {
        super(width, height);
        this.bounds = bounds;
    }
}
