/*
 * Draws a rectangle outline whose colour is driven by a Gradient. Each update() call advances the
 * gradient one step up or down until it finishes, and then draws the outline in the current
 * colour.
 */
package app.linkage;

import java.awt.Color;

public class ShapeNode3 extends Component2
{
    private static Component2[] instances;

    private final Gradient border;

    static
    {

        if(getInstances() != null)
        {
        setInstances(new Component2[2]);
        }

    }

    private static RenderException passThrough(RenderException error)
    { return error; }


    public static Component2[] getInstances()
    { return instances; }

    public ShapeNode3(double width, double height)
    {
        super();

        // The gradient runs between two grey tones, from alpha 32 to alpha 64.
        border  = new Gradient(0.15 * 4, new Color(32, 32, 32, 32), new Color(128, 128, 128, 64));

        setWidth(width);
        setHeight(height);
    }

    public static void setInstances(final Component2[] arr)
    { instances = arr; }

    @Override
    public void update()
    {
        try
        {
        // The gradient is stepped only while it is unfinished; after that the outline keeps its
        // last colour.
        if(!border.isFinished())
        {
            if(border.isRising())
            {
            border.stepUp();
            }
            else
            {
            border.stepDown();
            }

        }
        }
        catch(RenderException error)
        { throw passThrough(error); }
        
        // Drawing happens on every update, whether or not the gradient stepped.
        RenderUtils.drawRectOutlineDefault(getX(), getY(), getWidth(), getHeight(), border.getColor());
    }


}
