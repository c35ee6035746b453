/*
 * Declares a stepping source driven by x and y scales: advancing by a distance within limits,
 * advancing to or finding an index, reporting state, range and speed, and resetting.
 */
package app.linkage;

public interface ShapeSource {
   int advance(float xScale, float yScale, boolean bool, float toAdvance, float maxDistanceX, float maxDistanceY);

   int advanceTo(float xScale, float yScale, boolean bool);

   int findIndex(float xScale, float yScale, boolean bool);

   int getState();

   boolean isDone();

   boolean isInRange(float aFloat);

   void reset();

   float getSpeed();
}
