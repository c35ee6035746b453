/*
 * Holds a fixed 110 by 18 component tied to a DragNode holder and manages its child components. It
 * attaches children, shifts them by an offset, tests whether a point hits free space, and turns
 * some right-clicks into a step on the holder. The static slots array is shared by every instance
 * and is filled with four ints at class load if none is set.
 */
package app.linkage;

public abstract class MovableEntity extends Component2 implements MovableBase {
   private static int[] slots;
   private DragNode holder;

   // makes sure slots is initialized.
   static {
      if (getSlots() == null) {
         setSlots(new int[4]);
      }
   }

   // true when the point lies inside this entity but not inside any of its children
   public boolean isFree(int x, int y) {
      // A point inside any child's bounds is not free, even if that child lies outside this
      // entity's own bounds.
      for (Component2 component : getChildren()) {
         try {
            if (component.getBounds().contains(x, y)) {
               return false;
            }
         } catch (HookException exception) {
            throw rethrow(exception);
         }
      }
      return getBounds().contains(x, y);
   }

   public DragNode getHolder() {
      return holder;
   }

   @Override
   public double getWidth() {
      return 110;
   }

   public static void setSlots(final int[] slots) {
      MovableEntity.slots = slots;
   }

   @Override
   public double getHeight() {
      return 18;
   }

   public boolean isStatic() {
      return false;
   }

   public MovableEntity(final DragNode holder) {
      this.holder = holder;
   }

   public void move(double x, double y) {
      // Each child is shifted by the offset, not moved to it. ScrollPanel children also pass the
      // offset on to their own children. This entity's own position is left unchanged.
      for (Component2 component : getChildren()) {
         try {
            component.setX(component.getX() + x);
            component.setY(component.getY() + y);
            if (component instanceof ScrollPanel) {
               ((ScrollPanel) component).moveChildren(x, y);
            }
         } catch (HookException exception) {
            throw rethrow(exception);
         }
      }
   }

   public static int[] getSlots() {
      return slots;
   }

   /**
    * Returns the exception unchanged, so callers can write throw rethrow(exception).
    */
   private static HookException rethrow(HookException exception) {
      return exception;
   }

   public void attach(Component2... component2s) {
      super.addChildren(component2s);
      Component2[] children = component2s;

      // Parents are set after super.addChildren has run.
      for (Component2 component2 : children) {
         component2.setParent(this);
      }

   }

   @Override
   public void onMouseEvent(CallSiteLinker e) {
      try {
         // A right-click on a Steppable holder that is not a ModuleSearchPanel steps the holder
         // and skips the default handling. Every other event goes to super.onMouseEvent.
         if (e.getButton().equals(MouseButton.RIGHT_CLICK) && holder instanceof Steppable && !(holder instanceof ModuleSearchPanel)) {
            ((Steppable) holder).step();
            return;
         }
      } catch (HookException exception) {
         throw rethrow(exception);
      }
      super.onMouseEvent(e);
   }
}
