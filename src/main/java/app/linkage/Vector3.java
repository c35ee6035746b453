/*
 * Mutable three-component float vector with public fields and accessors.
 */
package app.linkage;

public class Vector3{
    public float y , x , z ;
    public void setX (float x )
    {
        this .x =x ;
    }
    public void setY (float y )
    {
        this .y =y ;
    }
    public float getY ()
    {
        return y ;
    }
    public float getX ()
    {
        return x ;
    }
    public void setZ (float z )
    {
        this .z =z ;
    }
    /**
     * Takes y before x, so new Vector3(1, 2, 3) sets y to 1 and x to 2.
     */
    public Vector3 (float y ,float x ,float z )
    {
        this .y =y ;
        this .x =x ;
        this .z =z ;
    }
    public float getZ ()
    {
        return z ;
    }
}
