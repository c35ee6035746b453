/*
 * Checks that PolygonTessellator splits an outline, and an outline with a hole added by addLoop,
 * into triangles whose total area equals the filled area.
 */
package app.linkage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PolygonTessellatorTest {
    private static PolygonTessellator ring(float[][] points) {
        PolygonTessellator tessellator = new PolygonTessellator();
        for (float[] p : points) {
            tessellator.addPoint(p[0], p[1]);
        }
        return tessellator;
    }

    /**
     * Sums the triangles' areas; a gap or overlap between triangles would make the total differ
     * from the shape's area.
     */
    private static double coveredArea(PolygonTessellator tessellator) {
        double area = 0;
        for (int i = 0; i < tessellator.triangleCount(); i++) {
            float[] a = tessellator.getVertex(i, 0);
            float[] b = tessellator.getVertex(i, 1);
            float[] c = tessellator.getVertex(i, 2);
            // Half the absolute cross product of two edges is a triangle's area, whichever way it
            // winds.
            area += Math.abs((b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0])) / 2.0;
        }
        return area;
    }

    @Test
    void concaveOutlineSplitsIntoTrianglesThatCoverItExactly() {
        // An L of 20 by 20 minus a 10 by 10 corner covers 400 - 100 = 300, and a six-point outline
        // splits into 6 - 2 = 4 triangles.
        PolygonTessellator tessellator = ring(new float[][] {{0, 0}, {20, 0}, {20, 10}, {10, 10}, {10, 20}, {0, 20}});
        tessellator.computeTriangles();
        assertEquals(4, tessellator.triangleCount());
        assertEquals(300.0, coveredArea(tessellator), 1e-3);
    }

    @Test
    void holeIsBridgedIntoTheOutlineAndLeftUncovered() {
        PolygonTessellator tessellator = ring(new float[][] {{0, 0}, {30, 0}, {30, 30}, {0, 30}});
        // addLoop starts a new loop, here a hole whose points go round in the opposite direction
        // to the outline.
        tessellator.addLoop();
        for (float[] p : new float[][] {{10, 10}, {10, 20}, {20, 20}, {20, 10}}) {
            tessellator.addPoint(p[0], p[1]);
        }
        tessellator.computeTriangles();
        // A 30 by 30 square minus a 10 by 10 hole leaves 800; eight points and one hole give 8 + 2
        // * 1 - 2 = 8 triangles.
        assertEquals(8, tessellator.triangleCount());
        assertEquals(800.0, coveredArea(tessellator), 1e-3);
    }
}
