/*
 * Records a path as float x,y pairs, starting from the constructor's point, and keeps the last
 * drawn position in x and y. lineTo and curveTo append to the main list until moveTo opens a
 * sub-path, and after that they append to that sub-path. curveTo flattens a cubic segment into
 * sample points. rebuild copies only the main list into the inherited array, and transform builds
 * a mapped copy of every list.
 */
package app.linkage;

import java.util.ArrayList;

public class Path extends Context3{
    private float y;
    private float x;
   
    private boolean closed;
    private ArrayList subPaths;
    private ArrayList points =new ArrayList();
    /**
     * Null until moveTo is called; once it is set, every later lineTo and curveTo point goes here
     * instead of into points.
     */
    private ArrayList currentSub ;
    public Path (float x ,float y )
    {
        subPaths =new ArrayList();
        points .add (new float [] { x ,y });
        this.x =x ;
        this.y =y ;
        dirty =true ;
    }
    public void close ()
    {
        // Only sets the flag: no closing point is added and dirty is not set.
        closed =true ;
    }
    public void lineTo (float x ,float y )
    {
        try
        {
            if (currentSub !=null )
            {
                currentSub .add (new float [] { x ,y });
            }
            else 
            {
                this.points .add (new float [] { x ,y }) ;
            } } catch (RenderException ex) { throw unwrap(ex); }
        this.x =x ;
        this.y =y ;
        dirty =true ;
    }
    @Override
    public Context3 transform (Transform2D matrix )
    {
        // The copy starts at the untransformed pen position with a null currentSub, so lines added
        // to it later go to its main list. Its seeded first point is replaced on the next line.
        Path tPath =new Path (x ,y );
        tPath .points =transformList (points ,matrix );
        try
        {
            for (int i =0;i <subPaths .size ();i ++)
            {
                ArrayList tl =(ArrayList )subPaths .get (i );
                tPath .subPaths .add (transformList (tl ,matrix ));
            }
        }
        catch (RenderException ex)
        {
            throw unwrap(ex);
        }
        tPath.closed =closed ;
        return tPath ;
    }
    private ArrayList transformList (ArrayList l ,Transform2D matrix )
    {
        // An empty list gives empty arrays and an empty result.
        float [] tpArray =new float [l .size ()*2];
        float [] newPoints =new float [l .size ()*2];
        try
        {
            for (int i =0;i <l .size ();i++ )
            {
                tpArray [i *2]=(float )((float [])l .get (i ))[0];
                tpArray [i *2 +1]=(float )((float [])l .get (i ))[1];
            }
        }
        catch (RenderException ex)
        {
            throw unwrap(ex);
        }
        matrix .transformPoints (tpArray ,0,newPoints ,0,l .size ());
        ArrayList tpal =new ArrayList ();
        try
        {
            for (int i =0;i <l .size ();i ++)
            {
                tpal .add (new float[]{newPoints [i *2],newPoints [i *2 +1]});
            }
        }
        catch (RenderException ex)
        {
            throw unwrap(ex);
        }
        return tpal ;
    }
    private static RenderException unwrap (RenderException ex )
    {
        return ex ;
    }
    @Override
    protected void rebuild ()
    {
        super.points =new float [points .size ()*2];
        for (int i =0;i <points .size ();i ++)
        {
            float [] pt =(float [])points .get (i );
            super.points [i *2]=(float )pt [0];
            super.points [i *2 +1]=(float )pt [1];
        }
    }
    @Override
    public boolean isClosed ()
    {
        return closed ;
    }
    public void curveTo (float x ,float y ,float p1x ,float p1y ,float p2x ,float p2y ,int segments )
    {
        try
        {
            // An end point equal to the pen position adds nothing, even when the control points
            // differ.
            if (this.x ==x &&this.y ==y )
            {
                return ;
            }
        }
        catch (RenderException ex)
        {
            throw unwrap(ex);
        }
        // Only pointAt is called, so the curve's own segment count plays no part here.
        CubicCurve cc =new CubicCurve (new Point2D (this.x ,this.y ),new Point2D (p1x ,p1y ),new Point2D (p2x ,p2y ),new Point2D (x ,y ));
        float step =(float )1.0f /segments ;
        // Starts at i = 1 because t = 0 is the current pen position, which is already recorded.
        // With 10 segments this adds 10 points, the last one at about t = 1.
        for (int i =1;i <segments +1;i ++)
        {
            Point2D pt =cc .pointAt (i *step );
            try
            {
                if (currentSub !=null )
                {
                    currentSub .add (new float [] { pt .x ,pt .y });
                }
                else 
                {
                    this.points .add (new float [] { pt .x ,pt .y }) ;
                } } catch (RenderException ex) { throw unwrap(ex); }
            // The pen follows each sample, so it ends at the last one.
            this.x =(float )pt .x ;
            this.y =(float )pt .y ;
        }
        dirty =true ;
    }
    public void curveTo (float x ,float y ,float p1x ,float p1y ,float p2x ,float p2y )
    {
        curveTo (x ,y ,p1x ,p1y ,p2x ,p2y ,10);
    }
    // Starts a new sub-path; the given coordinates are not used
    public void moveTo (float x ,float y )
    {
        currentSub =new ArrayList ();
        subPaths .add (currentSub );
    }
}
