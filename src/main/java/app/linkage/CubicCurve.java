/*
 * Represents a cubic Bézier curve given by four control points and turns it into a polyline.
 * rebuild samples pointAt at evenly spaced parameters and stores the results in the inherited
 * points array. transform sends the control points through a Transform2D and builds a new curve
 * from them.
 */
package app.linkage;

public class CubicCurve extends Context3{
    private Point2D p3;
    private Point2D p2;
    private Point2D p1;
    private Point2D p0;
    private int segments;
    @Override
    public Context3 transform (Transform2D matrix )
    {


        float [] tpArray =new float [8];
        float [] newPoints =new float [8];
        tpArray [0]=(float )p0 .x ;
        tpArray [1]=(float )p0 .y ;
        tpArray [2]=(float )p1. x ;
        tpArray [3]=(float )p1 .y ;
        tpArray [4]=(float )p2 .x ;
        tpArray [5]=(float )p2 .y ;
        tpArray [6]=(float )p3 .x ;
        tpArray [7]=(float )p3 .y ;
        matrix .transformPoints (tpArray ,0,newPoints ,0,4);
        // The new curve gets the default of 20 segments, not this curve's segment count.
        return new CubicCurve (new Point2D (newPoints [0],newPoints [1]),new Point2D (newPoints [2],newPoints [3]),new Point2D (newPoints [4],newPoints [5]),new Point2D (newPoints [6],newPoints [7]));
    }
    @Override
    public boolean isClosed ()
    {
        return false ;
    }
    public CubicCurve (Point2D p0 ,Point2D p1 ,Point2D p2 ,Point2D p3 )
    {
        this (p0 ,p1 ,p2 ,p3 ,20);
    }
    public CubicCurve (Point2D p0 ,Point2D p1 ,Point2D p2 ,Point2D p3 ,int segments )
    {
        this .p0 =new Point2D (p0 );
        this .p1 =new Point2D (p1 );
        this .p2 =new Point2D (p2 );
        this .p3 =new Point2D (p3 );
        this .segments =segments ;
        dirty =true ;
    }
    @Override
    protected void rebuild ()
    {
        // With 20 segments the step is 0.05, which gives 21 samples from t = 0 to t = 1, stored as
        // 42 floats in x,y pairs.
        float step =(float )1.0f /segments ;
        points =new float [(segments +1)*2];
        for (int i =0;i <segments +1;i ++)
        {
            Point2D pt =pointAt (i *step );
            points [i *2]=(float )pt .x ;
            points [i *2+1]=(float )pt .y ;
        }
    }
    public Point2D pointAt (float t )
    {
        // The four Bernstein weights sum to one, so t = 0 gives p0 and t = 1 gives p3, and at t =
        // 0.5 the weights are 0.125, 0.375, 0.375 and 0.125.
        float u =1-t ;
       
        float b0 =u *u *u ;
        float b1 =3*u *u *t ;
        float b2 =3*u *t *t ;
        float b3 =t *t *t ;
        float x =p0 .x *b0 +p1 .x *b1 +p2 .x *b2 +p3 .x *b3 ;
        float y =p0 .y *b0 +p1 .y *b1 +p2 .y *b2 +p3 .y *b3 ;
        return new Point2D (x ,y );
    }
}
