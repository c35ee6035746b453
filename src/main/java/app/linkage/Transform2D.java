/*
 * Stores an affine map as six floats a to f in row order, sending (x, y) to (a x + b y + c, d x +
 * e y + f). The static factories build a translation, a scale or a rotation. The two-transform
 * constructor composes two transforms, and transformPoints applies the result to packed x,y pairs.
 */
package app.linkage;

/** Affine 2D transform held as the first two rows of a 3x3 matrix. */
public class Transform2D {
    private final float[] m;

    public Transform2D() {
        m = new float[] {1, 0, 0, 0, 1, 0};
    }

    public Transform2D(float[] matrix) {
        m = matrix.clone();
    }

    public Transform2D(float a, float b, float c, float d, float e, float f) {
        m = new float[] {a, b, c, d, e, f};
    }

    /** The product outer * inner: inner is applied to a point first. */
    public Transform2D(Transform2D outer, Transform2D inner) {
        float[] a = outer.m;
        float[] b = inner.m;
        // The third column gains a[2] or a[5] because the implied bottom row is 0 0 1. For
        // example, outer translate(1, 0) with inner scale(2, 2) gives 2 0 1 / 0 2 0, so (1, 1)
        // maps to (3, 2).
        m = new float[] {
            a[0] * b[0] + a[1] * b[3], a[0] * b[1] + a[1] * b[4], a[0] * b[2] + a[1] * b[5] + a[2],
            a[3] * b[0] + a[4] * b[3], a[3] * b[1] + a[4] * b[4], a[3] * b[2] + a[4] * b[5] + a[5]
        };
    }

    public static Transform2D translate(float x, float y) {
        return new Transform2D(1, 0, x, 0, 1, y);
    }

    public static Transform2D scale(float x, float y) {
        return new Transform2D(x, 0, 0, 0, y, 0);
    }

    public static Transform2D rotate(float radians) {
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        return new Transform2D(cos, -sin, 0, sin, cos, 0);
    }

    public void transformPoints(float[] source, int sourceOffset, float[] dest, int destOffset, int count) {
        // When source and dest are the same array, results go to a scratch array and are copied
        // back at the end. This keeps overlapping pairs from being overwritten before they are
        // read.
        float[] result = source == dest ? new float[count * 2] : dest;
        int offset = source == dest ? 0 : destOffset;
        for (int i = 0; i < count * 2; i += 2) {
            float x = source[sourceOffset + i];
            float y = source[sourceOffset + i + 1];
            result[offset + i] = m[0] * x + m[1] * y + m[2];
            result[offset + i + 1] = m[3] * x + m[4] * y + m[5];
        }
        if (source == dest) {
            System.arraycopy(result, 0, dest, destOffset, count * 2);
        }
    }
}
