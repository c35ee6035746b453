package app.linkage;

import java.awt.geom.AffineTransform;

/**
 * A gradient of a vector image: linear from (x1, y1) to (x2, y2), or radial about (x1, y1) with a
 * radius, placed by its transform, its colours held as an image one texel high.
 */
public class Shape2 {
    private final boolean radial;
    private final float x1;
    private final float y1;
    private final float x2;
    private final float y2;
    private final float radius;
    private final AffineTransform transform;
    private final GlyphInfo mask;

    public Shape2(boolean radial, float x1, float y1, float x2, float y2, float radius, AffineTransform transform, GlyphInfo mask) {
        this.radial = radial;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.radius = radius;
        this.transform = transform;
        this.mask = mask;
    }

    public boolean isRadial() { return radial; }
    public float getMinX() { return x1; }
    public float getMinY() { return y1; }
    public float getMaxX() { return x2; }
    public float getMaxY() { return y2; }
    public float getRadius() { return radius; }
    public AffineTransform getTransform() { return transform; }
    public GlyphInfo getMask() { return mask; }
}
