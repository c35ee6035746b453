/*
 * Draws a text label for each loaded world object of the node class whose location name passes a
 * list filter, and links its setting labels and reflective lookups lazily at run time.
 * renderNametags saves and changes GL state, walks the loaded objects, builds each label with an
 * optional distance prefix and hands it to BoxRenderer, then restores the state. Label strings
 * come from the decodeStringN helpers, each of which links a call site once through a
 * CallSiteLinker cell, using the handle stringBootstrap finds, and then invokes it. bootstrapSite
 * and bootstrapInvoke build a MutableCallSite whose first call resolves a field or method from a
 * key via decodeSlot and the two caches, relinks itself to that handle and forwards the call.
 */
package app.linkage;

import java.awt.Color;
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

import org.lwjgl.opengl.GL11;

/**
 * Module subclass whose constructor builds three settings and registers them with addSettings, so
 * renderNametags can read them each frame.
 */
public class NametagRenderer extends Module {
   private final DecimalValue scale;
   /**
    * Dark grey with alpha 128 of 255, so label backgrounds are about half opaque; one instance is
    * shared by every tag drawn.
    */
   private final Color backgroundColor = new Color(20, 20, 20, 128);
   private final CameraState renderContext;
   /**
    * Decoded text per slot, filled by decodeSlot; a non-null entry means that slot needs no
    * further decoding. It is indexed by key >>> 46, so keys must give 0 to 4.
    */
   private static final String[] stringCache = new String[5];
   private final BooleanSetting showInfo;
   private final ListSetting nameFilter;
   /**
    * Per slot, either a still-encoded String or, once resolved, the Class, Field or Method it
    * names. resolveClass, resolveField and resolveMethod replace the String with their result, so
    * later lookups return it directly.
    */
   private static final Object[] resolvedCache = new Object[5];

   public NametagRenderer() {
      super(Strings.get(5839), 9976573, ModuleCategory.RENDER);
      // The setting's labels come from decodeString0 and decodeString1, which link their call
      // sites on this first use.
      this.scale = DecimalValue.create(this, decodeString0(5840, 346750070332123L), decodeString1(5841, 346750070332123L), "", 0.1, 1.0, 1.5, 0.1);
      this.showInfo = BooleanSetting.create(this, decodeString2(5842, 346750070332123L), true);
      // Each of the four item names after ListSetting.GREEN is a decoded string;
      // nameFilter.matchesEnabled later tests location names against this list.
      this.nameFilter = ListSetting.createWithNames(this, decodeString3(5843, 346750070332123L), decodeString4(5844, 346750070332123L), ListSetting.GREEN, decodeString5(5845, 346750070332123L), decodeString6(5846, 346750070332123L), decodeString7(5847, 346750070332123L), decodeString8(5848, 346750070332123L));
      this.renderContext = GameClient.getValueHolder();
      this.addSettings(this.scale, this.showInfo, this.nameFilter);
   }

