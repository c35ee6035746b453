/*
 * Maps a point to its fractional position along a line through the middle of a shape's bounds. The
 * constructor places the line's ends at mid-height on the left and right edges, then passes each
 * end through the shape's transform and then the clip transform; projectPoint measures along that
 * line.
 */
package app.linkage;

public class BoundarySegment implements Projector
{
    private Point2D start;
    private Point2D end;
    private Line line;
    private Context3 context;
    private Shape2 bounds;
    
    public BoundarySegment(final Context3 context, final Transform2D clip, final Shape2 bounds) {
        this.bounds = bounds;
        final float x = bounds.getMinX();
        final float y = bounds.getMinY();
        final float w = bounds.getMaxX();
        final float h = bounds.getMaxY() - y;
        // Width of the bounds; w already holds the max x, so x + hw lands on the right edge.
        final float hw = w - x;
        final float[] s_coords = { x, y + h / 2.0f };
        bounds.getTransform().transform(s_coords, 0, s_coords, 0, 1);
        clip.transformPoints(s_coords, 0, s_coords, 0, 1);
        final float[] e_coords = { x + hw, y + h / 2.0f };
        bounds.getTransform().transform(e_coords, 0, e_coords, 0, 1);
        clip.transformPoints(e_coords, 0, e_coords, 0, 1);
        this.start = new Point2D(s_coords[0], s_coords[1]);
        this.end = new Point2D(e_coords[0], e_coords[1]);
        this.line = new Line(this.start, this.end);
    }

    @Override
    public Point2D projectPoint(final float x, final float y) {
        final Point2D np = new Point2D();
        this.line.closestPoint(new Point2D(x, y), np);
        // The result's x is distance from start over line length: start (0,0), end (10,0) and
        // point (4,3) snap to (4,0) and give (0.4, 0).
        final float dist = np.distance(this.start);
        return new Point2D(dist / this.line.length(), 0.0f);
    }
}
