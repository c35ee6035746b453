package app.linkage;

import org.lwjgl.opengl.GL11;

/** Fills shapes by splitting their outline into triangles. */
public class ShapeRenderer {
    /**
     * Fills the shape with the mask image; the projector gives each vertex its place in the image,
     * from 0 to 1 across it.
     */
    public static void drawShapeWithMask(Context3 shape, GlyphInfo mask, Projector projector) {
        float[] points = shape.getPoints();
        Tessellator tessellator = new PolygonTessellator();
        for (int i = 0; i + 1 < points.length; i += 2) {
            tessellator.addPoint(points[i], points[i + 1]);
        }
        tessellator.computeTriangles();
        mask.bind();
        GL11.glBegin(GL11.GL_TRIANGLES);
        for (int t = 0; t < tessellator.triangleCount(); t++) {
            for (int v = 0; v < 3; v++) {
                float[] point = tessellator.getVertex(t, v);
                Point2D uv = projector.projectPoint(point[0], point[1]);
                mask.texCoord(uv.x, uv.y);
                GL11.glVertex2f(point[0], point[1]);
            }
        }
        GL11.glEnd();
    }
}
