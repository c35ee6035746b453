/*
 * Keeps a shape's outline as x, y pairs in one float array, with its extent, mean centre and
 * enclosing radius derived from them. Subclasses fill points in rebuild, and any reader that needs
 * points first calls ensureBuilt, which rebuilds only while dirty is set or the array is missing.
 * Rotation and scale changes just set dirty. setX and setY instead shift the existing points in
 * place by the difference from the old position.
 */
package app.linkage;

import java.io.Serializable;

/** A 2D shape held as a flat array of x, y point values, rebuilt lazily when marked dirty. */
public abstract class Context3 implements Serializable {
    /**
     * Flat pairs: entry 2k is the x and entry 2k+1 the y of point k.
     */
    protected float[] points;
    protected float x;
    protected float y;
    protected float minX;
    protected float minY;
    protected float maxX;
    protected float maxY;
    protected float centerX;
    protected float centerY;
    protected float radius;
    protected float rotation;
    protected float scale = 1f;
    protected boolean dirty = true;

    protected abstract void rebuild();

    public abstract Context3 transform(Transform2D transform);

    public void ensureBuilt() {
        if (dirty || points == null) {
            rebuild();
            // An empty array stands in when rebuild leaves none, so the loops below and the
            // getters see zero points rather than null.
            if (points == null) {
                points = new float[0];
            }
            // Bounds come first because finishUpdate measures distances from the centre that
            // updateBounds sets.
            updateBounds();
            finishUpdate();
            dirty = false;
        }
    }

    /** Recomputes the extent and the centre from the points. */
    protected void updateBounds() {
        // With less than one full pair, the earlier extent and centre stay as they were.
        if (points == null || points.length < 2) {
            return;
        }
        minX = maxX = points[0];
        minY = maxY = points[1];
        float sumX = 0;
        float sumY = 0;
        for (int i = 0; i < points.length; i += 2) {
            minX = Math.min(minX, points[i]);
            maxX = Math.max(maxX, points[i]);
            minY = Math.min(minY, points[i + 1]);
            maxY = Math.max(maxY, points[i + 1]);
            sumX += points[i];
            sumY += points[i + 1];
        }
        // The centre is the mean of the points, not the middle of the box: for (0,0), (4,0), (4,2)
        // it is (8/3, 2/3), while the box middle is (2, 1).
        centerX = sumX / (points.length / 2);
        centerY = sumY / (points.length / 2);
    }

    /** Recomputes the radius of the circle about the centre that holds every point. */
    protected void finishUpdate() {
        float max = 0;
        for (int i = 0; points != null && i + 1 < points.length; i += 2) {
            float dx = points[i] - centerX;
            float dy = points[i + 1] - centerY;
            max = Math.max(max, dx * dx + dy * dy);
        }
        // Distances are compared squared and rooted once; for the three points above the farthest
        // is (0,0), giving a radius of about 2.75.
        radius = (float) Math.sqrt(max);
    }

    public boolean isClosed() {
        return true;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        dirty = true;
    }

    public void setScale(float scale) {
        this.scale = scale;
        dirty = true;
    }

    /** True when (x, y) is already one of the points. */
    public boolean containsPoint(float x, float y) {
        ensureBuilt();
        for (int i = 0; i + 1 < points.length; i += 2) {
            // Exact float equality, so a point that differs by any rounding does not match.
            if (points[i] == x && points[i + 1] == y) {
                return true;
            }
        }
        return false;
    }

    /** Even-odd test of (x, y) against the outline. */
    public boolean contains(float x, float y) {
        ensureBuilt();
        int count = points.length / 2;
        boolean inside = false;
        // j trails i by one and starts at the last point, so every edge is tested, including the
        // closing one from the last point back to the first.
        for (int i = 0, j = count - 1; i < count; j = i++) {
            float xi = points[i * 2], yi = points[i * 2 + 1];
            float xj = points[j * 2], yj = points[j * 2 + 1];
            // Toggles for each edge that straddles the horizontal line through y and crosses it
            // right of x; the straddle test also keeps yj - yi from being zero. For the square
            // (0,0), (2,0), (2,2), (0,2) and the point (1,1), only the right edge crosses, so the
            // result is true.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    public float[] getPoints() {
        ensureBuilt();
        // The same array the shape holds, not a copy.
        return points;
    }

    public int getPointCount() {
        ensureBuilt();
        return points.length / 2;
    }

    public float[] getPoint(int index) {
        ensureBuilt();
        // Index k reads entries 2k and 2k+1; an index outside 0 to getPointCount() - 1 throws.
        return new float[] {points[index * 2], points[index * 2 + 1]};
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        ensureBuilt();
        // Shifts every x by the change, so setX(5) after x was 0 adds 5 to each x.
        float dx = x - this.x;
        for (int i = 0; i < points.length; i += 2) {
            points[i] += dx;
        }
        this.x = x;
        // The radius needs no redo, since a shift keeps every distance from the centre.
        updateBounds();
    }

    public void setY(float y) {
        ensureBuilt();
        float dy = y - this.y;
        for (int i = 1; i < points.length; i += 2) {
            points[i] += dy;
        }
        this.y = y;
        updateBounds();
    }

    public float getMinX() {
        ensureBuilt();
        return minX;
    }

    public float getMinY() {
        ensureBuilt();
        return minY;
    }

    public float getMaxX() {
        ensureBuilt();
        return maxX;
    }

    public float getMaxY() {
        ensureBuilt();
        return maxY;
    }

    public float getWidth() {
        // Both getters rebuild first, so a dirty shape reports its new size.
        return getMaxX() - getMinX();
    }

    public float getHeight() {
        return getMaxY() - getMinY();
    }

    public float getOffsetX() {
        ensureBuilt();
        return centerX;
    }

    public float getOffsetY() {
        ensureBuilt();
        return centerY;
    }
}
