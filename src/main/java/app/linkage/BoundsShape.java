/*
 * Stores an ellipse by the top-left corner of its bounding box and its radii. rebuild places 50
 * evenly spaced points around it, and transform maps them into a Polygon.
 */
package app.linkage;

/** An ellipse given by its centre and radii, drawn as a closed ring of segments. */
public class BoundsShape extends Context3 {
    private static final int SEGMENTS = 50;
    private final float radiusX;
    private final float radiusY;

    public BoundsShape(float centerX, float centerY, float radiusX, float radiusY) {
        // x and y hold the bounding-box corner, not the centre, so rebuild adds the radii back to
        // find the centre.
        this.x = centerX - radiusX;
        this.y = centerY - radiusY;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
    }

    @Override
    protected void rebuild() {
        points = new float[SEGMENTS * 2];
        for (int i = 0; i < SEGMENTS; i++) {
            // Each step adds 2π/50 radians, about 7.2 degrees. At i=0 the point is at the centre's
            // x plus radiusX, level with the centre.
            double angle = Math.PI * 2 * i / SEGMENTS;
            points[i * 2] = x + radiusX + (float) (Math.cos(angle) * radiusX);
            points[i * 2 + 1] = y + radiusY + (float) (Math.sin(angle) * radiusY);
        }
    }

    @Override
    public Context3 transform(Transform2D transform) {
        ensureBuilt();
        float[] result = new float[points.length];
        transform.transformPoints(points, 0, result, 0, points.length / 2);
        return new Polygon(result);
    }
}
