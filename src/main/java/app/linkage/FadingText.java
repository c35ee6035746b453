/*
 * Draws a line of text clipped to a fixed-width box, scrolls it sideways while the parent
 * component is hovered and the text is wider than the box, then shades both box edges with colour
 * gradients. The scroll offset and its timer live on the instance and carry over between draw
 * calls, so drawFadingText is expected to be called every frame. The static part resolves classes,
 * methods and fields from long keys. decodeName turns a key into a slot index and a readable name;
 * resolveClass, resolveMethod and resolveField look up the member reflectively and cache it in the
 * same slot; bootstrap, linkAndInvoke and resolveHandle turn it into a method handle installed on
 * a MutableCallSite. The two string helpers link their own call sites once and keep either the
 * site or the linkage error in CallSiteLinkage.cells.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

public class FadingText extends Component2 {
   /**
    * Per-slot cache shared by all resolvers: a String entry marks the slot as unresolved, and
    * after lookup it is overwritten with the resolved Class, Method or Field.
    */
   private static final Object[] cache = new Object[5];
   Component2 parent;
   /**
    * Paces scrolling: the offset grows only when this timer reports 30 elapsed, so scroll speed
    * does not depend on how often drawing is called.
    */
   private Timer timer;
   /**
    * Current leftward offset of the text inside the box; it is set back to 0 whenever scrolling
    * stops or completes one loop.
    */
   private double scroll = 0.0D;
   /**
    * Readable names per slot, filled lazily by decodeName; a non-null entry makes decodeName
    * return at once.
    */
   private static final String[] names = new String[5];

   static {
      initNames();
   }

   /**
    * Looks up, once, the static method of this class with the bootstrapType signature and keeps it
    * in slot 1. A failed lookup is stored as a LinkageError and rethrown on every later call
    * instead of being retried.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            // keep stores only if the slot is still empty, so when two threads race, both end up
            // using whichever value landed first.
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(FadingText.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Signature (Lookup, String, MethodType) returning CallSite, which is the shape that
    * CallSiteLinkage.site invokes with its three arguments.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Signature (int, long) returning String; the string helpers call their site target with
    * invokeExact, so the target must have exactly this type.
    */
   private static MethodType stringType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same lazy, once-only lookup as bootstrapHandle, but for the invoker signature and cached in
    * slot 3; bootstrap wraps this handle as the first target of each new call site.
    */
   private static MethodHandle invokerHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(FadingText.class, "", invokerType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Matches linkAndInvoke: the bound lookup, site, name and type, followed by the call's own
    * arguments collected into an Object array.
    */
   private static MethodType invokerType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Throws any Throwable, checked or not, without declaring it; the RuntimeException return type
    * exists only so callers can write throw rethrow(x) and satisfy the compiler.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Holds the outcome of one lazy linkage step, either a value or the LinkageError it failed
    * with, in one of four shared slots: 0 and 2 for the string call sites, 1 and 3 for the
    * handles.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Publishes with compareAndSet from null and then reads the slot back, so the returned
       * holder is always the first one stored for that cell, which is not necessarily the one just
       * built.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * Replays a stored failure by throwing the same LinkageError object each time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap handle and checks the result before it is cached: it must be a CallSite
       * whose target type equals arguments[2], the requested MethodType. Errors propagate
       * unchanged; any other Throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Treats the bootstrap result as a constant. The handle must take a Lookup first and have at
       * least two parameters, and its result is passed through an identity handle of the class in
       * arguments[2], which casts it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Converts a reflective lookup exception into the matching LinkageError so it can be stored
       * and rethrown. A LinkageError cause is returned as is; otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException map to the matching Error type, and
       * anything else becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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
         // The original exception, or its cause when it has one, is kept as the cause for
         // diagnosis.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

   /**
    * Searches an interface and, depth first, every interface it extends for a declared field with
    * this exact name and type; returns null when none matches.
    */
   private static Field findFieldRecursive(Class<?> owner, String name, Class<?> type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Field found = findFieldRecursive(interfaces[i], name, type);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   /**
    * Lazily links the call site in slot 0 through bootstrapHandle and calls its target with (id,
    * key). A link failure is cached and rethrown on every call; exceptions from the target pass
    * through unwrapped via pass.
    */
   private static String decryptStringA(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Returns the Class for a key's slot. A String in the cache means the class is not loaded yet,
    * so the decoded name is loaded with Class.forName and replaces the string. Any load failure is
    * rethrown as a RuntimeException carrying only the message text.
    */
   private static Class resolveClass(long key) {
      int index = decodeName(key);
      Object cached = cache[index];
      Class resolved;
      try {
         if (cached instanceof String) {
            resolved = Class.forName(names[index]);
            cache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      resolved = (Class) cached;
      return resolved;
   }

   /**
    * Handles the first call through a site. The trailing argument is the long key; the resolved
    * handle is cast to the site type and installed as the new target, so later calls skip this
    * method. The current call is then completed by spreading the collected arguments into the
    * handle.
    */
   private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Creates a MutableCallSite whose initial target collects all call arguments into an Object
    * array and forwards them to the invoker handle, with lookup, site, name and type bound in
    * front; explicitCastArguments adapts the Object return to the site type.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }

   /**
    * Returns the Method for a key's slot, parsing its descriptor on first use and caching the
    * found Method in the slot.
    */
   private static Method resolveMethod(long key) {
      int index = decodeName(key);
      Object cached = cache[index];
      if (cached instanceof String) {
         // Entry layout: owner, name, parameter types and return type, separated by char 8
         String descriptor = names[index];
         // Char 8 separates every part; each class reference is a base-36 key passed back into
         // resolveClass.
         int ownerEnd = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
         ownerEnd++;
         int nameEnd = descriptor.indexOf(8, ownerEnd);
         String name = descriptor.substring(ownerEnd, nameEnd);
         int typeCount = -1;
         int position = nameEnd;
         // Counts the separators after the name, since every type token, including the last, ends
         // with one. Example: tokens P1, P2 and R, each followed by char 8, give typeCount 3 and
         // paramCount 2.
         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf(8, position)) > -1);
         int paramCount;
         Class[] paramTypes = new Class[paramCount = typeCount - 1];
         Class returnType = null;
         int start = nameEnd + 1;
         // Every token is resolved into returnType, so after the loop it holds the last one; the
         // first paramCount tokens are also stored as parameter types.
         for (int i = 0; i < typeCount; i++) {
            int separator = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, separator), 36));
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }
            start = separator + 1;
         }
         // First pass checks the declared methods of the owner and of each superclass up to
         // java.lang.Object, matched by name, return type and exact parameter types.
         Class current = owner;
         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
            if (method != null) {
               cache[index] = method;
               return method;
            }
            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            if ((current = current.getSuperclass()) == null) {
               resolveClass(276267237012385L);
               break;
            }
         }
         // Second pass checks the interfaces of each class in the chain, each searched along with
         // its own superinterfaces. When getSuperclass returns null, the search continues from the
         // class resolved by the fixed key, so this loop leaves only through a match or by
         // reaching java.lang.Object.
         current = owner;
         while (true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodRecursive(interfaces[i], name, returnType, paramCount, paramTypes);
                  if (method != null) {
                     cache[index] = method;
                     return method;
                  }
               }
            }
            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(276267237012385L);
            }
         }
         // No match in either pass, so the error message lists owner, return type, name and the
         // comma-separated parameter types.
         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
               .append(name).append('(');
         int i = 0;
         while (i < paramCount) {
            buffer.append(paramTypes[i].getName());
            if (++i < paramCount) {
               buffer.append(", ");
            }
         }
         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      }
      return (Method) cached;
   }

   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         if (kind != '\u00cd' && kind != 'W' && kind != 'Z' && kind != 'E') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00dd') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 'r') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == '\u00cd') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 'W') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 'Z') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }
         // Adds an ignored long parameter at the last position so the handle accepts the trailing
         // key that the call site still passes. Example: for a site type (Object, long), the
         // handle takes (Object) plus a dropped long at index 1.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   /**
    * Seeds the cache: slots 0, 2, 3 and 4 start as String entries and so count as unresolved,
    * while slot 1 already holds int.class and is returned by resolveClass without loading.
    */
   private static void initNames() {
      Object[] entries = cache;
      entries[0] = "";
      entries[1] = int.class;
      names[1] = "java/lang/Integer";
      entries[2] = "";
      entries[3] = "";
      entries[4] = "";
   }

   /**
    * Same depth-first interface search as findFieldRecursive, but for methods matched by
    * findDeclaredMethod.
    */
   private static Method findMethodRecursive(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Method found = findMethodRecursive(interfaces[i], name, returnType, paramCount, paramTypes);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   /**
    * Same as decryptStringA, but with its own call site cached in slot 2.
    */
   private static String decryptStringB(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * No per-tick work; scrolling advances during drawing instead.
    */
   @Override
   public void onTick() {
   }

   /**
    * Returns the Field for a key's slot. The descriptor has three parts (owner, name and type),
    * and the type is the rest of the string after the second separator.
    */
   private static Field resolveField(long key) {
      int index = decodeName(key);
      Object cached = cache[index];
      if (cached instanceof String) {
         // Entry layout: owner, name and field type, separated by char 8
         String descriptor = names[index];
         int ownerEnd = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
         ownerEnd++;
         int nameEnd = descriptor.indexOf(8, ownerEnd);
         String name = descriptor.substring(ownerEnd, nameEnd);
         nameEnd++;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         // At each level, checks the class's own fields first, then its interfaces recursively,
         // then moves to the superclass; reaching java.lang.Object without a match throws with
         // owner, type and name.
         Class current = owner;
         while (true) {
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               cache[index] = field;
               return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field found = findFieldRecursive(interfaces[i], name, fieldType);
                  if (found != null) {
                     cache[index] = found;
                     return found;
                  }
               }
            }
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                     .append(' ').append(name);
               throw new RuntimeException(buffer.toString());
            }
            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(276267237012385L);
            }
         }
      }
      return (Field) cached;
   }

   /**
    * Scans the class's own methods in order. Types are compared by identity, so a match needs the
    * same name, return type and parameter count, and exactly equal parameter classes in order;
    * returns null otherwise.
    */
   private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == paramCount) {
               int i = 0;
               while (true) {
                  if (i >= paramCount) {
                     return method;
                  }
                  if (parameterTypes[i] != paramTypes[i]) {
                     break;
                  }
                  i++;
               }
            }
         }
      }
      return null;
   }

   /**
    * Each instance gets its own timer. With a null parent the hover check fails, so the text is
    * never scrolled.
    */
   public FadingText(@Nullable Component2 parent) {
      this.timer = new Timer();
      this.parent = parent;
   }

   /**
    * Returns the first declared field with the given name and exactly that type, or null.
    */
   private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }
      return null;
   }

   /**
    * Draws text clipped to a box of the given width and the text's height, scrolling when needed,
    * then overlays fade gradients on both edges. scaled chooses getTextRenderer, otherwise
    * getFontSize supplies the renderer; a null edgeColor means transparent black edges.
    */
   public void drawFadingText(String text, double x, double y, double width, double size, boolean scaled, Color color, @Nullable Color edgeColor) {
      TextRenderer renderer;
      if (scaled) {
         renderer = this.getTextRenderer(size);
      } else {
         renderer = this.getFontSize(size);
      }
      double textWidth = renderer.getStringWidth(text);
      double textHeight = renderer.getStringHeight(text);
      Rect2 bounds = new Rect2(x, y, width, textHeight);
      if (this.parent != null && this.parent.isHovered() && textWidth > bounds.getWidth()) {
         // Text is wider than the box: scroll it while the parent is hovered
         GLColor.pushScissor(bounds.getX() - 1.0D, bounds.getY(), bounds.getWidth() + 1.0D, bounds.getHeight());
         // The text is drawn twice with a looked-up string between the copies, so as the first
         // copy moves out of the box on the left, the second copy follows it in.
         renderer.drawString(text + decryptStringA(9916, 332727335185911L) + text, bounds.getX() - this.scroll, bounds.getY(), color);
         GLColor.popScissor();
         // Advances by 0.25 per timer period. Example: with textWidth 100 and a separator width of
         // 8, scroll reaches 108 after 432 steps and goes back to 0.
         if (this.timer.hasElapsed(30L)) {
            this.scroll += 0.25D;
            this.timer.reset();
         }
         if (this.scroll >= textWidth + renderer.getStringWidth(decryptStringB(9917, 332727335185911L))) {
            this.scroll = 0.0D;
         }
      } else {
         // Not scrolling: clearing the offset here means scrolling always restarts from the start
         // of the text once hovering begins again.
         this.scroll = 0.0D;
         GLColor.pushScissor(bounds.getX() - 1.0D, bounds.getY(), bounds.getWidth() + 1.0D, bounds.getHeight());
         // scroll is 0 at this point, so the text starts at the box's left edge.
         renderer.drawString(text, bounds.getX() - this.scroll, bounds.getY(), color);
         GLColor.popScissor();
      }

      // Each state flag is read before anything is changed, so only the states this method alters
      // are restored afterwards.
      boolean blendEnabled = GL11.glIsEnabled(3042); // GL_BLEND
      boolean textureEnabled = GL11.glIsEnabled(3553); // GL_TEXTURE_2D
      boolean lightingEnabled = GL11.glIsEnabled(2896); // GL_LIGHTING
      boolean alphaEnabled = GL11.glIsEnabled(3008); // GL_ALPHA_TEST
      boolean cullEnabled = GL11.glIsEnabled(2884); // GL_CULL_FACE
      if (!blendEnabled) {
         GlState.enableBlend();
      }
      if (textureEnabled) {
         GlState.disableTexture2D();
      }
      if (lightingEnabled) {
         GlState.disableLighting();
      }
      if (!alphaEnabled) {
         GlState.enableAlphaTest();
      }
      if (cullEnabled) {
         GlState.disableCullFace();
      }

      // Fade gradients over the left and right edges
      GL11.glShadeModel(7425);
      // With smooth shading, colours blend across each quad from a transparent (31, 30, 31) on its
      // inner side to edgeColor on its outer side; the left quad spans x-3 to x+1.
      GLColor.setColorIfChanged(new Color(31, 30, 31, 0));
      GL11.glBegin(7);
      GL11.glVertex2d(bounds.getX() + 1.0D, bounds.getY());
      GL11.glVertex2d(bounds.getX() + 1.0D, bounds.getY() + bounds.getHeight());
      Color leftColor = edgeColor == null ? new Color(0, 0, 0, 0) : edgeColor;
      GLColor.setColorIfChanged(leftColor);
      GL11.glVertex2d(bounds.getX() - 3.0D, bounds.getY() + bounds.getHeight());
      GL11.glVertex2d(bounds.getX() - 3.0D, bounds.getY());
      GL11.glEnd();
      // The right quad spans from three units inside the right edge to the edge itself and fades
      // toward edgeColor at the outer side.
      GLColor.setColorIfChanged(new Color(31, 30, 31, 0));
      GL11.glBegin(7);
      GL11.glVertex2d(bounds.getX() + bounds.getWidth() - 3.0D, bounds.getY());
      GL11.glVertex2d(bounds.getX() + bounds.getWidth() - 3.0D, bounds.getY() + bounds.getHeight());
      Color rightColor = edgeColor == null ? new Color(0, 0, 0, 0) : edgeColor;
      GLColor.setColorIfChanged(rightColor);
      GL11.glVertex2d(bounds.getX() + bounds.getWidth(), bounds.getY() + bounds.getHeight());
      GL11.glVertex2d(bounds.getX() + bounds.getWidth(), bounds.getY());
      GL11.glEnd();
      // Resets the current colour to opaque white and the shading back to flat, so later drawing
      // is not tinted or interpolated.
      GL11.glColor4d(1.0D, 1.0D, 1.0D, 1.0D);
      GL11.glShadeModel(7424);

      // Each toggle undoes its earlier counterpart under the same condition, leaving states that
      // were not changed untouched.
      if (!alphaEnabled) {
         GlState.disableAlphaTest();
      }
      if (lightingEnabled) {
         GlState.enableLighting();
      }
      if (!blendEnabled) {
         GlState.disableBlend();
      }
      if (cullEnabled) {
         GlState.enableCullFace();
      }
      if (textureEnabled) {
         GlState.enableTexture2D();
      }
   }

   /**
    * Uses the unscaled renderer with a caller-chosen edge colour.
    */
   public void drawFadingTextDefault(String text, double x, double y, double width, double size, Color color, @Nullable Color edgeColor) {
      this.drawFadingText(text, x, y, width, size, false, color, edgeColor);
   }

   /**
    * Uses the unscaled renderer with transparent black edges.
    */
   public void drawFadingTextSimple(String text, double x, double y, double width, double size, Color color) {
      this.drawFadingText(text, x, y, width, size, false, color, null);
   }

   /**
    * Maps a key to its slot index, taken from the top 18 bits, and on first use decodes the slot's
    * cached string into names. A slot that already has a name, or whose cache entry is no longer a
    * String, is returned without decoding.
    */
   private static int decodeName(long key) {
      int index = (int) (key >>> 46);
      if (names[index] != null) {
         return index;
      }
      Object cached = cache[index];
      if (!(cached instanceof String)) {
         return index;
      }
      int shift;
      // Bits 42 to 47 choose one of 64 offsets; selector 63 falls through to the default and uses
      // 59.
      switch ((int) (key >>> 42 & 0x3fL)) {
         case 0:
            shift = 20;
            break;
         case 1:
            shift = 6;
            break;
         case 2:
            shift = 1;
            break;
         case 3:
            shift = 41;
            break;
         case 4:
            shift = 63;
            break;
         case 5:
            shift = 62;
            break;
         case 6:
            shift = 37;
            break;
         case 7:
            shift = 24;
            break;
         case 8:
            shift = 33;
            break;
         case 9:
            shift = 0;
            break;
         case 10:
            shift = 49;
            break;
         case 11:
            shift = 12;
            break;
         case 12:
            shift = 53;
            break;
         case 13:
            shift = 61;
            break;
         case 14:
            shift = 31;
            break;
         case 15:
            shift = 50;
            break;
         case 16:
            shift = 21;
            break;
         case 17:
            shift = 36;
            break;
         case 18:
            shift = 17;
            break;
         case 19:
            shift = 35;
            break;
         case 20:
            shift = 29;
            break;
         case 21:
            shift = 43;
            break;
         case 22:
            shift = 56;
            break;
         case 23:
            shift = 60;
            break;
         case 24:
            shift = 2;
            break;
         case 25:
            shift = 13;
            break;
         case 26:
            shift = 8;
            break;
         case 27:
            shift = 14;
            break;
         case 28:
            shift = 38;
            break;
         case 29:
            shift = 46;
            break;
         case 30:
            shift = 30;
            break;
         case 31:
            shift = 47;
            break;
         case 32:
            shift = 48;
            break;
         case 33:
            shift = 9;
            break;
         case 34:
            shift = 52;
            break;
         case 35:
            shift = 26;
            break;
         case 36:
            shift = 11;
            break;
         case 37:
            shift = 58;
            break;
         case 38:
            shift = 28;
            break;
         case 39:
            shift = 27;
            break;
         case 40:
            shift = 4;
            break;
         case 41:
            shift = 39;
            break;
         case 42:
            shift = 3;
            break;
         case 43:
            shift = 19;
            break;
         case 44:
            shift = 34;
            break;
         case 45:
            shift = 16;
            break;
         case 46:
            shift = 57;
            break;
         case 47:
            shift = 15;
            break;
         case 48:
            shift = 23;
            break;
         case 49:
            shift = 54;
            break;
         case 50:
            shift = 25;
            break;
         case 51:
            shift = 45;
            break;
         case 52:
            shift = 18;
            break;
         case 53:
            shift = 44;
            break;
         case 54:
            shift = 40;
            break;
         case 55:
            shift = 10;
            break;
         case 56:
            shift = 55;
            break;
         case 57:
            shift = 32;
            break;
         case 58:
            shift = 42;
            break;
         case 59:
            shift = 22;
            break;
         case 60:
            shift = 5;
            break;
         case 61:
            shift = 7;
            break;
         case 62:
            shift = 51;
            break;
         default:
            shift = 59;
            break;
      }
      // Six 7-bit key parts from the low bits, offset by the selected shift
      int[] keys = new int[6];
      // Each key part is a 7-bit field minus the offset, wrapped into 0 to 127. Example: a field
      // of 10 with offset 20 gives -10, which wraps to 118.
      for (int i = 0; i < 6; i++) {
         int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
         if (value < 0) {
            value += 128;
         }
         keys[i] = value;
      }
      char[] chars = ((String) cached).toCharArray();
      // Character i is XORed with keys[i mod 6]; the first zero key ends decoding and leaves the
      // later characters unchanged.
      for (int i = 0; i < chars.length; i++) {
         int value = keys[i % keys.length];
         if (value == 0) {
            break;
         }
         chars[i] ^= value;
      }
      names[index] = new String(chars);
      return index;
   }

   /**
    * Nothing to reset here, since scroll is cleared by drawFadingText itself.
    */
   @Override
   public void onReset() {
   }

   @Override
   public double getIndent() {
      // Always 0, so this component reports no indent.
      return 0.0D;
   }

   @Override
   public void onShow() {
   }

   @Override
   public void onHide() {
   }

   @Override
   public void onEvent(CallSiteLinker event) {
   }

   @Override
   public double getSpacing() {
      // Always 0, so this component reports no spacing.
      return 0.0D;
   }
}
