package app.linkage;

/**
 * Maps points of a shape filled with a radial gradient to texture coordinates: u is the distance
 * from the gradient's centre over its radius, below 1, and v is 0.
 */
public class RadialSegment implements Projector {
    private final Point2D center;
    private final float radius;

    public RadialSegment(Context3 shape, Transform2D transform, Shape2 gradient) {
        float[] c = {gradient.getMinX(), gradient.getMinY()};
        float[] edge = {gradient.getMinX(), gradient.getMinY() - gradient.getRadius()};
        gradient.getTransform().transform(c, 0, c, 0, 1);
        transform.transformPoints(c, 0, c, 0, 1);
        gradient.getTransform().transform(edge, 0, edge, 0, 1);
        transform.transformPoints(edge, 0, edge, 0, 1);
        center = new Point2D(c[0], c[1]);
        radius = center.distance(new Point2D(edge[0], edge[1]));
    }

    @Override
    public Point2D projectPoint(float x, float y) {
        float u = center.distance(new Point2D(x, y)) / radius;
        return new Point2D(Math.min(u, 0.99f), 0f);
    }
}
