/*
 * Blends linearly between a list of shapes that all share one point-array length. addShape appends
 * to the list. setMorphPosition or advance picks a start shape, an end shape and a progress
 * fraction, wrapping past either end of the list. rebuild mixes the two point arrays by that
 * fraction, and transform rebuilds and returns a Polygon of the result.
 */
package app.linkage;

import java.util.ArrayList;

public class ShapeMorph extends Context3
{
    private Context3 start;
    private Context3 end;
    private float progress;
    private ArrayList shapes = new ArrayList();

    public ShapeMorph (Context3 initialShape)
    {
        shapes.add(initialShape);
        // Every later shape must have this array length, which addShape checks.
        points = new float[initialShape.points.length];
        start = initialShape;
        end = initialShape;
    }

    public void setMorphPosition (float position)
    {
        // The integer part picks the segment and the rest becomes progress: with 3 shapes, 2.25
        // morphs from shape 2 to shape 0 at 0.25.
        int startIndex = (int)position;
        setSegment(wrapIndex(startIndex), wrapIndex(startIndex + 1), position - startIndex);
    }

    protected void rebuild ()
    {
        if (start == end)
        {
            System.arraycopy(start.points, 0, points, 0, points.length);
            return;
        }
        
        float[] startPts = start.points;
        float[] endPts = end.points;
        for (int i = 0; i < points.length; i++)
        {
            // Each coordinate is start*(1-p) + end*p: start 0, end 8 and p 0.25 give 2.
            points[i] = startPts[i] * (1 - progress);
            points[i] += endPts[i] * progress;
        }
    }
    
    private boolean sameShape (Context3 a, Context3 b)
    {
        a.ensureBuilt();
        b.ensureBuilt();
        for (int i = 0; i < a.points.length; i++)
        {
            if (a.points[i] != b.points[i])
                return false;
        }
        return true;
    }

    public void addShape (Context3 shape)
    {
        if (shape.points.length != points.length)
            throw new RuntimeException("Attempt to morph between two shapes with different vertex counts");
        
        Context3 last = (Context3)shapes.get(shapes.size() - 1);
        // An identical shape reuses the previous object, so rebuild takes its plain-copy path for
        // that segment.
        if (sameShape(last, shape))
            shapes.add(last);
        else
            shapes.add(shape);
        
        // The second shape becomes end, so the morph runs from shape 0 to shape 1 before any
        // position is set.
        if (shapes.size() == 2)
        {
            end = (Context3)shapes.get(1);
        }
    }

    private void setSegment (int segmentStart, int segmentEnd, float newProgress)
    {
        start = (Context3)shapes.get(segmentStart);
        end = (Context3)shapes.get(segmentEnd);
        progress = newProgress;
        dirty = true;
    }

    private int wrapIndex (int index)
    {
        // shapes always holds the initial shape, so these loops end: with size 3, 4 maps to 1 and
        // -1 maps to 2.
        while (index >= shapes.size())
            index -= shapes.size();
        
        while (index < 0)
            index += shapes.size();
        
        return index;
    }

    public void advance (float stepSize)
    {
        progress += stepSize;
        if (progress < 0)
        {
            // indexOf gives -1 after reset with a shape outside the list, which falls back to the
            // last index.
            int startIndex = shapes.indexOf(start);
            if (startIndex < 0)
                startIndex = shapes.size() - 1;
            
            setSegment(startIndex, wrapIndex(startIndex + 1), progress);
            progress += 1;
        }
        else if (progress > 1)
        {
            // Crossing 1 moves on from end: progress 1.2 becomes the segment end to next with 0.2
            // left. indexOf finds the first match when addShape reused an object.
            int endIndex = shapes.indexOf(end);
            if (endIndex < 1)
                endIndex = 0;
            
            setSegment(endIndex, wrapIndex(endIndex + 1), progress);
            progress -= 1;
        }
        else
            dirty = true;
    }

    public void reset (Context3 newShape)
    {
        start = newShape;
        end = (Context3)shapes.get(0);
        progress = 0;
    }

    public Context3 transform (Transform2D xf)
    {
        rebuild();
        return new Polygon(points);
    }
}
