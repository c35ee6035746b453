/*
 * Keeps a straight segment as two Point2D objects built from the given ends. rebuild lays them out
 * as a flat array (x1, y1, x2, y2), and transform pushes both ends through a Transform2D to make a
 * new Line.
 */
package app.linkage;

/** A straight segment between two points, as a shape of two points. */
public class Line extends Context3 {
    private final Point2D start;
    private final Point2D end;

    public Line(float x1, float y1, float x2, float y2) {
        this(new Point2D(x1, y1), new Point2D(x2, y2));
    }

    public Line(Point2D start, Point2D end) {
        this.start = new Point2D(start);
        this.end = new Point2D(end);
        // The shape's position is the bounding box corner with the smaller x and the smaller y.
        this.x = Math.min(start.x, end.x);
        this.y = Math.min(start.y, end.y);
    }

    @Override
    protected void rebuild() {
        points = new float[] {start.x, start.y, end.x, end.y};
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public Context3 transform(Transform2D transform) {
        float[] moved = new float[4];
        // Both ends pass through in one call as two (x, y) pairs, and this line is left unchanged.
        transform.transformPoints(new float[] {start.x, start.y, end.x, end.y}, 0, moved, 0, 2);
        return new Line(moved[0], moved[1], moved[2], moved[3]);
    }

    public float length() {
        return start.distance(end);
    }

    /** Puts into result the point of the segment nearest to the point. */
    public void closestPoint(Point2D point, Point2D result) {
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float lengthSquared = dx * dx + dy * dy;
        // t is the projection onto the segment; a zero-length segment takes t = 0, the start. For
        // start (0,0), end (10,0) and point (15,3), t = 150 / 100 = 1.5.
        float t = lengthSquared == 0f ? 0f : ((point.x - start.x) * dx + (point.y - start.y) * dy) / lengthSquared;
        // Clamping keeps the result on the segment, so t = 1.5 becomes 1 and gives (10,0).
        t = Math.max(0f, Math.min(1f, t));
        result.set(start.x + dx * t, start.y + dy * t);
    }
}
