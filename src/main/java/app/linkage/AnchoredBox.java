/*
 * Draws and reports a draggable node with a five-pixel margin on each side: bounds and border
 * start five pixels left of the node and span ten extra pixels, while setX, setWidth and
 * updateLayout shift stored values inward so the outer box matches what callers set.
 */
package app.linkage;

import app.Bounds;

public abstract class AnchoredBox extends DragNode{

   @Override
   public Bounds computeBounds() {
		try {
			return expanded ? new Bounds(getX() - 5, getY(), getWidth() + 10, getExpandedHeight())
					: new Bounds(getX() - 5, getY(), getWidth() + 10, getHeight());
		} catch (HookException e) {
			throw passThrough(e);
		}
   }

   @Override
   public void drawBorder(boolean useExpandedHeight) {
		try {
			RenderUtils.drawRectOutlineDefault(getX() - 5, getY(), getWidth() + 10,
					useExpandedHeight ? expandedHeight + 2 : getHeight() + 2, getColor());
		} catch (HookException e) {
			throw passThrough(e);
		}
   }

   // Returns the caught exception unchanged so it can be rethrown.
   private static HookException passThrough(HookException e) {
      return e;
   }

   @Override
   public void setWidth(double pixels) {
      // Removing the ten margin pixels keeps the outer width as requested: asking for 100 stores
      // 90, and computeBounds reports 90 + 10 = 100.
      super.setWidth(pixels - 10);
   }

   @Override
   public void updateLayout() {
      bounds = new Bounds(bounds.getX() + 5, bounds.getY(), bounds.getWidth(), bounds.getHeight());
      super.updateLayout();
   }

   @Override
   public void setX(double x) {
      super.setX(x + 5);
   }
}