   @MethodHint
   public void renderNametags(RenderEvent2 event) {
      // Read before anything changes, so the exit block can disable this capability only if it was
      // off on entry, leaving a caller's enabled state as it was.
      boolean blendEnabled = GL11.glIsEnabled(3042);

      try {
         // begin(1.0) pairs with end(1.0) as the method's last step; both run only on the normal
         // path.
         GameClient.getRenderState().begin(1.0);
         BoxRenderer.pushGlState();
         if (!blendEnabled) {
            GL11.glEnable(3042);
         }
      } catch (RenderException e) {
         throw passThrough(e);
      }

      GL11.glBlendFunc(770, 771);
      GL11.glLineWidth(1.5F);
      GL11.glDisable(3553);
      GL11.glEnable(2848);
      GL11.glDisable(2929);
      // Depth writes are off while tags draw and are switched back on in the exit block, so labels
      // do not write depth for later geometry.
      GL11.glDepthMask(false);
      // The three CameraState values are subtracted from each node's X, Y and Z below, making
      // positions relative to them; they are read once per frame, not per node.
      double offsetX = CameraState.getInterpolatedYaw();
      double offsetY = CameraState.getLastYaw();
      double offsetZ = CameraState.getLastPitch();
      // Used below both for the displayed distance and for the distance passed to drawNameTag.
      LocalPlayer player = GameClient.getPlayer();

      StackHandle stack;
      try {
         // The stack is only fetched when Config3's cached value is at least 35. Otherwise null
         // goes to drawNameTag, and every later stack call is skipped by the same test; for
         // example, a value of 34 never touches matrixStack.
         stack = Config3.getCachedValue() >= 35 ? event.getMatrixStack() : null;
      } catch (RenderException e) {
         throw passThrough(e);
      }

      StackHandle matrixStack = stack;
      // Objects not of Constants.NODE_CLASS are skipped; each match is wrapped in a LocationNode
      // to read its location name and coordinates.
      for (Object candidate : GameClient.getWorld().getLoadedObjects()) {
         try {
            if (!Constants.NODE_CLASS.isInstance(candidate)) {
               continue;
            }
         } catch (RenderException e) {
            throw passThrough(e);
         }

         LocationNode node = new LocationNode(candidate);
         String name = node.getLocation().getName();

         try {
            // The second argument true is passed on every call; names the filter rejects draw
            // nothing.
            if (!this.nameFilter.matchesEnabled(name, true)) {
               continue;
            }
         } catch (RenderException e) {
            throw passThrough(e);
         }

         String prefix = "";
         // With showInfo on, the prefix holds colour codes, decoded text pieces and the player's
         // distance to the node cast to int, so 12.9 shows as 12.
         if (this.showInfo.getCurrent()) {
            String info = TextStyle.COLOR_CODE + decodeString9(5849, 346750070332123L) + TextStyle.COLOR_CODE + decodeString10(5850, 346750070332123L) + (int)player.distanceTo((double)node.getX(), (double)node.getY(), (double)node.getZ()) + TextStyle.COLOR_CODE + decodeString11(5851, 346750070332123L) + TextStyle.COLOR_CODE + decodeString12(5852, 346750070332123L);
            prefix = prefix + info + decodeString13(5853, 346750070332123L);
         }

         // Without info the prefix stays empty, and the label is just the name plus a decoded
         // suffix.
         String label = prefix + name + decodeString14(5854, 346750070332123L);
         if (Config3.getCachedValue() >= 35) {
            // Each tag starts from a reset stack, pushes the view matrix from GameClient's value
            // holder and then a fixed 180, 0, 180 rotation. The stack is cleared after drawing, so
            // no tag inherits another tag's transforms.
            matrixStack.reset();
            matrixStack.push(GameClient.getValueHolder().getViewMatrix());
            matrixStack.push(ItemMatrix.rotation(180.0F, 0.0F, 180.0F, true));
         }

         try {
            // Adds 0.5 to X and Z and subtracts 1.0 from Y after removing the camera offsets; for
            // example, a node at X 10 with offsetX 4 is drawn at 6.5. The scale setting and the
            // distance from Geometry.distance3DPoint go along with the fixed values.
            BoxRenderer.drawNameTag(label, node.getX() - offsetX + 0.5, node.getY() - offsetY - 1.0, node.getZ() - offsetZ + 0.5, this.scale.getValue().doubleValue(), Geometry.distance3DPoint(player, node.getX(), node.getY(), node.getZ()), -1, this.backgroundColor, 1.4, matrixStack);
            if (Config3.getCachedValue() >= 35) {
               matrixStack.clear();
            }
         } catch (RenderException e) {
            throw passThrough(e);
         }
      }

      try {
         // Restores state in reverse of the setup: depth writes back on and the capabilities
         // changed above switched back. The blend capability is disabled only when blendEnabled
         // showed it was off on entry.
         GL11.glDepthMask(true);
         GL11.glEnable(2929);
         GL11.glEnable(3553);
         GL11.glDisable(2848);
         if (!blendEnabled) {
            GL11.glDisable(3042);
         }
      } catch (RenderException e) {
         throw passThrough(e);
      }

      GL11.glPopMatrix();
      GameClient.getRenderState().end(1.0);
   }

