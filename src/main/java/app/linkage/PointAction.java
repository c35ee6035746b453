/*
 * Point listener that runs its stored task on every press, ignoring the point, the button and the
 * held view.
 */
package app.linkage;

import java.awt.Point;

class PointAction implements PointListener {
   final Task2 action;
   final TextCell view;

   PointAction(TextCell view, Task2 action) {
      this.view = view;
      this.action = action;
   }

   @Override
   public void onPointPressed(Point point, MouseButton type) {
      this.action.run();
   }
}
