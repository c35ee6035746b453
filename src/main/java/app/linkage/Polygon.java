/*
 * A shape stored as a flat array of alternating x and y coordinates, together with its minimum and
 * maximum bounds. Points come from the array constructor or one pair at a time through addPoint;
 * both paths track bounds, call updateBounds and finishUpdate, and set dirty. Since rebuild is
 * empty, the stored array is the whole shape, and transform and copy each return a new Polygon
 * made from it.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class Polygon extends Context3
{
    private boolean closed;
    /**
     * When true, addPoint also appends points that containsPoint reports as already inside the
     * shape.
     */
    private boolean locked = false;

    protected void rebuild ()
    {
    }

    public void setRotation (float rotation)
    {
        super.setRotation(rotation);
        // Dirty is cleared after the base class call; with rebuild empty, a pending rebuild would
        // not change the points. setScale does the same.
        dirty = false;
    }

    public Context3 transform (Transform2D xf)
    {
        ensureBuilt();
        
        Polygon p = new Polygon();
        // length/2 is the point count, since each point is an x,y pair: 8 floats transform as 4
        // points.
        float[] newPoints = new float[points.length];
        xf.transformPoints(points, 0, newPoints, 0, points.length/2);
        p.points = newPoints;
        p.updateBounds();
        // closed is carried over here, whereas copy goes through the array constructor, which
        // always sets closed to true.
        p.closed = closed;
        return p;
    }

    public Polygon ()
    {
        this.closed = true;
        this.points = new float[0];
        maxX = -1.4E-45f;
        maxY = -1.4E-45f;
        minX = Float.MAX_VALUE;
        minY = Float.MAX_VALUE;
    }

    public boolean isClosed ()
    {
        return closed;
    }

    public Polygon copy ()
    {
        float[] copyPts = new float[points.length];
        System.arraycopy(points, 0, copyPts, 0, copyPts.length);
        return new Polygon(copyPts);
    }

    public void setScale (float scale)
    {
        super.setScale(scale);
        dirty = false;
    }

    public void addPoint (float x, float y)
    {
        // While unlocked, a point that containsPoint accepts is dropped; with locked set, every
        // point is appended.
        if (containsPoint(x, y) && !locked)
            return;
        
        // The array grows by two entries through a list, e.g. 6 floats (3 points) become 8.
        List newPoints = new ArrayList();
        for (int i = 0; i < points.length; i++)
            newPoints.add(new Float(points[i]));
        
        newPoints.add(new Float(x));
        newPoints.add(new Float(y));
        int numVertices = newPoints.size();
        points = new float[numVertices];
        for (int i = 0; i < numVertices; i++)
            points[i] = ((Float)newPoints.get(i)).floatValue();
        
        if (x > maxX)
            maxX = x;
        if (y > maxY)
            maxY = y;
        if (x < minX)
            minX = x;
        if (y < minY)
            minY = y;
        updateBounds();
        finishUpdate();
        dirty = true;
    }

    public void setLocked (boolean locked)
    {
        this.locked = locked;
    }

    public Polygon (float[] points)
    {
        this.closed = true;
        int numVertices = points.length;
        this.points = new float[numVertices];
        maxX = -1.4E-45f;
        maxY = -1.4E-45f;
        minX = Float.MAX_VALUE;
        minY = Float.MAX_VALUE;
        x = Float.MAX_VALUE;
        y = Float.MAX_VALUE;
        for (int index = 0; index < numVertices; index++)
        {
            this.points[index] = points[index];
            // Even indexes are x coordinates and odd indexes are y; x and y end equal to minX and
            // minY.
            if (index % 2 == 0)
            {
                if (points[index] > maxX)
                    maxX = points[index];
                if (points[index] < minX)
                    minX = points[index];
                if (points[index] < x)
                    x = points[index];
            }
            else
            {
                if (points[index] > maxY)
                    maxY = points[index];
                if (points[index] < minY)
                    minY = points[index];
                if (points[index] < y)
                    y = points[index];
            }
        }
        this.updateBounds();
        finishUpdate();
        
        dirty = true;
    }

    public void setClosed (boolean newClosed)
    {
        closed = newClosed;
    }
}