   static {
      // Runs after the two array initialisers declared above it, because static initialisers run
      // in textual order, so initCaches sees both arrays allocated.
      initCaches();
   }

   private static void initCaches() {
      // Slot 1 is stored already resolved as int.class, with its text in stringCache, so
      // decodeSlot returns at once for it and resolveClass hands back int.class without
      // Class.forName. Slots 0, 2, 3 and 4 start as Strings and are decoded on first use.
      Object[] cache = resolvedCache;
      cache[0] = "";
      cache[1] = int.class;
      stringCache[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Returns the exception it is given, so each throw passThrough(e) rethrows the same
    * RenderException with no wrapping.
    */
   private static RenderException passThrough(RenderException exception) {
      return exception;
   }

   /**
    * Links cell 0 on first use: site() runs the stringBootstrap handle with a fresh lookup, an
    * empty name and the (int, long) to String type. keep then stores the site, or the
    * LinkageError, with compareAndSet. Later calls find the cell filled and reuse it, and a stored
    * error is thrown again by get().
    */
   private static String decodeString0(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the static types to match the site type exactly, which the int and
         // long parameters and the String cast provide; any Throwable is rethrown unchanged
         // through pass.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Finds the static bootstrap in this class with bootstrapType and caches the handle in cell 1.
    * A ReflectiveOperationException is turned into a matching LinkageError by failure() and
    * stored, so every later call throws that same error from get().
    */
   private static MethodHandle stringBootstrap() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(NametagRenderer.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, (Object)null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The (Lookup, String, MethodType) to CallSite shape, matching the three arguments the
    * decodeString helpers pass to site().
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * (int, long) to String, the shape every decodeString helper invokes; site() also checks the
    * linked target against this type.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linking as decodeString0 but in cell 2. Cell 1 belongs to stringBootstrap and cell 10 to
    * invokeBootstrap, so the helpers use cells 0, 2 to 9 and 11 to 16.
    */
   private static String decodeString1(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decodeString2(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decodeString3(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decodeString4(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(5, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(5, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decodeString5(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(6, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(6, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decodeString6(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(7, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(7, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decodeString7(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(8, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(8, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decodeString8(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(9, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(9, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 11 follows decodeString8's cell 9 because cell 10 is taken by invokeBootstrap; two
    * helpers sharing a cell would share one site.
    */
   private static String decodeString9(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(11, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(11, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decodeString10(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(12, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(12, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decodeString11(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(13, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(13, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decodeString12(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(14, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(14, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decodeString13(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(15, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(15, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 16 is the last of the 17 cells in CallSiteLinker.cells; another helper would need that
    * array enlarged.
    */
   private static String decodeString14(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(16, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(16, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Like stringBootstrap, but uses cell 10 and invokeSiteType, the five-argument shape
    * bootstrapSite's collector is bound to.
    */
   private static MethodHandle invokeBootstrap() {
      CallSiteLinker linked = CallSiteLinker.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(10, MethodHandles.lookup().findStatic(NametagRenderer.class, "", invokeSiteType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(10, (Object)null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(10, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Lookup, the site, name, type and an Object[] of the call's own arguments, returning Object;
    * bootstrapSite binds the first four.
    */
   private static MethodType invokeSiteType() {
      Class<?>[] parameters = new Class<?>[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Creates a call site whose first invocation resolves the real target and relinks itself.
   private static CallSite bootstrapSite(Lookup lookup, String name, MethodType type) {
      // Mutable, so the first call can swap in the resolved target with setTarget.
      MutableCallSite site = new MutableCallSite(type);
      try {
         // Read inner to outer: asCollector packs all type.parameterCount() call arguments into
         // one Object[], insertArguments binds lookup, site, name and type in front, and
         // explicitCastArguments adapts the result and arguments to the site's type. For example,
         // an (int, long) to String site collects both values into a two-element array.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrap().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         // Wraps any failure with the name and type in the message and keeps the original as
         // cause.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }
   }

   private static Object bootstrapInvoke(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The last collected argument is taken as the long key that selects the member; a site
         // whose final argument is not a Long fails this cast.
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // After relinking, later calls go straight to the resolved handle; this first call still
         // completes here by spreading the collected arguments back out.
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // rethrow passes the Throwable on unchanged, whether checked or not.
         throw rethrow(thrown);
      }
   }

   /**
    * Holds one linking result per cell: either a value or the LinkageError raised while producing
    * it.
    */
   private static final class CallSiteLinker {
      /**
       * 17 cells, one per lazily linked item; cell indexes used by callers must stay below 17.
       */
      static final AtomicReferenceArray<NametagRenderer.CallSiteLinker> cells = new AtomicReferenceArray<>(17);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static NametagRenderer.CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null keeps only the first result stored for a cell. A thread that
         // loses a race gets the winner's entry from cells.get, so all callers share one site or
         // one error.
         cells.compareAndSet(cell, null, new NametagRenderer.CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored error is thrown on every get, so a failed link is not retried.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] is the requested MethodType, and the made site's target must have exactly
       * that type, else WrongMethodTypeException; a result that is not a CallSite gives
       * ClassCastException. Those, like any Error, pass through unchanged, while other throwables
       * become BootstrapMethodError.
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Prefers an existing LinkageError cause. Otherwise it maps the reflective exception to the
       * LinkageError of the same kind, with IncompatibleClassChangeError for other kinds.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause recorded is the exception's own cause when present, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         }

         return error;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   /**
    * Resolves the field named by the slot's descriptor: owner class key in base 36, char 8, field
    * name, char 8, field type key in base 36. For example, key texts 1a and 2z parse as 46 and
    * 107.
    */
   private static Field resolveField(long key) {
      int slot = decodeSlot(key);
      Object cached = resolvedCache[slot];
      // A non-String entry is a Field from an earlier call and is returned without reparsing.
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String descriptor = stringCache[slot];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         ++start;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(++nameEnd), 36));
         Class current = owner;

         // Search order for each class: its declared fields, then every superinterface depth
         // first, then its superclass. The first match by exact name and type is cached in
         // resolvedCache.
         while(true) {
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               resolvedCache[slot] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
                  if (inherited != null) {
                     resolvedCache[slot] = inherited;
                     return inherited;
                  }
               }
            }

            // Reaching java.lang.Object without a match ends the search with a RuntimeException
            // naming the owner, type and field.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(232006888570111L);
            }
         }
      }
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         Field field;
         // Exact match only: the type is compared with ==, so neither a subtype nor a boxed
         // counterpart of the wanted type matches.
         if ((field = fields[i]).getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Checks the class's own declared fields first, then recurses into each superinterface in
    * declaration order, returning the first hit or null.
    */
   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field;
      if ((field = findDeclaredField(owner, name, type)) != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               if ((field = findFieldInHierarchy(interfaces[i], name, type)) != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   // Decodes the cached entry selected by the upper bits of the key, once, and returns its slot.
   private static int decodeSlot(long key) {
      // The top 18 bits pick the slot. Both caches have five entries, so any key whose value here
      // exceeds 4 throws ArrayIndexOutOfBoundsException.
      int slot = (int)(key >>> 46);
      if (stringCache[slot] != null) {
         return slot;
      }

      Object encoded = resolvedCache[slot];
      // An entry that is no longer a String was resolved already, so nothing is left to decode.
      if (!(encoded instanceof String)) {
         return slot;
      }

      int shift;
      // Bits 42 to 47 give 0 to 63 and pick a shift from the fixed table; only 63 falls to the
      // default.
      switch((int)(key >>> 42 & 63L)) {
      case 0:
         shift = 62;
         break;
      case 1:
         shift = 56;
         break;
      case 2:
         shift = 44;
         break;
      case 3:
         shift = 49;
         break;
      case 4:
         shift = 30;
         break;
      case 5:
         shift = 10;
         break;
      case 6:
         shift = 23;
         break;
      case 7:
         shift = 25;
         break;
      case 8:
         shift = 2;
         break;
      case 9:
         shift = 19;
         break;
      case 10:
         shift = 31;
         break;
      case 11:
         shift = 8;
         break;
      case 12:
         shift = 32;
         break;
      case 13:
         shift = 58;
         break;
      case 14:
         shift = 15;
         break;
      case 15:
         shift = 14;
         break;
      case 16:
         shift = 5;
         break;
      case 17:
         shift = 7;
         break;
      case 18:
         shift = 29;
         break;
      case 19:
         shift = 46;
         break;
      case 20:
         shift = 43;
         break;
      case 21:
         shift = 47;
         break;
      case 22:
         shift = 37;
         break;
      case 23:
         shift = 50;
         break;
      case 24:
         shift = 41;
         break;
      case 25:
         shift = 48;
         break;
      case 26:
         shift = 21;
         break;
      case 27:
         shift = 0;
         break;
      case 28:
         shift = 51;
         break;
      case 29:
         shift = 20;
         break;
      case 30:
         shift = 35;
         break;
      case 31:
         shift = 53;
         break;
      case 32:
         shift = 63;
         break;
      case 33:
         shift = 17;
         break;
      case 34:
         shift = 24;
         break;
      case 35:
         shift = 59;
         break;
      case 36:
         shift = 36;
         break;
      case 37:
         shift = 60;
         break;
      case 38:
         shift = 26;
         break;
      case 39:
         shift = 22;
         break;
      case 40:
         shift = 27;
         break;
      case 41:
         shift = 11;
         break;
      case 42:
         shift = 6;
         break;
      case 43:
         shift = 16;
         break;
      case 44:
         shift = 1;
         break;
      case 45:
         shift = 54;
         break;
      case 46:
         shift = 42;
         break;
      case 47:
         shift = 4;
         break;
      case 48:
         shift = 55;
         break;
      case 49:
         shift = 45;
         break;
      case 50:
         shift = 38;
         break;
      case 51:
         shift = 9;
         break;
      case 52:
         shift = 28;
         break;
      case 53:
         shift = 52;
         break;
      case 54:
         shift = 12;
         break;
      case 55:
         shift = 57;
         break;
      case 56:
         shift = 18;
         break;
      case 57:
         shift = 39;
         break;
      case 58:
         shift = 40;
         break;
      case 59:
         shift = 34;
         break;
      case 60:
         shift = 61;
         break;
      case 61:
         shift = 13;
         break;
      case 62:
         shift = 33;
         break;
      default:
         shift = 3;
      }

      // Takes six 7-bit fields from the low 42 bits, highest first, and reduces each by the shift
      // modulo 128. For example, field 10 with shift 62 gives 10 - 62 = -52, then -52 + 128 = 76.
      int[] keyParts = new int[6];
      for(int i = 0; i < 6; ++i) {
         int part = (int)(key >>> 7 * (5 - i) & 127L) - shift;
         if (part < 0) {
            part += 128;
         }

         keyParts[i] = part;
      }

      char[] chars = ((String)encoded).toCharArray();
      // Characters are XORed with the six parts in turn, index modulo 6. The first zero part stops
      // the loop, leaving that character and every later one as stored.
      for(int i = 0; i < chars.length; ++i) {
         int part = keyParts[i % keyParts.length];
         if (part == 0) {
            break;
         }

         chars[i] ^= part;
      }

      // Stored, so later calls for this slot take the early return above.
      stringCache[slot] = new String(chars);
      return slot;
   }

   /**
    * Decodes the slot, then on first use loads the class named by the decoded text with
    * Class.forName and caches the Class in place of the String. Failures surface as a
    * RuntimeException that carries only the exception's text.
    */
   private static Class resolveClass(long key) {
      int slot = decodeSlot(key);
      Object cached = resolvedCache[slot];

      try {
         if (cached instanceof String) {
            Class resolved = Class.forName(stringCache[slot]);
            resolvedCache[slot] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   // The descriptor holds owner, name, parameter types and the return type last, separated by char 8.
   private static Method resolveMethod(long key) {
      int slot = decodeSlot(key);
      Object cached = resolvedCache[slot];
      // A Method cached by an earlier call is returned without reparsing.
      if (!(cached instanceof String)) {
         return (Method)cached;
      }

      String descriptor = stringCache[slot];
      int start = descriptor.indexOf(8);
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
      ++start;
      int nameEnd = descriptor.indexOf(8, start);
      String name = descriptor.substring(start, nameEnd);
      int typeCount = -1;
      int position = nameEnd;

      // Counts the type fields after the name, one per char 8 found, so every field, the last
      // included, must end with char 8. For example, owner, name, P and R each followed by char 8
      // gives typeCount 2, parameterCount 1 and return type R.
      do {
         ++typeCount;
         ++position;
      } while((position = descriptor.indexOf(8, position)) > -1);

      int parameterCount;
      Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
      Class returnType = null;
      int typeStart = nameEnd + 1;

      // Every type is resolved in order into returnType, so after the loop it holds the last one;
      // only the first parameterCount types go into parameterTypes.
      for(int i = 0; i < typeCount; ++i) {
         int typeEnd = descriptor.indexOf(8, typeStart);
         returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
         if (i < parameterCount) {
            parameterTypes[i] = returnType;
         }

         typeStart = typeEnd + 1;
      }

      Class current = owner;

      // The first pass walks only the superclass chain and compares declared methods; a class with
      // no superclass ends this pass.
      while(true) {
         Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
         if (method != null) {
            resolvedCache[slot] = method;
            return method;
         }

         if (current.getName().equals("java.lang.Object")) {
            break;
         }

         if ((current = current.getSuperclass()) == null) {
            resolveClass(232006888570111L);
            break;
         }
      }

      Class searched = owner;

      // The second pass walks the chain again and searches each class's superinterfaces depth
      // first, caching the first match.
      while(true) {
         Class[] interfaces;
         if ((interfaces = searched.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (method != null) {
                  resolvedCache[slot] = method;
                  return method;
               }
            }
         }

         if (searched.getName().equals("java.lang.Object")) {
            break;
         }

         if ((searched = searched.getSuperclass()) == null) {
            searched = resolveClass(232006888570111L);
         }
      }

      // When nothing matches, the message spells out owner, return type, name and comma-separated
      // parameter types, such as NoSuchMethodException in A R name(P).
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
      int index = 0;

      while(index < parameterCount) {
         message.append(parameterTypes[index].getName());
         if (++index < parameterCount) {
            message.append(", ");
         }
      }

      message.append(')');
      throw new RuntimeException(message.toString());
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         Method method;
         // Name and return type must match exactly, then the parameter count, then each parameter
         // type by ==. The inner loop only reaches parameterCount when every type matched.
         if ((method = methods[i]).getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes;
            if ((actualTypes = method.getParameterTypes()).length == parameterCount) {
               int index;
               for(index = 0; index < parameterCount; ++index) {
                  if (actualTypes[index] != parameterTypes[index]) {
                     method = null;
                     break;
                  }
               }

               if (index == parameterCount) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Same depth-first interface search as findFieldInHierarchy, applied to methods with their full
    * signature.
    */
   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method;
      if ((method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               if ((method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Builds the handle a call site links to. The site name's first character picks the kind: 'e',
    * 'r' and two other characters select field getter, setter, static getter or static setter via
    * resolveField. Any other character uses resolveMethod, where one character means virtual, one
    * static, and the rest findSpecial with the owner as caller.
    */
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Method method = null;
      Field field = null;

      try {
         MethodHandle handle;
         if (kind == 'e' || kind == '\u00c0' || kind == '\u00c5' || kind == 'r') {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'e') {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == '\u00c0') {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == '\u00c5') {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00a5') {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if (kind == '\u00aa') {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
         }

         // The site's last parameter is the long key, and dropArguments makes the handle accept
         // and ignore it so its type lines up with the site's. For example, a static (String) to
         // int method linked at a (String, long) to int site drops the long at index 1.
         int keyIndex = type.parameterCount() - 1;
         return MethodHandles.dropArguments(handle, keyIndex, long.class);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         // The message names the exception class, the field or method resolved so far (or " null "
         // if neither) and the exception text; the original exception is not kept as cause.
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
