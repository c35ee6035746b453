/*
 * Provides a draggable, JSON-saveable panel node. While the left button is held, it moves itself
 * and its nested components by the pointer's movement, keeps its coordinates on whole numbers,
 * clamps to bounds derived from the screen size and scale, and places a title label beside itself.
 * Mouse events arm a drag, and each update() call then moves the node by the pointer delta. The
 * JSON keys and the label text come from helper methods that each link a call site once, cache it
 * in a shared atomic cell array, and then call it with an int and a long. On its first call, that
 * call site resolves a field or method from a token and rebinds itself to it.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds position, enabled, visible, selected and drag state per instance, while the
 * member-resolution tables and link cells are static and shared by every instance.
 */
public abstract class DragNode extends ScrollPanel implements JsonConvertible {
   /**
    * Gates dragging: onMouseEvent only arms a drag and updateDrag only moves the node while this
    * is true.
    */
   protected boolean active = true;
   /**
    * Read by render(), which draws nothing while it is false; setVisible marks the controller
    * dirty only when the value changes.
    */
   private boolean visible;
   /**
    * Shared static array; the static block guarantees it is non-null after class initialisation.
    */
   private static int[] bootKeys;
   private boolean pinned;
   /**
    * Set when a left press lands inside the scroll bar, and cleared when updateDrag sees the
    * button released or when applyEnabled runs.
    */
   protected boolean dragging2;
   /**
    * Title label whose text is reset to getTitle() on each enabled update and placed relative to
    * the clamped position.
    */
   private ShapeNode tooltip;
   /**
    * The enabled value that fromJson applies when the node is not persistable, ignoring whatever
    * the JSON holds.
    */
   private boolean restoreFlag;
   /**
    * When false, fromJson skips the stored enabled value and uses restoreFlag instead.
    */
   private boolean persistable = true;
   /**
    * Child widgets; bringToFront reorders them, and updateChildren inspects them before delegating
    * to the superclass.
    */
   private ArrayList<ProxyWidget> children;
   /**
    * The pointer sample from the previous drag step; each step moves the node by the difference
    * from it and then replaces it.
    */
   protected IntPair lastPoint2;
   /**
    * Five slots, each holding either an encoded string or the Class, Method or Field it resolved
    * to; once resolved, a slot is never decoded again.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Decoded text for each slot; a non-null entry tells decodeEntry the slot is already done.
    */
   private static final String[] nameTable = new String[5];
   /**
    * When true, both update() and applyEnabled() recentre the node through centerOnScreenInt.
    */
   private boolean selected;

   static {
      // Fills the tables before any static helper can try to resolve a member through them.
      initTables();
      // The static field still holds its default null here, so this branch always installs a
      // one-element array.
      if (bootKeys() == null) {
         setBootKeys(new int[1]);
      }
   }

   public ArrayList<ProxyWidget> getChildren() {
      return this.children;
   }

   public DragNode() {
      // The label text comes from the call-site helper stringSite5. The label starts at height 10,
      // and update() later sets it to 12.
      this.tooltip = new ShapeNode(stringSite5(160, 346841476564591L), Palette.accent, Palette.accent.brighter()).setOutline(Palette.border, Palette.accent);
      this.children = new ArrayList<ProxyWidget>();
      this.tooltip.setListener(new PanelListener(this));
      this.tooltip.setFrameHeight((double)10.0F);
   }

   public boolean isDraggable() {
      return true;
   }

   public boolean isPersistable() {
      return this.persistable;
   }

