/*
 * A rectangle with any subset of its corners rounded, turned into a flat x,y point array.
 * Constructors and setters only store dimensions and mark the shape dirty. buildPoints derives the
 * array by walking the corners top-left, top-right, bottom-right, bottom-left, emitting either an
 * arc from arcPoints or a single corner point for each, as the cornerMask bits select. transform
 * returns a Polygon of the transformed points.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class RoundedRectangle extends BoundedShape
{
    /**
     * Corner flags are separate bits that combine with |, so ALL_CORNERS is 15.
     */
    public static final int CORNER_TOP_LEFT = 1 << 0;
    public static final int CORNER_TOP_RIGHT = 1 << 1;
    public static final int CORNER_BOTTOM_RIGHT = 1 << 2;
    public static final int CORNER_BOTTOM_LEFT = 1 << 3;
    public static final int ALL_CORNERS = CORNER_TOP_LEFT | CORNER_TOP_RIGHT | CORNER_BOTTOM_RIGHT | CORNER_BOTTOM_LEFT;
    
    /**
     * Segments feed arcPoints, where 360/25 gives an integer step of 14 degrees.
     */
    private static final int DEFAULT_SEGMENTS = 25;
    private float cornerRadius;
    private int segments;
    private int cornerMask;

    public float getCornerRadius ()
    {
        return cornerRadius;
    }

    protected void buildPoints ()
    {
        // Bounds use the full width and height, but the vertices use width - 1 and height - 1: x =
        // 0, width = 10 gives maxX 10 while the right edge sits at 9.
        maxX = x + width;
        maxY = y + height;
        minX = x;
        minY = y;
        
        float w = width - 1;
        float h = height - 1;
        if (cornerRadius == 0)
        {
            // Without a radius the shape is just the four corner points, eight floats.
            points = new float[8];
            points[0] = x;
            points[1] = y;
            points[2] = x + w;
            points[3] = y;
            points[4] = x + w;
            points[5] = y + h;
            points[6] = x;
            points[7] = y + h;
        }
        else
        {
            // The radius is clamped so two corners fit in w, then in h, and the clamped value is
            // written back to the field, so getCornerRadius reports it: w = 9 with radius 6 gives
            // minSize 12 > 9 and a radius of 4.5.
            float minSize = cornerRadius*2;
            if (minSize > w)
            {
                minSize = w;
                cornerRadius = minSize/2;
            }
            if (minSize > h)
                cornerRadius = h/2;
            List shapeVertices = new ArrayList();
            // Arc angles assume y grows downward: 180 to 270 runs from the left edge up to the top
            // edge around the top-left corner's center.
            if ((cornerMask & CORNER_TOP_LEFT) != 0)
                shapeVertices.addAll(arcPoints(segments, cornerRadius, x + cornerRadius, y + cornerRadius, 180, 270));
            else
            {
                shapeVertices.add(new Float(x));
                shapeVertices.add(new Float(y));
            }
            
            if ((cornerMask & CORNER_TOP_RIGHT) != 0)
                shapeVertices.addAll(arcPoints(segments, cornerRadius, x + w - cornerRadius, y + cornerRadius, 270, 360));
            else
            {
                shapeVertices.add(new Float(x + w));
                shapeVertices.add(new Float(y));
            }
            
            if ((cornerMask & CORNER_BOTTOM_RIGHT) != 0)
                shapeVertices.addAll(arcPoints(segments, cornerRadius, x + w - cornerRadius, y + h - cornerRadius,0,  90));
            else
            {
                shapeVertices.add(new Float(x + w));
                shapeVertices.add(new Float(y + h));
            }
            
            if ((cornerMask & CORNER_BOTTOM_LEFT) != 0)
                shapeVertices.addAll(arcPoints(segments, cornerRadius, x +  cornerRadius,  y + h - cornerRadius, 90, 180));
            else
            {
                shapeVertices.add(new Float(x));
                shapeVertices.add(new Float(y + h));
            }
            
            points = new float[shapeVertices.size()];
            for (int i = 0; i < shapeVertices.size(); i++)
                points[i] = ((Float) shapeVertices.get(i)).floatValue();
        }
        updateBounds();
        finishUpdate();
    }

    public RoundedRectangle (float x, float y, float width, float height, float cornerRadius)
    {
        this(x, y, width, height, cornerRadius, DEFAULT_SEGMENTS);
    }

    /**
     * Unlike Polygon.transform this does not set closed, so the result keeps the closed value the
     * Polygon constructor gives it.
     */
    public Context3 transform (Transform2D xf)
    {
        ensureBuilt();
        
        Polygon p = new Polygon();
        float[] newPoints = new float[points.length];
        xf.transformPoints(points, 0, newPoints, 0, points.length/2);
        p.points = newPoints;
        p.updateBounds();
        return p;
    }

    private List arcPoints (
        int eachSegment,
        float cornerRadius,
        float centerX,
        float centerY,
        float fromAngle,
        float toAngle)
    {
        List verts = new ArrayList();
        // Integer division: 25 segments give a 14-degree step, and 0 segments throws
        // ArithmeticException.
        int angleStep = 360/eachSegment;
        // The loop runs one step past toAngle and clamps that angle, so the arc ends on toAngle:
        // 180 to 270 in 14-degree steps yields 180, 194, ..., 264, then 270, eight points. When
        // the step divides the range evenly, toAngle is emitted twice.
        for (float angle = fromAngle; angle <= toAngle + angleStep; angle += angleStep)
        {
            float theAngle = angle > toAngle ? toAngle : angle;
            // Each vertex is the center plus radius times (cos, sin) of the angle, converted to
            // radians for TrigMath.
            float ptX = (float)(centerX + (TrigMath.cos(Math.toRadians(theAngle)) * cornerRadius));
            float ptY = (float)(centerY + (TrigMath.sin(Math.toRadians(theAngle)) * cornerRadius));
            verts.add(new Float(ptX));
            verts.add(new Float(ptY));
        }
        return verts;
    }

    /**
     * Only a real change marks the shape dirty; setHeight and setCornerRadius follow the same
     * rule.
     */
    public void setWidth (float width)
    {
        if (width != this.width)
        {
            this.width = width;
            dirty = true;
        }
    }

    public float getHeight ()
    {
        return height;
    }

    public RoundedRectangle (
        float x,
        float y,
        float width,
        float height,
        float cornerRadius,
        int segments)
    {
        this(x, y, width, height, cornerRadius, segments, ALL_CORNERS);
    }
    
    public float getWidth ()
    {
        return width;
    }

    public void setHeight (float height)
    {
        if (this.height != height)
        {
            this.height = height;
            dirty = true;
        }
    }

    public RoundedRectangle (
        float x,
        float y,
        float width,
        float height,
        float cornerRadius,
        int segments,
        int cornerMask)
    {
        super(x, y, width, height);
        // A negative radius throws here, whereas setCornerRadius ignores one without error.
        if (cornerRadius < 0)
            throw new IllegalArgumentException("corner radius must be >= 0");
        
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.cornerRadius = cornerRadius;
        this.segments = segments;
        dirty = true;
        this.cornerMask = cornerMask;
    }

    public void setCornerRadius (float cornerRadius)
    {
        if (cornerRadius >= 0 && cornerRadius != this.cornerRadius)
        {
            this.cornerRadius = cornerRadius;
            dirty = true;
        }
    }
}
