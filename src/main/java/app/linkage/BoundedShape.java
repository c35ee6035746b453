/*
 * Stores a rectangle as its top-left corner and size. rebuild turns it into four corner points,
 * and transform maps those corners into a new Polygon, because a transformed rectangle need not
 * stay axis-aligned.
 */
package app.linkage;

/** An axis-aligned rectangle shape: its outline is the four corners of x, y, width and height. */
public class BoundedShape extends Context3 {
    protected float width;
    protected float height;

    public BoundedShape(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    protected void rebuild() {
        buildPoints();
    }

    protected void buildPoints() {
        // The array holds eight floats, x then y for each corner, going round from (x, y). For
        // x=0, y=0, width=4 and height=2 it is {0,0,4,0,4,2,0,2}.
        points = new float[] {x, y, x + width, y, x + width, y + height, x, y + height};
    }

    @Override
    public Context3 transform(Transform2D transform) {
        // Builds the points first if needed, since they are read directly below.
        ensureBuilt();
        Polygon polygon = new Polygon();
        float[] moved = new float[points.length];
        // points.length / 2 is the point count, which is four here.
        transform.transformPoints(points, 0, moved, 0, points.length / 2);
        polygon.points = moved;
        polygon.updateBounds();
        return polygon;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }
}