   public void setPersistFlags(boolean persist, boolean restoreValue) {
      this.persistable = persist;
      this.restoreFlag = restoreValue;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public boolean isActive() {
      return this.active;
   }

   /**
    * Returns this so calls can be chained; the overridden setters floor both coordinates.
    */
   public DragNode withPosition(double x, double y) {
      this.setX(x);
      this.setY(y);
      return this;
   }

   /**
    * Moves an existing child to the end of the list; a widget not already present is ignored
    * rather than added.
    */
   public void bringToFront(ProxyWidget child) {
      if (this.children.contains(child)) {
         this.children.remove(child);
         this.children.add(child);
      }

   }

   public void setDragging(boolean dragging) {
      this.dragging2 = dragging;
   }

   /**
    * Flooring rounds toward negative infinity, so 12.7 becomes 12 and -0.5 becomes -1.
    */
   @Override
   public void setY(double y) {
      super.setY(Math.floor(y));
   }

   /**
    * Because of the flooring, a fractional drag delta is lost on each step: x 10 plus 0.6 gives
    * 10.6, which floors back to 10.
    */
   @Override
   public void setX(double x) {
      super.setX(Math.floor(x));
   }

   /**
    * Unlike moveTo, this shifts every root component by the same delta. Depending on its type,
    * each component then passes the delta on so that its own contents follow.
    */
   protected void moveBy(double deltaX, double deltaY) {
      this.setX(this.getX() + deltaX);
      this.setY(this.getY() + deltaY);

      for(Component2 child : this.getRoots()) {
         child.setX(child.getX() + deltaX);
         child.setY(child.getY() + deltaY);
         if (child instanceof DragNode) {
            ((DragNode)child).moveBy(deltaX, deltaY);
         }

         if (child instanceof ScrollPanel) {
            ((ScrollPanel)child).moveChildren(deltaX, deltaY);
         }

         if (child instanceof MovableBase) {
            ((MovableEntity)child).move(deltaX, deltaY);
         }
      }

   }

   /**
    * Called from update() on each frame. It polls the left button rather than waiting for a
    * release event, so a release is noticed on the next update while the node is enabled.
    */
   private void updateDrag() {
      if (this.dragging2 && this.active) {
         boolean dragging = SettingsFacade.isMouseDown(MouseButton.LEFT_CLICK.ordinal());
         if (!dragging) {
            // Ending the drag restores auto-scroll, repaints and marks the controller dirty, so
            // the new position is picked up.
            this.dragging2 = false;
            this.setAutoScroll(true);
            this.repaint();
            AppController.current.markDirty();
         } else {
            IntPair currentPoint = GLColor.getScreenSize();
            // The delta is measured from lastPoint2, which must already have been sampled before
            // dragging2 became true. For example, a last point of (100,50) and a current point of
            // (104,47) gives moveBy(4,-3).
            double deltaX = currentPoint.first - this.lastPoint2.first;
            double deltaY = currentPoint.second - this.lastPoint2.second;
            this.lastPoint2 = currentPoint;
            this.moveBy(deltaX, deltaY);
         }
      }

   }

   public void setSelected(boolean selected2) {
      this.selected = selected2;
   }

   public void onReset() {
   }

   public abstract String getTitle();

   /**
    * Writes five properties: the title, x, y, enabled and visible. Each key name comes from its
    * own call-site helper.
    */
   @Override
   public JsonObject toJson() {
      JsonObject object = new JsonObject();
      object.addProperty(stringSite0(161, 346841476564591L), this.getTitle());
      object.addProperty(stringSite1(162, 346841476564591L), this.getX());
      object.addProperty(stringSite2(163, 346841476564591L), this.getY());
      object.addProperty(stringSite3(164, 346841476564591L), this.isEnabled());
      object.addProperty(stringSite4(165, 346841476564591L), this.isVisible());
      return object;
   }

   public void addToScene() {
      ModuleManager2.setPendingModule(this);
   }

   /**
    * Targets a quarter of the screen size divided by the scale, minus half the frame, truncated to
    * int. For example, width 1920, scale 2 and frame width 100 give 1920/4/2 - 50 = 190.
    */
   public void centerOnScreenInt() {
      int nx = (int)(Settings.getScreenWidth() / 4.0 / AppController.current.getDisplay().getScaleFactor() - this.getFrameWidth() / 2.0);
      int ny = (int)(Settings.getScreenHeight() / 4.0 / AppController.current.getDisplay().getScaleFactor() - this.getFrameHeight() / 2.0);
      // The node moves and is flagged as repositioned only when it is not already at the target,
      // so repeated calls from update() are cheap once it is centred.
      if (this.getX() != (double)nx || this.getY() != (double)ny) {
         this.moveTo((double)nx, (double)ny);
         this.setRepositioned(true);
      }

   }

   /**
    * Removes every child widget from ModuleManager2. It iterates over a copy so the loop stays
    * valid even if the removal changes this.children.
    */
   public void centerOnScreen() {
      ArrayList<ProxyWidget> childrenCopy = new ArrayList<ProxyWidget>(this.children);

      for(ProxyWidget p : childrenCopy) {
         ModuleManager2.removeComponent(p);
      }

   }

   /**
    * Moves only this node, not its child components, and repaints; use moveBy to carry children
    * along.
    */
   public void moveTo(double x, double y) {
      this.setX(x);
      this.setY(y);
      this.repaint();
   }

   @Override
   public void render() {
      // Subclasses can override isValid to suppress drawing without changing the visible flag.
      if (this.isVisible() && this.isValid()) {
         super.render();
      }

   }

   /** Whether the node has what it needs to be drawn. */
   public boolean isValid() {
      return true;
   }

   /**
    * The comparisons are strict, so sitting exactly on MIN_X or MAX_X counts as inside.
    */
   public boolean isOutOfHorizontalBounds() {
      double MAX_X = this.maxX();
      double MIN_X = this.minX();
      return this.getX() < MIN_X || this.getX() > MAX_X;
   }

   public boolean isInCurrentView() {
      return ModuleManager2.instance.getCurrentView().getElements().contains(this);
   }

   /**
    * A drag starts only when a scroll bar exists, the node is enabled and active, and a left click
    * lands inside the scroll bar's area.
    */
   @Override
   public void onMouseEvent(CallSiteLinker event) {
      if (this.getScrollBar() != null && this.isEnabled()) {
         if (this.active && event.getHandler().equals(MouseButton.LEFT_CLICK)) {
            if (this.getScrollBar().isInside(event.getSlot(), event.getIndex())) {
               // Sampling the pointer before arming the drag makes the first updateDrag delta
               // relative to the press point rather than to a stale position.
               this.lastPoint2 = GLColor.getScreenSize();
               this.dragging2 = true;
               this.setGrabbed(true);
            }
         }
      }
   }

   public TooltipLayout<?> getHandleGroup() {
      return null;
   }

   public ShapeNode getTooltip() {
      return this.tooltip;
   }

   /**
    * Needs a non-null scroll bar, because minY and maxY read its frame height.
    */
   public boolean isOutOfVerticalBounds() {
      double MAX_Y = this.maxY();
      double MIN_Y = this.minY();
      return this.getY() < MIN_Y || this.getY() > MAX_Y;
   }

   /**
    * Lets up to three quarters of the frame slide off the left edge; for example, a frame width of
    * 80 gives -60.
    */
   public double minX() {
      return -(this.getFrameWidth() * 0.75);
   }

   /**
    * Half the scaled screen width minus a quarter of the frame. For example, width 1920, scale 2
    * and frame width 80 give 480 - 20 = 460.
    */
   public double maxX() {
      return Settings.getScreenWidth() / AppController.current.getDisplay().getScaleFactor() / 2.0 - this.getFrameWidth() * 0.25;
   }

   /**
    * Based on the scroll bar's height, not the frame's; a bar height of 20 gives -15.
    */
   public double minY() {
      return -(this.getScrollBar().getFrameHeight() * 0.75);
   }

   /**
    * Half the scaled screen height minus half the bar height. For example, height 1080, scale 2
    * and bar height 20 give 270 - 10 = 260.
    */
   public double maxY() {
      return Settings.getScreenHeight() / AppController.current.getDisplay().getScaleFactor() / 2.0 - this.getScrollBar().getFrameHeight() * 0.5;
   }

   public static void setBootKeys(int[] K) {
      bootKeys = K;
   }

   public boolean isVisible() {
      return this.visible;
   }

   public void setVisible(boolean visible) {
      // The dirty mark fires only on a real change, but the assignment always happens.
      if (this.visible != visible) {
         AppController.current.markDirty();
      }

      this.visible = visible;
   }

   /**
    * Does nothing while disabled, including drag handling. The order matters: recentre if
    * selected, apply the pending drag, run the superclass update, and only then place the label
    * from the new position.
    */
   @Override
   public void update() {
      if (this.isEnabled()) {
         if (this.isSelected()) {
            this.centerOnScreenInt();
         }

         this.updateDrag();
         super.update();
         // The label placement below calls clampY, which needs the scroll bar, so the method stops
         // here when there is none.
         if (this.getScrollBar() == null) {
            return;
         }

         if (this.tooltip.isEnabled()) {
            this.tooltip.setText(this.getTitle());
            // Pads the width left after setText by 16.
            this.tooltip.setFrameWidth(this.tooltip.getFrameWidth() + (double)10.0F + (double)6.0F);
            this.tooltip.setFrameHeight((double)12.0F);
            // Shifts the label left by a quarter of its width from the clamped x; for example,
            // clampX 100 and width 64 put it at 84.
            this.tooltip.setX(this.clampX() - this.tooltip.getFrameWidth() / (double)4.0F);
            this.tooltip.setY(this.clampY());
         }
      }

   }

   public boolean isSelected() {
      return this.selected;
   }

   /**
    * setEnabled passes fromServer true, while fromJson passes false, so loading saved state
    * neither marks the controller dirty nor auto-places the node.
    */
   public void applyEnabled(boolean enabled, boolean fromServer) {
      if (this.isEnabled() != enabled && fromServer) {
         AppController.current.markDirty();
      }

      if (enabled && fromServer) {
         ModuleManager2.autoPlace(this);
      }

      super.setEnabled(enabled);
      // Any drag in progress is cancelled whenever the enabled state is applied, even if the state
      // did not change.
      this.dragging2 = false;
      if (this.isSelected()) {
         this.centerOnScreenInt();
      }

   }

   /**
    * Every key is optional. A null result from JsonFields leaves that property unchanged, and
    * children are refreshed after each coordinate is applied.
    */
   @Override
   public void fromJson(JsonObject object) {
      Double x = JsonFields.getDouble(object, stringSite6(166, 346841476564591L));
      if (x != null) {
         this.setX(x);
         this.refreshChildren();
      }

      Double y = JsonFields.getDouble(object, stringSite7(167, 346841476564591L));
      if (y != null) {
         this.setY(y);
         this.refreshChildren();
      }

      Boolean visible = JsonFields.getBoolean(object, stringSite8(168, 346841476564591L));
      if (visible != null) {
         this.setVisible(visible);
      }

      if (this.persistable) {
         // The presence check uses helper 9's key, while the value applied is read again directly
         // from the object under helper 10's key. The node is registered with ModuleManager2 after
         // that value is applied.
         Boolean enabled = JsonFields.getBoolean(object, stringSite9(169, 346841476564591L));
         if (enabled != null) {
            this.applyEnabled(object.get(stringSite10(170, 346841476564591L)).getAsBoolean(), false);
            ModuleManager2.registerModule(this);
         }
      } else {
         // When the node is not persistable, the stored enabled value is never read, and
         // restoreFlag is applied on every load.
         this.applyEnabled(this.restoreFlag, false);
      }

   }

   @Override
   public void setEnabled(boolean enabled) {
      this.applyEnabled(enabled, true);
   }

   @Override
   public void updateContent() {
   }

   /**
    * Height and width come from the child manager's content size, not from the frame.
    */
   @Override
   public double getHeight() {
      return this.getChildManager().getContentHeight();
   }

   @Override
   public double getWidth2() {
      return this.getChildManager().getContentWidth();
   }

   /**
    * The superclass update is skipped for this pass while any child is focused or is a ShadowBox
    * or ShadowBox2. An empty list goes straight to the superclass.
    */
   @Override
   public void updateChildren() {
      if (!this.getChildren().isEmpty()) {
         for(ProxyWidget p : this.getChildren()) {
            if (p.isFocused() || p instanceof ShadowBox || p instanceof ShadowBox2) {
               return;
            }
         }
      }

      super.updateChildren();
   }

   /**
    * Does nothing without a scroll bar. Otherwise it snaps only when out of range; for example, x
    * -70 with frame width 80 becomes -60.
    */
   public void clampHorizontal() {
      if (this.getScrollBar() != null) {
         if (this.isOutOfHorizontalBounds()) {
            this.setX(this.clampX());
         }

      }
   }

   public void clampVertical() {
      if (this.getScrollBar() != null) {
         if (this.isOutOfVerticalBounds()) {
            this.setY(this.clampY());
         }

      }
   }

   /**
    * Returns x limited to [minX, maxX]: below the minimum gives the minimum, above the maximum
    * gives the maximum, and anything else is unchanged.
    */
   public double clampX() {
      double MAX_X = this.maxX();
      double MIN_X = this.minX();
      if (this.getX() < MIN_X) {
         return MIN_X;
      } else {
         return this.getX() > MAX_X ? MAX_X : this.getX();
      }
   }

   /**
    * Same limiting as clampX on the vertical axis, using the scroll bar based bounds.
    */
   public double clampY() {
      double MIN_Y = this.minY();
      double MAX_Y = this.maxY();
      if (this.getY() < MIN_Y) {
         return MIN_Y;
      } else {
         return this.getY() > MAX_Y ? MAX_Y : this.getY();
      }
   }

   public boolean isSelectable() {
      // Always false for the three listed types. Otherwise it is true only when a scroll bar
      // exists and the node lies outside the bounds on either axis.
      return this instanceof ObservableBinding || this instanceof ReflectiveLinker6 || this instanceof ModuleBinder ? false : this.getScrollBar() != null && (this.isOutOfHorizontalBounds() || this.isOutOfVerticalBounds());
   }

   /**
    * The generic cast lets a checked Throwable escape without a throws clause. The
    * RuntimeException return type lets callers write "throw rethrow(t)" so the compiler sees the
    * branch end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * One cell records either a linked value or the LinkageError raised while linking it. Thirteen
    * cells serve the thirteen lazily linked helpers, one index each.
    */
   private static final class CallSiteLinkage {
       /**
        * Cells 0, 2 to 5 and 7 to 12 hold call sites for the string helpers; cell 1 holds the
        * bootstrap handle, and cell 6 holds the handle that the bootstrap's call sites first
        * target.
        */
       static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(13);
       final Object value;
       final LinkageError error;
       CallSiteLinkage(Object value, LinkageError error) {
           this.value = value;
           this.error = error;
       }
       static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
           // compareAndSet from null means the first thread to finish linking wins. The method
           // returns whatever the cell holds, which may be another thread's result rather than the
           // one just built.
           cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
           return cells.get(cell);
       }
       Object get() {
           // A stored error is thrown again on every call, so a link that failed once fails the
           // same way each time without being retried.
           if (this.error != null) {
               throw this.error;
           }
           return this.value;
       }
       /**
        * Calls the bootstrap with the lookup, name and type. The result must be a CallSite whose
        * target type equals args[2] exactly. Errors pass through unchanged, and any other
        * throwable is wrapped in BootstrapMethodError.
        */
       static Object site(MethodHandle bootstrap, Object... args) {
           try {
               Object result = bootstrap.invokeWithArguments(args);
               if (!(result instanceof CallSite)) {
                   throw new ClassCastException();
               }
               if (!((CallSite)result).getTarget().type().equals(args[2])) {
                   throw new WrongMethodTypeException();
               }
               return result;
           } catch (Error e) {
               throw e;
           } catch (Throwable t) {
               throw new BootstrapMethodError(t);
           }
       }
       /**
        * Requires a bootstrap that takes at least two parameters with a Lookup first. Its result
        * is passed through an identity handle for the class in args[2], so a value of the wrong
        * type fails at that point.
        */
       static Object constant(MethodHandle bootstrap, Object... args) {
           try {
               if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                   throw new BootstrapMethodError();
               }
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
           } catch (Error e) {
               throw e;
           } catch (Throwable t) {
               throw new BootstrapMethodError(t);
           }
       }
       /**
        * Turns a reflective exception into the matching LinkageError; for example,
        * NoSuchFieldException becomes NoSuchFieldError. A LinkageError cause is returned as is,
        * and any other type falls back to IncompatibleClassChangeError.
        */
       static LinkageError failure(ReflectiveOperationException e) {
           if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
           LinkageError error = new IncompatibleClassChangeError(e.getMessage());
           if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
           if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
           if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
           error.initCause(e.getCause() == null ? e : e.getCause());
           return error;
       }
       /**
        * Same unchecked rethrow as rethrow(), kept inside the holder class.
        */
       static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
           throw (T) t;
       }
   }
   /**
    * Links on first use and caches the result in cell 0. A LinkageError during linking is cached
    * too, so it is raised on this and every later call.
    */
   private static String stringSite0(int callSiteId, long keyToken) {
       CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
       if (cached == null) {
           try {
               // site() rejects a call site whose target type differs from the (int,long)String
               // type passed here.
               cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapSiteRef(), MethodHandles.lookup(), "", stringSiteType()), null);
           } catch (LinkageError e) {
               cached = CallSiteLinkage.keep(0, null, e);
           }
       }
       Object target;
       try {
           target = cached.get();
           // invokeExact needs the static types to match exactly: an int, a long and a String
           // result. Changing the argument or cast types would raise WrongMethodTypeException.
           return (String)((CallSite)target).getTarget().invokeExact(callSiteId, keyToken);
       } catch (Throwable t) {
           // Anything thrown, including a cached linkage error, propagates unchanged.
           throw CallSiteLinkage.pass(t);
       }
   }
   /**
    * Finds a static method of DragNode with the type from bootstrapSiteType and caches the handle
    * in cell 1. Reflective failures are converted by failure() and cached, so later calls rethrow
    * the same error.
    */
   private static MethodHandle bootstrapSiteRef() {
       CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
       if (cached == null) {
           try {
               java.lang.invoke.MethodHandles.Lookup l = MethodHandles.lookup();
               cached = CallSiteLinkage.keep(1, l.findStatic(DragNode.class, "", bootstrapSiteType()), null);
           } catch (ReflectiveOperationException e) {
               cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
           } catch (LinkageError e) {
               cached = CallSiteLinkage.keep(1, null, e);
           }
       }
       return (MethodHandle)cached.get();
   }

   /**
    * The shape of a call-site bootstrap: a lookup, a name and a type in, and a CallSite out.
    */
   private static MethodType bootstrapSiteType() {
      Class<?>[] args = (Class[]) (new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
      return MethodType.methodType(CallSite.class, args);
   }

   /**
    * Every string helper uses this exact (int,long)String type for its call site.
    */
   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }
   /**
    * Same link-then-invoke pattern as stringSite0, using cell 2.
    */
   private static String stringSite1(int callSiteId, long keyToken) {
       CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
       if (cached == null) {
           try {
               cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapSiteRef(), MethodHandles.lookup(), "", stringSiteType()), null);
           } catch (LinkageError e) {
               cached = CallSiteLinkage.keep(2, null, e);
           }
       }
       Object target;
       try {
           target = cached.get();
           return (String)((CallSite)target).getTarget().invokeExact(callSiteId, keyToken);
       } catch (Throwable t) {
           throw CallSiteLinkage.pass(t);
       }
   }
   /**
    * Same pattern as stringSite0, using cell 3.
    */
   private static String stringSite2(int callSiteId, long keyToken) {
       CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
       if (cached == null) {
           try {
               cached = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapSiteRef(), MethodHandles.lookup(), "", stringSiteType()), null);
           } catch (LinkageError e) {
               cached = CallSiteLinkage.keep(3, null, e);
           }
       }
       Object target;
       try {
           target = cached.get();
           return (String)((CallSite)target).getTarget().invokeExact(callSiteId, keyToken);
       } catch (Throwable t) {
           throw CallSiteLinkage.pass(t);
       }
   }

   /**
    * Same pattern as stringSite0, using cell 4.
    */
   private static String stringSite3(int callSiteId, long keyToken) {
       CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
       if (cached == null) {
           try {
               cached = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapSiteRef(), MethodHandles.lookup(), "", stringSiteType()), null);
           } catch (LinkageError e) {
               cached = CallSiteLinkage.keep(4, null, e);
           }
       }
       Object target;
       try {
           target = cached.get();
           return (String)((CallSite)target).getTarget().invokeExact(callSiteId, keyToken);
       } catch (Throwable t) {
           throw CallSiteLinkage.pass(t);
       }
   }

   /**
    * Same pattern as stringSite0, using cell 5.
    */
   private static String stringSite4(int callSiteId, long keyToken) {
       CallSiteLinkage cached = CallSiteLinkage.cells.get(5);
       if (cached == null) {
           try {
               cached = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapSiteRef(), MethodHandles.lookup(), "", stringSiteType()), null);
           } catch (LinkageError e) {
               cached = CallSiteLinkage.keep(5, null, e);
           }
       }
       Object target;
       try {
           target = cached.get();
           return (String)((CallSite)target).getTarget().invokeExact(callSiteId, keyToken);
       } catch (Throwable t) {
           throw CallSiteLinkage.pass(t);
       }
   }
   /**
    * Cached in cell 6; a failure is stored as a LinkageError, just as in bootstrapSiteRef.
    */
   private static MethodHandle bootstrapHandleRef() {
       CallSiteLinkage cached = CallSiteLinkage.cells.get(6);
       if (cached == null) {
           try {
               java.lang.invoke.MethodHandles.Lookup l = MethodHandles.lookup();
               cached = CallSiteLinkage.keep(6, l.findStatic(DragNode.class, "", bootstrapHandleType()), null);
           } catch (ReflectiveOperationException e) {
               cached = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(e));
           } catch (LinkageError e) {
               cached = CallSiteLinkage.keep(6, null, e);
           }
       }
       return (MethodHandle)cached.get();
   }

   /**
    * Matches invokeTarget's parameters: a lookup, the call site, a key, the call type and the
    * collected arguments.
    */
   private static MethodType bootstrapHandleType() {
      Class<?>[] args = (Class[]) (new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
      return MethodType.methodType(Object.class, args);
   }
   /**
    * Same pattern as stringSite0, using cell 7; the constructor calls it for the label text.
    */
   private static String stringSite5(int callSiteId, long keyToken) {
       CallSiteLinkage cached = CallSiteLinkage.cells.get(7);
       if (cached == null) {
           try {
               cached = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapSiteRef(), MethodHandles.lookup(), "", stringSiteType()), null);
           } catch (LinkageError e) {
               cached = CallSiteLinkage.keep(7, null, e);
           }
       }
       Object target;
       try {
           target = cached.get();
           return (String)((CallSite)target).getTarget().invokeExact(callSiteId, keyToken);
       } catch (Throwable t) {
           throw CallSiteLinkage.pass(t);
       }
   }

   /**
    * Same pattern as stringSite0, using cell 8; fromJson uses it for the x key.
    */
   private static String stringSite6(int callSiteId, long keyToken) {
       CallSiteLinkage cached = CallSiteLinkage.cells.get(8);
       if (cached == null) {
           try {
               cached = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapSiteRef(), MethodHandles.lookup(), "", stringSiteType()), null);
           } catch (LinkageError e) {
               cached = CallSiteLinkage.keep(8, null, e);
           }
       }
       Object target;
       try {
           target = cached.get();
           return (String)((CallSite)target).getTarget().invokeExact(callSiteId, keyToken);
       } catch (Throwable t) {
           throw CallSiteLinkage.pass(t);
       }
   }
   /**
    * Same pattern as stringSite0, using cell 9.
    */
   private static String stringSite7(int callSiteId, long keyToken) {
       CallSiteLinkage cached = CallSiteLinkage.cells.get(9);
       if (cached == null) {
           try {
               cached = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapSiteRef(), MethodHandles.lookup(), "", stringSiteType()), null);
           } catch (LinkageError e) {
               cached = CallSiteLinkage.keep(9, null, e);
           }
       }
       Object target;
       try {
           target = cached.get();
           return (String)((CallSite)target).getTarget().invokeExact(callSiteId, keyToken);
       } catch (Throwable t) {
           throw CallSiteLinkage.pass(t);
       }
   }
   /**
    * Same pattern as stringSite0, using cell 10.
    */
   private static String stringSite8(int callSiteId, long keyToken) {
       CallSiteLinkage cached = CallSiteLinkage.cells.get(10);
       if (cached == null) {
           try {
               cached = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapSiteRef(), MethodHandles.lookup(), "", stringSiteType()), null);
           } catch (LinkageError e) {
               cached = CallSiteLinkage.keep(10, null, e);
           }
       }
       Object target;
       try {
           target = cached.get();
           return (String)((CallSite)target).getTarget().invokeExact(callSiteId, keyToken);
       } catch (Throwable t) {
           throw CallSiteLinkage.pass(t);
       }
   }

   /**
    * Same pattern as stringSite0, using cell 11.
    */
   private static String stringSite9(int callSiteId, long keyToken) {
       CallSiteLinkage cached = CallSiteLinkage.cells.get(11);
       if (cached == null) {
           try {
               cached = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapSiteRef(), MethodHandles.lookup(), "", stringSiteType()), null);
           } catch (LinkageError e) {
               cached = CallSiteLinkage.keep(11, null, e);
           }
       }
       Object target;
       try {
           target = cached.get();
           return (String)((CallSite)target).getTarget().invokeExact(callSiteId, keyToken);
       } catch (Throwable t) {
           throw CallSiteLinkage.pass(t);
       }
   }
   /**
    * Same pattern as stringSite0, using cell 12.
    */
   private static String stringSite10(int callSiteId, long keyToken) {
       CallSiteLinkage cached = CallSiteLinkage.cells.get(12);
       if (cached == null) {
           try {
               cached = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapSiteRef(), MethodHandles.lookup(), "", stringSiteType()), null);
           } catch (LinkageError e) {
               cached = CallSiteLinkage.keep(12, null, e);
           }
       }
       Object target;
       try {
           target = cached.get();
           return (String)((CallSite)target).getTarget().invokeExact(callSiteId, keyToken);
       } catch (Throwable t) {
           throw CallSiteLinkage.pass(t);
       }
   }

   // Bootstrap method: creates a mutable call site whose first invocation resolves and installs the real target
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String key, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         // The handle from bootstrapHandleRef gets its first four parameters bound to lookup,
         // site, key and type, and gathers the call's own arguments into an Object[]. For a type
         // of (int,long)String, a call (160, t) becomes invokeTarget(lookup, site, key, type,
         // [160, t]).
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandleRef()
                 .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, key, type), type));
         return site;
      } catch (Exception ex) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(key).append(" : ")
                 .append(type.toString()).toString(), ex);
      }
   }

   // Resolves the target from the trailing long argument, relinks the call site and performs this first call
   private static Object invokeTarget(MethodHandles.Lookup lookup, MutableCallSite callSite, String key, MethodType type, Object[] args) {
      // The last argument must be a boxed Long, which serves as the member token.
      try {
         MethodHandle handle = resolveHandle(lookup, callSite, key, type, ((Long) args[args.length - 1]).longValue());
         // Installing the resolved handle means later calls skip resolution entirely; only the
         // first call pays for the reflection.
         callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The current call still has to be answered, so its collected arguments are spread back
         // into the resolved handle.
         return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Checks the class's own declared fields, then searches its interfaces recursively and depth
    * first, returning the first match or null.
    */
   private static Field findField(Class<?> start, String name, Class<?> type) {
      Field f = matchField(start, name, type);
      if (f != null) {
         return f;
      } else {
         Class<?>[] ifaces = start.getInterfaces();
         if (ifaces != null) {
            for(int i = 0; i < ifaces.length; ++i) {
               f = findField(ifaces[i], name, type);
               if (f != null) {
                  return f;
               }
            }
         }

         return null;
      }
   }

   /**
    * Requires the exact name and the identical type, so a field of a subtype or supertype does not
    * match.
    */
   private static Field matchField(Class<?> c, String name, Class<?> type) {
      for(Field f : c.getDeclaredFields()) {
         if (f.getName().equals(name) && f.getType() == type) {
            return f;
         }
      }

      return null;
   }

   // The first key character selects the member kind: instance/static field getter or setter, or a virtual, static or special method
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String key, MethodType type, long token) {
      char kind = key.charAt(0);
      Field fld = null;
      Method mtd = null;
      MethodHandle mh = null;

      try {
         // Any key character other than the four field kinds selects a method. Among methods, 194
         // means virtual, 164 means static, and anything else means a special invocation with the
         // owner as the caller class.
         if (kind != 'q' && kind != 248 && kind != 170 && kind != 'p') {
            mtd = resolveMethod(token);
            Class<?> owner = mtd.getDeclaringClass();
            String name = mtd.getName();
            MethodType sig = MethodType.methodType(mtd.getReturnType(), mtd.getParameterTypes());
            if (kind == 194) {
               mh = lookup.findVirtual(owner, name, sig);
            } else if (kind == 164) {
               mh = lookup.findStatic(owner, name, sig);
            } else {
               mh = lookup.findSpecial(owner, name, sig, owner);
            }
         } else {
            fld = resolveField(token);
            Class<?> owner = fld.getDeclaringClass();
            String name = fld.getName();
            Class<?> fieldType = fld.getType();
            if (kind == 'q') {
               mh = lookup.findGetter(owner, name, fieldType);
            } else if (kind == 248) {
               mh = lookup.findSetter(owner, name, fieldType);
            } else if (kind == 170) {
               mh = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               mh = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         // Appends an ignored long parameter so the handle accepts the trailing token. For
         // example, a getter (Owner)T becomes (Owner,long)T.
         mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, Long.TYPE);
         return mh;
      } catch (Exception ex) {
         StringBuilder msg = new StringBuilder();
         // The message names the exception class, whichever member had been resolved (or " null
         // "), and the exception text; the original exception is not chained.
         msg.append(ex.getClass().getName()).append(" : ").append(fld != null ? fld.toString() : (mtd != null ? mtd.toString() : " null ")).append(" : ").append(ex.toString());
         throw new RuntimeException(msg.toString());
      }
   }

   public static int[] bootKeys() {
      return bootKeys;
   }

   /**
    * Slot 1 starts already resolved, with its name also filled in, so decodeEntry returns at once
    * for it. The other four slots hold strings still to be decoded.
    */
   private static void initTables() {
      resolvedCache[0] = "";
      resolvedCache[1] = Integer.TYPE;
      nameTable[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   // Decodes the table entry selected by the token once and returns its index
   private static int decodeEntry(long token) {
      // The bits above 45 give the slot index, which must lie between 0 and 4, or the array access
      // throws.
      int index = (int)(token >>> 46);
      if (nameTable[index] != null) {
         return index;
      }

      Object entry = resolvedCache[index];
      // A slot that already holds a resolved Class, Method or Field needs no decoding.
      if (!(entry instanceof String)) {
         return index;
      }

      int shift;
      // Bits 42 to 47 choose one shift from the table; the selector 63 falls to the default of 0.
      switch ((int)(token >>> 42 & 63L)) {
         case 0:
            shift = 56;
            break;
         case 1:
            shift = 29;
            break;
         case 2:
            shift = 13;
            break;
         case 3:
            shift = 27;
            break;
         case 4:
            shift = 31;
            break;
         case 5:
            shift = 2;
            break;
         case 6:
            shift = 10;
            break;
         case 7:
            shift = 32;
            break;
         case 8:
            shift = 4;
            break;
         case 9:
            shift = 19;
            break;
         case 10:
            shift = 61;
            break;
         case 11:
            shift = 53;
            break;
         case 12:
            shift = 17;
            break;
         case 13:
            shift = 8;
            break;
         case 14:
            shift = 40;
            break;
         case 15:
            shift = 49;
            break;
         case 16:
            shift = 43;
            break;
         case 17:
            shift = 23;
            break;
         case 18:
            shift = 57;
            break;
         case 19:
            shift = 16;
            break;
         case 20:
            shift = 12;
            break;
         case 21:
            shift = 58;
            break;
         case 22:
            shift = 21;
            break;
         case 23:
            shift = 54;
            break;
         case 24:
            shift = 1;
            break;
         case 25:
            shift = 24;
            break;
         case 26:
            shift = 34;
            break;
         case 27:
            shift = 26;
            break;
         case 28:
            shift = 37;
            break;
         case 29:
            shift = 14;
            break;
         case 30:
            shift = 3;
            break;
         case 31:
            shift = 30;
            break;
         case 32:
            shift = 33;
            break;
         case 33:
            shift = 15;
            break;
         case 34:
            shift = 35;
            break;
         case 35:
            shift = 50;
            break;
         case 36:
            shift = 18;
            break;
         case 37:
            shift = 11;
            break;
         case 38:
            shift = 41;
            break;
         case 39:
            shift = 7;
            break;
         case 40:
            shift = 45;
            break;
         case 41:
            shift = 5;
            break;
         case 42:
            shift = 48;
            break;
         case 43:
            shift = 38;
            break;
         case 44:
            shift = 52;
            break;
         case 45:
            shift = 44;
            break;
         case 46:
            shift = 63;
            break;
         case 47:
            shift = 22;
            break;
         case 48:
            shift = 9;
            break;
         case 49:
            shift = 20;
            break;
         case 50:
            shift = 47;
            break;
         case 51:
            shift = 25;
            break;
         case 52:
            shift = 55;
            break;
         case 53:
            shift = 60;
            break;
         case 54:
            shift = 62;
            break;
         case 55:
            shift = 36;
            break;
         case 56:
            shift = 42;
            break;
         case 57:
            shift = 46;
            break;
         case 58:
            shift = 39;
            break;
         case 59:
            shift = 51;
            break;
         case 60:
            shift = 28;
            break;
         case 61:
            shift = 6;
            break;
         case 62:
            shift = 59;
            break;
         default:
            shift = 0;
            break;
      }

      // Six 7-bit fields taken from bits 41 down to 0 each have the shift subtracted, wrapping
      // modulo 128. For example, a field of 5 with shift 10 gives -5, which becomes 123.
      int[] keys = new int[6];
      for(int i = 0; i < 6; ++i) {
         int k = (int)(token >>> 7 * (5 - i) & 127L) - shift;
         if (k < 0) {
            k += 128;
         }

         keys[i] = k;
      }

      char[] chars = ((String)entry).toCharArray();
      // The keys are applied in a cycle by XOR. The first zero key stops the loop, leaving the
      // remaining characters unchanged.
      for(int i = 0; i < chars.length; ++i) {
         int k = keys[i % keys.length];
         if (k == 0) {
            break;
         }

         chars[i] ^= k;
      }

      // Only the decoded text is cached here; resolvedCache keeps the string until resolveClass,
      // resolveMethod or resolveField replaces it.
      nameTable[index] = new String(chars);
      return index;
   }

   /**
    * On first use, loads the class named by the decoded text and stores the Class in its slot;
    * later calls return the stored Class. A load failure becomes a RuntimeException carrying only
    * the message.
    */
   private static Class<?> resolveClass(long token) {
      int index = decodeEntry(token);
      Object entry = resolvedCache[index];
      Class<?> lc;

      try {
         if (entry instanceof String) {
            lc = Class.forName(nameTable[index]);
            resolvedCache[index] = lc;
            return lc;
         }
      } catch (Exception x) {
         throw new RuntimeException(x.toString());
      }

      lc = (Class<?>)entry;
      return lc;
   }

   // Entry layout: owner, method name, parameter types and finally the return type, separated by '\b'
   private static Method resolveMethod(long token) {
      int index = decodeEntry(token);
      Object entry = resolvedCache[index];
      if (entry instanceof String) {
         String str = nameTable[index];
         // The owner, each type and the return type are base-36 tokens that resolve to classes
         // through resolveClass.
         int nameStart = str.indexOf(8);
         Class<?> owner = resolveClass(Long.parseLong(str.substring(0, nameStart), 36));
         nameStart++;
         int nameEnd = str.indexOf(8, nameStart);
         String methodName = str.substring(nameStart, nameEnd);
         int typeCount = -1;
         int pos = nameEnd;

         // Counts the separators after the name, so the entry must end with a separator after the
         // return type. For example, owner, name, P and R followed by separators gives typeCount 2
         // and paramCount 1.
         do {
            typeCount++;
            pos++;
         } while((pos = str.indexOf(8, pos)) > -1);

         int paramCount = typeCount - 1;
         Class<?>[] paramTypes = new Class[paramCount];
         Class<?> returnType = null;
         int typeStart = nameEnd + 1;

         // Each parsed type overwrites returnType, so the last type becomes the return type while
         // the earlier ones fill paramTypes.
         for(int i = 0; i < typeCount; ++i) {
            int typeEnd = str.indexOf(8, typeStart);
            returnType = resolveClass(Long.parseLong(str.substring(typeStart, typeEnd), 36));
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         Class<?> startClass = owner;

         // First walks the superclass chain up to Object. When the chain ends without reaching
         // Object, as it does for an interface owner, the class from a fixed token is resolved and
         // the walk stops.
         while(true) {
            Method lm = matchMethod(startClass, methodName, returnType, paramCount, paramTypes);
            if (lm != null) {
               resolvedCache[index] = lm;
               return lm;
            }

            if (startClass.getName().equals("java.lang.Object")) {
               break;
            }

            if ((startClass = startClass.getSuperclass()) == null) {
               resolveClass(252469658665345L);
               break;
            }
         }

         startClass = owner;

         // Then searches the interfaces of each class in the same chain, replacing a null
         // superclass with the class from the fixed token.
         while(true) {
            Class<?>[] ifaceArray = startClass.getInterfaces();
            if (ifaceArray != null) {
               for(int i = 0; i < ifaceArray.length; ++i) {
                  Method candidate = findMethodInHierarchy(ifaceArray[i], methodName, returnType, paramCount, paramTypes);
                  if (candidate != null) {
                     resolvedCache[index] = candidate;
                     return candidate;
                  }
               }
            }

            if (startClass.getName().equals("java.lang.Object")) {
               break;
            }

            if ((startClass = startClass.getSuperclass()) == null) {
               startClass = resolveClass(252469658665345L);
            }
         }

         // When nothing matches, the RuntimeException message lists the owner, return type, name
         // and parameter types.
         StringBuffer sbx = new StringBuffer();
         sbx.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

         for(int i = 0; i < paramCount; ++i) {
            sbx.append(paramTypes[i].getName());
            if (i + 1 < paramCount) {
               sbx.append(", ");
            }
         }

         sbx.append(')');
         throw new RuntimeException(sbx.toString());
      }

      return (Method)entry;
   }

   // Entry layout: owner, field name and field type, separated by '\b'
   private static Field resolveField(long token) {
      int index = decodeEntry(token);
      Object entry = resolvedCache[index];
      if (entry instanceof String) {
         String str = nameTable[index];
         int nameStart = str.indexOf(8);
         Class<?> owner = resolveClass(Long.parseLong(str.substring(0, nameStart), 36));
         nameStart++;
         int nameEnd = str.indexOf(8, nameStart);
         String fieldName = str.substring(nameStart, nameEnd);
         nameEnd++;
         Class<?> type = resolveClass(Long.parseLong(str.substring(nameEnd), 36));
         Class<?> startClass = owner;

         // Each level checks its own fields, then its interfaces, then moves to the superclass.
         // The search fails only after Object itself has been checked, and it falls back to the
         // class from the fixed token when a superclass is null.
         while(true) {
            Field lf = matchField(startClass, fieldName, type);
            if (lf != null) {
               resolvedCache[index] = lf;
               return lf;
            }

            Class<?>[] ifaceArray = startClass.getInterfaces();
            if (ifaceArray != null) {
               for(int i = 0; i < ifaceArray.length; ++i) {
                  Field candidate = findField(ifaceArray[i], fieldName, type);
                  if (candidate != null) {
                     resolvedCache[index] = candidate;
                     return candidate;
                  }
               }
            }

            if (startClass.getName().equals("java.lang.Object")) {
               StringBuffer sbx = new StringBuffer();
               sbx.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
               throw new RuntimeException(sbx.toString());
            }

            startClass = startClass.getSuperclass();
            if (startClass == null) {
               startClass = resolveClass(252469658665345L);
            }
         }
      }

      return (Field)entry;
   }

   private static RenderException unwrap(RenderException x) {
      return x;
   }

   /**
    * Checks the given type's declared methods, then searches its interfaces recursively and depth
    * first.
    */
   private static Method findMethodInHierarchy(Class<?> owner, String name, Class<?> retType, int params, Class<?>[] paramTypes) {
      Method found = matchMethod(owner, name, retType, params, paramTypes);
      if (found != null) {
         return found;
      } else {
         Class<?>[] ifaces = owner.getInterfaces();
         if (ifaces != null) {
            for(int i = 0; i < ifaces.length; ++i) {
               Method q = findMethodInHierarchy(ifaces[i], name, retType, params, paramTypes);
               if (q != null) {
                  return q;
               }
            }
         }

         return null;
      }
   }

   /**
    * Matches the exact name, the identical return type and identical parameter types in order.
    * With zero parameters, the loop matches at once because i equals params.
    */
   private static Method matchMethod(Class<?> cl, String name, Class<?> retType, int params, Class<?>[] p) {
      for(Method m : cl.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getReturnType() == retType) {
            Class[] pl = m.getParameterTypes();
            if (pl.length == params) {
               int i = 0;

               while(true) {
                  if (i < params) {
                     if (pl[i] == p[i]) {
                        ++i;
                        continue;
                     }
                  }

                  // Reaching the full parameter count means every type matched; stopping earlier
                  // means a mismatch, so the next declared method is tried.
                  if (i == params) {
                     return m;
                  }
                  break;
               }
            }
         }
      }

      return null;
   }
}
