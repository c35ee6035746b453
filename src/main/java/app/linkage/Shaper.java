/*
 * Supplies a shape point and a fill colour for a context at a given position.
 */
package app.linkage;

public interface Shaper {
   Point2D makeShape(Context3 context, float x, float y);
   
   Color2 makeFill(Context3 context, float x, float y);
}
