/*
 * A toolbar row that draws a title icon and a label and decides which of its six child text
 * controls to show, depending on whether the host panel has a selected module and on the shared
 * ModuleManager2.active flag. Control texts come from the stringSite methods. Each one lazily
 * builds a call site through LinkageCache, keeps it in its own cell, and invokes it with an int id
 * and a long key. The bootstrap helpers below them turn a key into a resolved method or field
 * handle and relink the call site to that handle. Decoded names and resolved Class, Field and
 * Method objects are memoised in the two static cache arrays, so each slot is decoded and resolved
 * at most once.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ToolbarPanel3 extends MovableEntity {
   /**
    * Per-slot resolution cache, indexed by the top bits of a key. A slot holds a String until it
    * is resolved, then the Class, Field or Method that replaced it.
    */
   private static final Object[] cacheValues = new Object[5];
   /**
    * Decoded descriptor text for each slot, filled in by decodeSlot. A non-null entry means the
    * slot has already been decoded.
    */
   private static final String[] cacheNames = new String[5];
   private GamePanel host;
   private TextLabel3 header;
   private TextLabel3 badge = new TextLabel3("", 0.75);
   private TextLabel3 tag = new TextLabel3("", 0.75);
   private TextLabel2 primary;
   private TextLabel2 detail;
   private TextLabel2 footer;
   /**
    * Position number shown in layout when the parent entity's index is above zero; it defaults to
    * 0 in the constructor.
    */
   private int index;
   private String title;
   private String label;

   static {
      // Runs once at class initialisation, so the cache arrays are seeded before any key is
      // decoded.
      initCache();
   }

   public ToolbarPanel3(GamePanel host, String title, String label) {
      super(host);
      this.index = 0;
      // Each control text is fetched through its own string site with a distinct id and the shared
      // key. The header, primary, detail and footer controls exist before their actions are wired
      // below.
      this.header = new TextLabel3(stringSite7(6132, 312934778234132L));
      this.primary = new TextLabel2(stringSite8(6133, 312934778234132L), 0.7);
      this.detail = new TextLabel2(stringSite9(6134, 312934778234132L));
      this.footer = new TextLabel2(stringSite10(6135, 312934778234132L), 0.3);
      this.host = host;
      this.title = title;
      this.label = label;
      this.primary.setAction(new ToggleStep(this));
      this.primary.setTooltip(stringSite11(6136, 312934778234132L));
      this.detail.setAction(new CleanupTask(this));
      this.header.setAction(new ToggleAction2(this));
      this.footer.setAction(new FooterHandler(this, host));
      // The order here is the order the children are attached in; tag and badge start with empty
      // text until setLeftItem or setRightItem fills them.
      this.attach(new Component2[]{this.header, this.detail, this.primary, this.footer, this.tag, this.badge});
   }

   public void setIndex(int index) {
      this.index = index;
   }

   public int getIndex() {
      return this.index;
   }

   /**
    * Static accessor that returns the given panel's host without going through an instance method.
    */
   static GamePanel getHost(ToolbarPanel3 panel) {
      return panel.host;
   }

   private GamePanel getParentEntry() {
      return this.host;
   }

   /**
    * Null clears the tag text. Otherwise it shows the first three letters of the upper-cased
    * module name followed by a fetched suffix, for example "EXAMPLE" becomes "EXA" plus the
    * suffix. The name needs at least three characters, because a shorter one makes substring throw
    * StringIndexOutOfBoundsException.
    */
   public void setLeftItem(Module module) {
      try {
         if (module == null) {
            this.tag.setText("");
            return;
         }
      } catch (RenderException e) {
         throw wrapError(e);
      }

      this.tag.setText(module.getName().toUpperCase().substring(0, 3) + stringSite0(6142, 312934778234132L));
      // The click handler is bound to this particular module, so calling this again with another
      // module installs a new handler.
      this.tag.setOnClick(new ScreenOpener(this, module));
   }

   /**
    * Mirror of setLeftItem for the badge, except that the fetched text comes before the
    * three-letter prefix. Null likewise clears the text and leaves any earlier click handler in
    * place.
    */
   public void setRightItem(Module module) {
      try {
         if (module == null) {
            this.badge.setText("");
            return;
         }
      } catch (RenderException e) {
         throw wrapError(e);
      }

      this.badge.setText(stringSite6(6143, 312934778234132L) + module.getName().toUpperCase().substring(0, 3));
      this.badge.setOnClick(new ItemSelectListener(this, module));
   }

   @Override
   public void layout() {
      // Repositions the children on every pass and draws the label and icon directly. Three states
      // are handled: a module is selected while inactive, ModuleManager2.active is set, or
      // neither. The label is centred vertically and nudged down by 1; for y=0, height=20 and a
      // string height of 8, labelY = 0 + 10 - 4 + 1 = 7.
      TextRenderer renderer = this.getFontSize(0.9);
      double labelHeight = renderer.getStringHeight(this.label);
      double labelY = this.getY() + this.getHeight() / 2.0 - labelHeight / 2.0 + 1.0;
      // The icon is the title's notification size scaled down by 3.5, so a width of 35 gives 10.
      // The label then starts at x + 6 + 10 + 4 = x + 20.
      float iconWidth = (float)Notifications.getWidth(this.title) / 3.5F;
      float iconHeight = (float)Notifications.getHeight(this.title) / 3.5F;
      double iconX = (double)((float)this.getX() + 6.0F);
      double iconY = this.getY() + this.getHeight() / 2.0 - (double)iconHeight / 2.0 + 1.0;

      try {
         renderer.drawString(this.label, iconX + (double)iconWidth + 4.0, labelY, Palette.PRIMARY);
         // Selection state: only detail, tag and badge are shown. The early return also skips the
         // footer placement at the bottom of the method.
         if (this.host.getSelected() != null && !ModuleManager2.active) {
            this.primary.setVisible(false);
            this.header.setVisible(false);
            this.detail.setColor(Palette.PRIMARY);
            this.detail.setVisible(true);
            this.detail.setX(this.getX() + 5.0);
            this.detail.setY(this.getY());
            this.detail.setHeight(this.getHeight());
            this.footer.setVisible(false);
            this.badge.setVisible(true);
            this.tag.setVisible(true);
            // Tag and badge are right-aligned from the right edge with a 5-unit gap between them.
            // For x=0, width=200, tag width 30 and badge width 25, the tag sits at 165 and the
            // badge at 200 - 10 - 30 - 25 = 135, so the badge ends at 160.
            this.tag.setX(this.getX() + this.getWidth() - 5.0 - this.tag.getWidth());
            this.tag.setY(this.getY());
            this.tag.setHeight(this.getHeight());
            this.badge.setX(this.getX() + this.getWidth() - 10.0 - this.tag.getWidth() - this.badge.getWidth());
            this.badge.setY(this.getY());
            this.badge.setHeight(this.getHeight());
            return;
         } else {
            this.badge.setVisible(false);
            this.tag.setVisible(false);
            this.footer.setVisible(true);
            Notifications.drawText(Palette.PRIMARY, (float)iconX, (float)iconY, this.title, iconWidth, iconHeight, false);
            this.detail.setVisible(false);
            // Active state: primary is hidden and the header is shown at 0.75 scale. Its x is x +
            // width - 26 minus half the text width measured with the 0.9 renderer, not the
            // header's own scale.
            if (ModuleManager2.active) {
               this.primary.setVisible(false);
               this.header.setScale(0.75);
               this.header.setVisible(true);
               this.header.setText(stringSite1(6137, 312934778234132L));
               this.header.setX(this.getX() + this.getWidth() - 10.0 - 16.0 - renderer.getStringWidth(this.header.getText()) / 2.0);
               this.header.setY(this.getY());
               this.header.setHeight(this.getHeight());
            } else {
               // The hover test compares the holder's area with the point returned by
               // GLColor.getScreenSize.
               boolean hovered = this.getHolder().getArea().contains(GLColor.getScreenSize());
               // The host's entity must be a ToolbarPanel3 for this cast to succeed. The index
               // number and the first primary text are used only when that entity's index is above
               // zero; otherwise the second text is used.
               if (((ToolbarPanel3)this.getParentEntry().getEntity()).getIndex() > 0) {
                  double indexWidth = renderer.getStringWidth(this.index + "");
                  if (hovered) {
                     // The index is drawn right-aligned, ending 24 units left of the right edge,
                     // and only while the row is hovered.
                     renderer.drawString(this.index + "", this.getX() + this.getWidth() - 5.0 - 16.0 - 3.0 - indexWidth, labelY, Palette.SECONDARY);
                  }

                  this.primary.setText(stringSite2(6138, 312934778234132L));
               } else {
                  this.primary.setText(stringSite3(6139, 312934778234132L));
               }

               // In this branch the primary control's visibility follows the hover state, so it
               // disappears as soon as the pointer leaves the row.
               this.primary.setVisible(hovered);
               this.header.setVisible(false);
               this.primary.setColor(ModuleManager2.active ? Palette.ACCENT : null);
               this.primary.setX(this.getX() + this.getWidth() - 10.0 - 16.0);
               this.primary.setY(this.getY() + 1.0);
               this.primary.setHeight(this.getHeight());
            }
         }

         // The footer is placed 15.5 units in from the right edge (for width 200, at x + 184.5),
         // and its text depends on whether the host is finished.
         this.footer.setX(this.getX() + this.getWidth() - 7.5 - 8.0);
         this.footer.setY(this.getY());
         this.footer.setHeight(this.getHeight());
         this.footer.setText(this.host.isFinished() ? stringSite4(6140, 312934778234132L) : stringSite5(6141, 312934778234132L));
      } catch (RenderException e) {
         throw wrapError(e);
      }
   }

   /**
    * Brings the shared state back to a neutral point before re-showing controls. It clears the
    * active flag and refreshes, clears the selection, applies the host's state, then recomputes
    * the holder's child visibility.
    */
   public void onAttach() {
      try {
         if (ModuleManager2.active) {
            ModuleManager2.active = false;
            ModuleManager2.refresh();
         }
      } catch (RenderException e) {
         throw wrapError(e);
      }

      try {
         if (this.host.getSelected() != null) {
            this.host.select((Module)null);
         }
      } catch (RenderException e) {
         throw wrapError(e);
      }

      ModuleManager2.apply(this.host.getState());

      // Movable entities are left untouched and other non-slot children are hidden. A ToolbarSlot
      // is visible only while the host is unfinished and the slot's target is enabled.
      for (Component2 component : this.getHolder().getChildren()) {
         try {
            if (component instanceof MovableEntity) {
               continue;
            }

            if (!(component instanceof ToolbarSlot)) {
               component.setVisible(false);
               continue;
            }

            component.setVisible(!this.host.isFinished() && ((ToolbarSlot)component).getTarget().isEnabled());
         } catch (RenderException e) {
            throw wrapError(e);
         }
      }

      // Relayout comes after all the visibility changes so the holder arranges only the children
      // that are now visible.
      this.getHolder().relayout();
   }

   @Override
   public void reset() {
      try {
         if (this.host.getSelected() == null) {
            return;
         }

         if (!ModuleManager2.active) {
            return;
         }
      } catch (RenderException e) {
         throw wrapError(e);
      }

      this.host.select((Module)null);
   }

   @Override
   public void onEvent(CallSiteLinker event) {
   }

   @Override
   public void onDispose() {
   }

   @Override
   public void update() {
   }

   private static RenderException wrapError(RenderException error) {
      return error;
   }

   /**
    * Throws any Throwable unchecked by casting it to the inferred type parameter. The
    * RuntimeException return type lets callers write "throw rethrow(x)" so the compiler accepts
    * the branch as ending.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Every stringSite method follows the same pattern with its own cell. On the first call it
    * builds a call site from the string bootstrap handle and stores it, or stores the LinkageError
    * raised while building it. Later calls reuse the stored cell, and a stored error is thrown
    * again by get(). The site's target is invoked exactly with (int, long) returning String, which
    * matches stringSiteType.
    */
   private static final String stringSite0(int id, long key) {
      LinkageCache linked = (LinkageCache)LinkageCache.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(0, LinkageCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the static types to match the target exactly, so the String cast and
         // the int and long arguments are required. Anything the target throws is passed on
         // unchanged by pass.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static final String stringSite1(int id, long key) {
      LinkageCache linked = (LinkageCache)LinkageCache.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(2, LinkageCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static final String stringSite2(int id, long key) {
      LinkageCache linked = (LinkageCache)LinkageCache.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(3, LinkageCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static final String stringSite3(int id, long key) {
      LinkageCache linked = (LinkageCache)LinkageCache.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(4, LinkageCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static final String stringSite4(int id, long key) {
      LinkageCache linked = (LinkageCache)LinkageCache.cells.get(5);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(5, LinkageCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(5, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static final String stringSite5(int id, long key) {
      LinkageCache linked = (LinkageCache)LinkageCache.cells.get(6);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(6, LinkageCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(6, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static final String stringSite6(int id, long key) {
      LinkageCache linked = (LinkageCache)LinkageCache.cells.get(8);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(8, LinkageCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(8, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static final String stringSite7(int id, long key) {
      LinkageCache linked = (LinkageCache)LinkageCache.cells.get(9);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(9, LinkageCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(9, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static final String stringSite8(int id, long key) {
      LinkageCache linked = (LinkageCache)LinkageCache.cells.get(10);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(10, LinkageCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(10, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static final String stringSite9(int id, long key) {
      LinkageCache linked = (LinkageCache)LinkageCache.cells.get(11);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(11, LinkageCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(11, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static final String stringSite10(int id, long key) {
      LinkageCache linked = (LinkageCache)LinkageCache.cells.get(12);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(12, LinkageCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(12, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static final String stringSite11(int id, long key) {
      LinkageCache linked = (LinkageCache)LinkageCache.cells.get(13);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(13, LinkageCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(13, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   /**
    * The type every string site is built with, (int, long) returning String. LinkageCache.site
    * checks each produced target against it.
    */
   private static final MethodType stringSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Looks up, once per process, a static method of this class with the (Lookup, String,
    * MethodType) to CallSite type and stores it in cell 1. A reflective failure is converted to a
    * matching LinkageError and stored, so every later call throws the same error.
    */
   private static final MethodHandle stringBootstrap() {
      LinkageCache linked = (LinkageCache)LinkageCache.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(1, MethodHandles.lookup().findStatic(ToolbarPanel3.class, "", stringBootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCache.keep(1, (Object)null, LinkageCache.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCache.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static final MethodType stringBootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Same one-time lookup as stringBootstrap, but for the five-argument invoke type, and the
    * result is kept in cell 7.
    */
   private static final MethodHandle invokeBootstrap() {
      LinkageCache linked = (LinkageCache)LinkageCache.cells.get(7);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(7, MethodHandles.lookup().findStatic(ToolbarPanel3.class, "", invokeBootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCache.keep(7, (Object)null, LinkageCache.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCache.keep(7, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static final MethodType invokeBootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Creates a mutable call site whose first target collects all call arguments into an Object[].
    * Lookup, the site itself, name and type are pre-bound in front of that array, and
    * explicitCastArguments adapts the result to the site's declared type. The first invocation
    * therefore goes through the invoke bootstrap handle, which can relink the site.
    */
   private static CallSite bootstrapSite(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrap().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}), type));
         return site;
      } catch (Exception e) {
         // The wrapping message carries the name and the site type so a failure shows which call
         // site could not be set up.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * Handles the first call through a site. The key is read from the last argument, so the site's
    * last parameter must be a long. The resolved handle becomes the site's target, so later calls
    * skip this method, and the current call is completed by spreading the same argument array into
    * that handle.
    */
   private static Object bootstrapInvoke(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = bootstrapAccessor(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // Exceptions from resolution or from the target pass through unchanged; checked ones are
         // not wrapped.
         throw rethrow(thrown);
      }
   }

   // The first character of the name selects the kind of handle: field access for 238, 245, 162 and 120, otherwise a method call.
   private static MethodHandle bootstrapAccessor(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // Only the first character of the name is read, so the name must be non-empty.
      char kind = name.charAt(0);
      Method method = null;
      Field field = null;

      try {
         if (kind != 238 && kind != 245 && kind != 162 && kind != 120) {
            // Kind 116 resolves a virtual method and kind 119 a static one. Any other method kind
            // uses findSpecial with the owner as the special caller.
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            Object handle;
            if (kind == 116) {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if (kind == 119) {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }

            // The trailing long key is dropped from the target's parameters, so the resolved
            // member receives only the real call arguments while the site keeps its key parameter.
            return MethodHandles.dropArguments((MethodHandle)handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            Object handle;
            if (kind == 238) {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == 245) {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == 162) {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }

            return MethodHandles.dropArguments((MethodHandle)handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
         }
      } catch (Exception e) {
         // The message names the exception class, then the member if it was resolved before the
         // failure (otherwise " null "), then the exception text. Only the text of the original
         // exception is kept, not the exception itself as a cause.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ");
         message.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ");
         message.append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Seeds the slot table. Slot 1 starts out already resolved, with Integer.TYPE and its decoded
    * name, so decodeSlot returns it at once and loadClass hands back the class without
    * Class.forName. The other four slots hold Strings, which mark them as still unresolved.
    */
   private static void initCache() {
      cacheValues[0] = "";
      cacheValues[1] = Integer.TYPE;
      cacheNames[1] = "java/lang/Integer";
      cacheValues[2] = "";
      cacheValues[3] = "";
      cacheValues[4] = "";
   }

   // Takes the cache slot from the top bits of the key and, on first use, unscrambles the slot's name with a key derived from the lower bits.
   private static int decodeSlot(long key) {
      // Bits 46 and up select the slot, so the key must yield a value in 0..4 or the array access
      // throws.
      int slot = (int)(key >>> 46);
      if (cacheNames[slot] != null) {
         return slot;
      } else {
         Object cached = cacheValues[slot];
         if (!(cached instanceof String)) {
            return slot;
         } else {
            int offset;
            // Bits 42 to 47 select one of 64 offsets from the table below.
            switch((int)(key >>> 42) & 63) {
            case 0:
               offset = 10;
               break;
            case 1:
               offset = 38;
               break;
            case 2:
               offset = 17;
               break;
            case 3:
               offset = 18;
               break;
            case 4:
               offset = 42;
               break;
            case 5:
               offset = 40;
               break;
            case 6:
               offset = 46;
               break;
            case 7:
               offset = 52;
               break;
            case 8:
               offset = 22;
               break;
            case 9:
               offset = 4;
               break;
            case 10:
               offset = 51;
               break;
            case 11:
               offset = 50;
               break;
            case 12:
               offset = 2;
               break;
            case 13:
               offset = 57;
               break;
            case 14:
               offset = 3;
               break;
            case 15:
               offset = 32;
               break;
            case 16:
               offset = 5;
               break;
            case 17:
               offset = 7;
               break;
            case 18:
               offset = 16;
               break;
            case 19:
               offset = 59;
               break;
            case 20:
               offset = 25;
               break;
            case 21:
               offset = 62;
               break;
            case 22:
               offset = 28;
               break;
            case 23:
               offset = 24;
               break;
            case 24:
               offset = 60;
               break;
            case 25:
               offset = 12;
               break;
            case 26:
               offset = 36;
               break;
            case 27:
               offset = 1;
               break;
            case 28:
               offset = 26;
               break;
            case 29:
               offset = 49;
               break;
            case 30:
               offset = 21;
               break;
            case 31:
               offset = 56;
               break;
            case 32:
               offset = 9;
               break;
            case 33:
               offset = 44;
               break;
            case 34:
               offset = 13;
               break;
            case 35:
               offset = 20;
               break;
            case 36:
               offset = 39;
               break;
            case 37:
               offset = 0;
               break;
            case 38:
               offset = 19;
               break;
            case 39:
               offset = 41;
               break;
            case 40:
               offset = 23;
               break;
            case 41:
               offset = 14;
               break;
            case 42:
               offset = 29;
               break;
            case 43:
               offset = 47;
               break;
            case 44:
               offset = 11;
               break;
            case 45:
               offset = 27;
               break;
            case 46:
               offset = 48;
               break;
            case 47:
               offset = 33;
               break;
            case 48:
               offset = 45;
               break;
            case 49:
               offset = 6;
               break;
            case 50:
               offset = 43;
               break;
            case 51:
               offset = 37;
               break;
            case 52:
               offset = 53;
               break;
            case 53:
               offset = 15;
               break;
            case 54:
               offset = 34;
               break;
            case 55:
               offset = 58;
               break;
            case 56:
               offset = 30;
               break;
            case 57:
               offset = 54;
               break;
            case 58:
               offset = 61;
               break;
            case 59:
               offset = 35;
               break;
            case 60:
               offset = 63;
               break;
            case 61:
               offset = 8;
               break;
            case 62:
               offset = 31;
               break;
            default:
               offset = 55;
            }

            // Six 7-bit groups are taken from the lowest 42 bits, highest group first, and each is
            // reduced by the offset modulo 128. For a group of 5 and an offset of 10, 5 - 10 = -5
            // wraps to 123.
            int[] mask = new int[6];

            int i;
            int value;
            for(i = 0; i < 6; ++i) {
               value = (int)(key >>> 7 * (5 - i) & 127L);
               int shifted = value - offset;
               if (shifted < 0) {
                  shifted += 128;
               }

               mask[i] = shifted;
            }

            char[] chars = ((String)cached).toCharArray();

            // Characters are XORed with the mask in turn, repeating every six characters. The loop
            // stops at the first zero mask entry, which leaves the rest of the string as it was.
            for(i = 0; i < chars.length; ++i) {
               value = mask[i % mask.length];
               if (value == 0) {
                  break;
               }

               chars[i] ^= value;
            }

            // Storing the decoded text marks the slot as decoded, so the next call returns at the
            // first check.
            cacheNames[slot] = new String(chars);
            return slot;
         }
      }
   }

   /**
    * Resolves a key to a Class. While the slot still holds a String, the decoded name goes to
    * Class.forName and the Class replaces the String, so later calls take the cached branch. A
    * failed load becomes a RuntimeException that carries only the original exception's text.
    */
   private static Class loadClass(long key) {
      int slot = decodeSlot(key);
      Object cached = cacheValues[slot];

      try {
         if (cached instanceof String) {
            Class loaded = Class.forName(cacheNames[slot]);
            cacheValues[slot] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   /**
    * A field descriptor has three parts separated by char 8: the owner's key in base 36, the field
    * name, and the field type's key in base 36. For example "z" parses to 35 and "10" to 36. Both
    * keys are resolved through loadClass, which can decode further slots.
    */
   private static Field resolveField(long key) {
      int slot = decodeSlot(key);
      Object cached = cacheValues[slot];
      if (cached instanceof String) {
         String descriptor = cacheNames[slot];
         int start = descriptor.indexOf(8);
         Class owner = loadClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         nameEnd++;
         Class type = loadClass(Long.parseLong(descriptor.substring(nameEnd), 36));

         // The search checks each class's own declared fields first, then its interfaces
         // recursively, then moves to the superclass. The first match is cached in place of the
         // descriptor.
         Class current = owner;
         while(true) {
            Field field = findField(current, name, type);
            if (field != null) {
               cacheValues[slot] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = searchField(interfaces[i], name, type);
                  if (inherited != null) {
                     cacheValues[slot] = inherited;
                     return inherited;
                  }
               }
            }

            // The search ends with an error only after java.lang.Object has been checked. When
            // getSuperclass returns null, as it does for an interface owner, the walk continues
            // from the class loaded from a fixed key.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = loadClass(276410380785621L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * A method descriptor uses the same char-8 separators as a field descriptor: owner key, name,
    * then one base-36 key per type. Each type, including the last, must be followed by a
    * separator, because its end is found with indexOf.
    */
   private static Method resolveMethod(long key) {
      int slot = decodeSlot(key);
      Object cached = cacheValues[slot];
      if (cached instanceof String) {
         String descriptor = cacheNames[slot];
         int start = descriptor.indexOf(8);
         Class owner = loadClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         // Counts the separators after the name. For "owner|name|p1|ret|" with | standing for char
         // 8, the loop finds two, so typeCount is 2.
         do {
            ++typeCount;
            ++position;
         } while((position = descriptor.indexOf(8, position)) > -1);

         // The last type in the descriptor is the return type, the others are the parameters.
         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;
         int typeStart = nameEnd + 1;

         // Each type in turn is loaded into returnType, and all but the last are also copied into
         // the parameter array. After the loop, returnType holds the final type.
         for(int i = 0; i < typeCount; ++i) {
            int typeEnd = descriptor.indexOf(8, typeStart);
            returnType = loadClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         // The first pass checks only the declared methods of the owner and its superclasses. When
         // getSuperclass returns null, the class from the fixed key is loaded and the pass ends.
         Class current = owner;

         while(true) {
            Method method = findMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               cacheValues[slot] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               loadClass(276410380785621L);
               break;
            }
         }

         // The second pass searches the interfaces of each class in the chain recursively, in
         // declaration order, and returns the first match.
         current = owner;

         while(true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = searchMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     cacheValues[slot] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = loadClass(276410380785621L);
            }
         }

         // The message follows a Java signature layout, for example "NoSuchMethodException in
         // Owner int name(long, int)".
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         int i = 0;
         while(i < parameterCount) {
            message.append(parameterTypes[i].getName());
            if (++i < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   /**
    * Matches on name and on the exact field type by identity, so a field whose type is only a
    * subtype or supertype is not found. Only fields declared on this class are checked, whatever
    * their access.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(Field field : fields) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Requires identical return and parameter classes, compared by reference. Assignable types do
    * not count, and inherited methods are found only by the callers' walks.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declared = method.getParameterTypes();
            if (declared.length == parameterCount) {
               int i = 0;

               while(true) {
                  if (i >= parameterCount) {
                     return method;
                  }

                  if (declared[i] != parameterTypes[i]) {
                     break;
                  }

                  ++i;
               }
            }
         }
      }

      return null;
   }

   /**
    * Depth-first search of a type and its superinterfaces for a field; it returns the first match
    * found or null.
    */
   private static Field searchField(Class owner, String name, Class type) {
      Field field = findField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = searchField(interfaces[i], name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * The same depth-first interface search as searchField, applied to methods.
    */
   private static Method searchMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               method = searchMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Holds, once per cell, either a linkage result or the LinkageError raised while producing it.
    * Cells 0 to 13 each have exactly one user in this class, which is why the array has 14
    * entries.
    */
   private static final class LinkageCache {
      static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(14);
      final Object value;
      final LinkageError error;

      LinkageCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first store into an empty cell takes effect. The cell is read back afterwards, so
       * threads racing on first use all get the same winning entry.
       */
      static LinkageCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkageCache(value, error));
         return (LinkageCache)cells.get(cell);
      }

      /**
       * A stored error is thrown again on every call, so a failed linkage fails the same way each
       * time instead of being retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap handle and accepts its result only if it is a CallSite whose target type
       * equals arguments[2], the requested MethodType. Errors pass through unchanged and any other
       * Throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap whose first parameter is a Lookup and which has at least two
       * parameters. It then passes the bootstrap's result through an identity handle of the Class
       * in arguments[2], which casts the result to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               Class type = (Class)arguments[2];
               MethodHandle identity = MethodHandles.identity(type);
               return identity.invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to the matching LinkageError. The cause is returned if it
       * already is one. Otherwise IllegalAccessException, NoSuchMethodException and
       * NoSuchFieldException map to their Error counterparts and everything else to
       * IncompatibleClassChangeError. The new error's cause is the original cause if present,
       * otherwise the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked-throw idiom as rethrow, used by the string sites to pass on whatever their
       * targets throw.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
