/*
 * Shows a scrollable list of children inside a scissor region matching the panel bounds, and draws
 * a muted placeholder label near the left edge when the list is empty. The panel's display strings
 * come from call sites that are linked lazily: each decodeStringSite variant builds its CallSite
 * once through bootstrapHandle, stores it in a slot of CallSiteLinkage.cells, and invokes its
 * target with an index and a long key. Member lookups go through resolveField, resolveMethod and
 * resolveClass. These read per-slot specs from nameCache after tableIndex has turned a raw cached
 * String into readable text, and they store the resolved Class, Field or Method back into
 * linkCache. The static initializer runs initTables before any of these lookups can be made.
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

public class MainPanel extends ShadowPainter {

  /**
   * The placeholder is scaled to 0.75 and fetched through slot 0 each time a panel is constructed;
   * it is drawn only when the panel has no children.
   */
  private WrappedLabel scrollBar2 = new WrappedLabel(decodeStringSite(72, 324214619469420L), 0.75, Palette.MUTED_TEXT);
  /**
   * The field starts false, but the constructor switches it on.
   */
  private boolean clipping;

  /** Whether the messages are cut off at the panel's edges. */
  public void setClipping(boolean clipping) {
    this.clipping = clipping;
  }

  @Override
  public void renderChildren() {
    if (!clipping) {
      super.renderChildren();
      return;
    }
    // The scissor rectangle is the panel's own bounds, and the pop sits in finally so the scissor
    // stack stays balanced even when a child throws while rendering.
    GLColor.pushScissor(getX(), getY(), getWidth(), getHeight());
    try {
      super.renderChildren();
    } finally {
      GLColor.popScissor();
    }
  }

  public void render(ToolbarPanel panel) {
    // In wide mode the toolbar is added with one constraint string fetched through slot 3;
    // otherwise it is added with no constraints.
    if (panel.isWideMode()) {
      this.add(panel, new Object[]{decodeStringSiteB(74, 324214619469420L)});
    } else {
      this.add(panel, new Object[0]);
    }

  }

   @Override
   public void draw() {

      super.draw();

      // The placeholder is drawn after the base painting and only while the list is empty.
      if (getChildren().isEmpty()) {

         scrollBar2.setCentered(false);
         scrollBar2.setScale(0.75);
         scrollBar2.setX(getX() + 5.0D);
         // The placeholder is vertically centred in the height left after 40 units are set aside;
         // a 200-high panel puts it 80 below the top.
         scrollBar2.setY(getY() + (getHeight() - 40.0D) / 2.0D);
         scrollBar2.draw();
      }

   }

   public MainPanel(double width, double height) {
      super(width, height);
      // The wrap limit of width minus 10 matches the 5-unit left margin used in draw, which leaves
      // the same margin on the right.
      this.scrollBar2.setLimit(width - 10.0D);
      // The minimum height is fixed to the height given at construction, so the panel does not
      // shrink below it.
      this.setMinHeight(this.getHeight());
      this.setScrollable(true);
      this.setCentered(false);
      this.setListener(new Listener8(this));
      ChildManager options = this.getOptions();
      options.setShowHeader(false);
      options.setShowFooter(false);
      options.setShowBorder(false);
      options.setShowBackground(false);
      options.setShowScrollbar(false);
      // Clipping is turned on here, so children outside the bounds are cut off by renderChildren.
      this.setClipping(true);
      this.getOptions().setTitle(decodeStringSiteC(73, 324214619469420L));
   }
   /**
    * Memoises a static method of type (Lookup, String, MethodType) returning CallSite in cell 1. A
    * lookup failure is stored as a LinkageError, and get() rethrows it on this call and on every
    * later one, so both success and failure are permanent.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
      if (linkage == null) {
         try {

            linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(MainPanel.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException failure) {
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(1, (Object)null, error);

         }
      }

      return (MethodHandle)linkage.get();
   }

   /**
    * This is the standard bootstrap shape, taking a lookup, a call name and a call type and
    * returning a CallSite.
    */
   private static MethodType bootstrapType() {
      Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, types);
   }


   /**
    * Every string call site in this class has the type (int, long) returning String.
    */
   private static MethodType decodeStringType() {
      Class<?>[] types = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, types);
   }

   /**
    * Memoises the collector handle in cell 2 in the same way as bootstrapHandle, including the
    * permanent failure that is kept.
    */
   private static MethodHandle collectorHandle() {
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
      if (linkage == null) {
         try {

            linkage = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(MainPanel.class, "", collectorType()), (LinkageError)null);
         } catch (ReflectiveOperationException failure) {
            linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(failure));
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(2, (Object)null, error);

         }
      }

      return (MethodHandle)linkage.get();


   }


   /**
    * These parameters match invokeBootstrap's: lookup, site, name, call type and the collected
    * call arguments, returning Object.
    */
   private static MethodType collectorType() {
      Class<?>[] types = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, types);
   }


   /**
    * Creates a MutableCallSite whose first target gathers the call's own arguments into an
    * Object[] and prepends lookup, site, name and type before calling the collector, which can
    * then relink the site. For a call type (int, long) returning String, asCollector gathers the
    * two arguments, and explicitCastArguments adapts the Object result to String.
    */
   private static CallSite bootstrapCallSite(Lookup lookup, String name, MethodType type) {

      MutableCallSite site = new MutableCallSite(type);

      try {

         MethodHandle target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(collectorHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type);

         site.setTarget(target);


         return site;
      } catch (Exception e) {

         // Any failure while building the site is rethrown with the call name and type in the
         // message.
         throw new RuntimeException(" : " + name + " : " + type.toString(), e);
      }
   }

   public static String[] getStrings() {
      return strings;

   }

   /**
    * The static initializer installs a 5-element array if nothing has been set.
    */
   public static void setStrings(String[] values) {
      strings = values;

   }

   /**
    * Holds either a linked value or the LinkageError that stopped linking. Its cells array has 5
    * slots: 0, 3 and 4 hold the string call sites, 1 the bootstrap handle and 2 the collector
    * handle.
    */
   private static final class CallSiteLinkage {
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {

         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object val, LinkageError error) {
         // compareAndSet installs an entry only into an empty slot, so when threads race the first
         // entry wins. The slot is then read back so that every caller uses the winner, even a
         // caller whose own entry was dropped.
         cells.compareAndSet(cell, (CallSiteLinkage) null, new CallSiteLinkage(val, error));


         return (CallSiteLinkage) cells.get(cell);
      }

      /**
       * A stored error is thrown again on every access rather than being cleared.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap handle and accepts the result only if it is a CallSite whose target type
       * equals args[2], the requested MethodType. Errors propagate unchanged, and any other
       * throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootPtr, Object... args) {
         try {
            Object result = bootPtr.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {

            throw new BootstrapMethodError(thrown);
         }
      }



      static Object constant(MethodHandle ptr, Object... args) {
         try {
            if (ptr.type().parameterCount() < 2 || ptr.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)args[2]).invoke(ptr.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

      }

      /**
       * Turns a reflective exception into the matching LinkageError. A cause that is already a
       * LinkageError is returned as is. Otherwise IllegalAccessException becomes
       * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
       * becomes NoSuchFieldError, and anything else becomes IncompatibleClassChangeError, with the
       * original cause, or else the exception itself, attached.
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
            return (LinkageError)error;
         }
      }

      /**
       * The cast to T is erased, so a checked throwable leaves unwrapped; the RuntimeException
       * return type lets callers write throw pass(e) so the compiler sees the branch end.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {

         throw (T) t;
      }


      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(5);
   }

   private static HookException passThrough(HookException exception) {
      return exception;
   }

   /**
    * Set through setStrings and read through getStrings.
    */
   private static String[] strings;
   /**
    * Readable spec text per slot, filled in by tableIndex on first use.
    */
   private static final String[] nameCache = new String[5];
   /**
    * Each slot holds either a raw String that is not yet resolved, or the resolved Class, Field or
    * Method that replaces it.
    */
   private static final Object[] linkCache = new Object[5];

   /**
    * Links slot 0 once and then calls its target with the exact type (int, long) returning String.
    * If linking fails, the LinkageError is kept and rethrown on every later call.
    */
   private static String decodeStringSite(int index, long caps) {
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call type to match exactly, so the result is cast to String and
         // the arguments stay int and long; any throwable is rethrown unchanged through pass.
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, caps);
      } catch (Throwable error) {
         throw CallSiteLinkage.pass(error);
      }
   }

   /**
    * Same pattern as decodeStringSite, but with its own call site in cell 3.
    */
   private static String decodeStringSiteB(int index, long caps) {
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, caps);
      } catch (Throwable error) {
         throw CallSiteLinkage.pass(error);
      }
   }

   /**
    * Same pattern as decodeStringSite, but with its own call site in cell 4.
    */
   private static String decodeStringSiteC(int index, long caps) {
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, caps);
      } catch (Throwable error) {
         throw CallSiteLinkage.pass(error);
      }
   }

   static {
      // The tables must be filled before any lookup runs through tableIndex.
      initTables();
      if (getStrings() == null) {
         setStrings(new String[5]);
      }
   }

   /**
    * The spec is class key, separator, field name, separator, type key, with both keys in base 36
    * and the character with code 8 as the separator. The search checks the class's declared
    * fields, then its interfaces recursively, then moves up the superclass chain. Reaching
    * java.lang.Object without a match throws a RuntimeException naming the class, type and field.
    * A match replaces the raw String in linkCache, so later calls return it straight away.
    */
   private static Field resolveField(long lookup) {
      int sid = tableIndex(lookup);
      Object cached = linkCache[sid];
      if (cached instanceof String) {
         String spec = nameCache[sid];
         int sep = spec.indexOf(8);
         Class cls = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
         int sep2 = spec.indexOf(8, sep + 1);
         String fname = spec.substring(sep + 1, sep2);
         String fvalue = spec.substring(sep2 + 1);
         Class ftype = resolveClass(Long.parseLong(fvalue, 36));
         Class q = cls;

         while(true) {
            Field f = findDeclaredField(q, fname, ftype);
            if (f != null) {
               linkCache[sid] = f;
               return f;
            }

            Class[] ifaces = q.getInterfaces();
            if (ifaces != null) {
               for(int i = 0; i < ifaces.length; ++i) {
                  Field result = findField(ifaces[i], fname, ftype);
                  if (result != null) {
                     linkCache[sid] = result;
                     return result;
                  }
               }
            }

            if (q.getName().equals("java.lang.Object")) {
               String errorTxt = "NoSuchFieldException in " + cls.getName() + ' ' + ftype.getName() + ' ' + fname;
               throw new RuntimeException(errorTxt);
            }

            q = q.getSuperclass();
            // When there is no superclass, the walk continues from a class resolved from a fixed
            // key.
            if (q == null) {
               q = resolveClass(246979607137433L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * Depth-first search through the declared fields and then through each interface in turn; it
    * returns null when nothing matches.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findField(interfaces[i], name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * The name must be equal and the type must be the identical Class, so a field of a subtype or
    * supertype does not match.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      int count = fields.length;

      for(int i = 0; i < count; ++i) {
         Field field;
         if ((field = fields[i]).getName().equals(name)) {
            if (field.getType() == type) {
               return field;
            }
         }
      }

      return null;
   }

   /**
    * After the class key and name, the spec lists type entries in base 36, each followed by the
    * separator, and the last entry is the return type. With one parameter and a return type there
    * are two separators after the name, so typeCount is 2 and paramCount is 1. Declared methods
    * along the superclass chain are searched first, then the interfaces of each class in the
    * chain. A miss throws with the full signature, and a match replaces the raw String in
    * linkCache.
    */
   private static Method resolveMethod(long lookup) {
      int sid = tableIndex(lookup);
      Object cached = linkCache[sid];
      if (cached instanceof String) {
         String spec = nameCache[sid];
         int pos = spec.indexOf(8);
         Class cls = resolveClass(Long.parseLong(spec.substring(0, pos), 36));
         int pos2 = spec.indexOf(8, pos + 1);
         String mname = spec.substring(pos + 1, pos2);
         // counts the type entries after the name; the last one is the return type
         int typeCount = -1;
         int i = pos2;
         do {
            ++typeCount;
            ++i;
         } while ((i = spec.indexOf(8, i)) > -1);
         Class ret = null;
         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         i = pos2 + 1;

         for(int j = 0; j < typeCount; ++j) {
            int end = spec.indexOf(8, i);
            // ret ends up as the last entry resolved, and only the entries before it are stored as
            // parameter types.
            ret = resolveClass(Long.parseLong(spec.substring(i, end), 36));
            if (j < paramCount) {
               paramTypes[j] = ret;
            }

            i = end + 1;
         }

         Class q = cls;

         while(true) {
            Method m = findDeclaredMethod(q, mname, ret, paramCount, paramTypes);
            if (m != null) {
               linkCache[sid] = m;
               return m;
            }

            if (q.getName().equals("java.lang.Object")) {
               break;
            }

            q = q.getSuperclass();
            // When there is no superclass, the first pass stops and the interface pass starts
            // again from the original class.
            if (q == null) {
               resolveClass(246979607137433L);
               break;
            }
         }

         q = cls;

         while(true) {
            Class[] ifaces = q.getInterfaces();
            if (ifaces != null) {
               for(int k = 0; k < ifaces.length; ++k) {
                  Method result = findMethod(ifaces[k], mname, ret, paramCount, paramTypes);
                  if (result != null) {
                     linkCache[sid] = result;
                     return result;
                  }
               }
            }

            if (q.getName().equals("java.lang.Object")) {
               // The message lists the parameter type names separated by commas, for example
               // m(int, long).
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(ret.getName()).append(' ').append(mname).append('(');
               int j = 0;

               while(true) {
                  if (j >= paramCount) {
                     sb.append(')');
                     throw new RuntimeException(sb.toString());
                  }

                  sb.append(paramTypes[j].getName());
                  ++j;
                  if (j < paramCount) {
                     sb.append(", ");
                  }
               }
            }

            q = q.getSuperclass();
            if (q == null) {
               q = resolveClass(246979607137433L);
            }
         }
      } else {
         return (Method)cached;
      }
   }

   /**
    * Depth-first over the declared methods and then each interface, returning null when no method
    * matches.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * A method matches only on equal name, identical return type, equal parameter count and
    * identical type at each position. The labelled continue moves on to the next candidate at the
    * first parameter that differs.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int count = methods.length;

      nextMethod:
      for(int i = 0; i < count; ++i) {
         Method method;
         if ((method = methods[i]).getName().equals(name)) {
            if (method.getReturnType() == returnType) {
               Class[] params;
               if ((params = method.getParameterTypes()).length == paramCount) {
                  for(int p = 0; p < paramCount; ++p) {
                     if (params[p] != paramTypes[p]) {
                        continue nextMethod;
                     }
                  }

                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Loads the class named in the slot's spec with Class.forName and caches it. A slot that
    * already holds a resolved object is returned as it is. A loading failure becomes a
    * RuntimeException carrying only the exception's text.
    */
   private static Class resolveClass(long encoded) {
      Class cls = null;
      int sid = tableIndex(encoded);
      Object cached = linkCache[sid];

      try {
         if (cached instanceof String) {
            cls = Class.forName(nameCache[sid]);
            linkCache[sid] = cls;
         } else {
            cls = (Class)cached;
         }
      } catch (Exception ex) {
         throw new RuntimeException(ex.toString());
      }

      return cls;
   }

   /**
    * The first character of the call name picks the access. Codes 229, 108, 232 and 240 give a
    * field getter, setter, static getter and static setter. Code 203 gives a virtual method, 117 a
    * static method, and any other code a special call with the owner as caller.
    */
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Object unused = null;
      Field field = null;
      Method method = null;
      Class owner = null;
      Class fieldType = null;

      try {
         MethodHandle handle;
         String memberName;
         // the first character of the call name selects the kind of member access
         if (kind == 229 || kind == 108 || kind == 232 || kind == 240) {
            field = resolveField(key);
            owner = field.getDeclaringClass();
            memberName = field.getName();
            fieldType = field.getType();
            if (kind == 229) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 108) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 232) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            owner = method.getDeclaringClass();
            memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 203) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 117) {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         }

         // The call site passes the lookup key as its last argument, so an ignored long is
         // inserted there. For a call type with three parameters, the long is dropped at index 2.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder builder = new StringBuilder();
         // The message names the exception class, the resolved member if there is one, and the
         // exception text.
         builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   /**
    * The last collected argument is the boxed long key used to find the member.
    */
   private static Object invokeBootstrap(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {

         MethodHandle handle = resolveHandle(lookup, site, name, type, (Long)args[args.length - 1]);
         // The site is relinked so later calls go straight to the member handle.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));

         // This first call is completed by spreading the collected arguments into the new handle.
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {

         rethrowUnchecked(thrown);

         // rethrowUnchecked always throws, so this return is never reached.
         return null;
      }
   }

   // decodes the cached entry selected by the upper bits of the key and returns its index
   private static int tableIndex(long encoded) {
      // The bits from 46 up choose the slot and must give 0 to 4. A slot that already has readable
      // text, or whose cache entry is not a String, is returned without further work.
      int t = (int)(encoded >>> 46);
      if (nameCache[t] != null) {
         return t;
      } else {
         Object obj = linkCache[t];
         if (!(obj instanceof String)) {
            return t;
         } else {
            // The six bits from 42 to 47 choose a base offset from the table below, and 63 falls
            // to the default.
            int sv = (int)(encoded >>> 42 & 63L);
            int base;
            switch (sv) {
               case 0 -> {
                  base = 50;
               }
               case 1 -> {
                  base = 26;
               }
               case 2 -> {
                  base = 59;
               }
               case 3 -> {
                  base = 2;
               }
               case 4 -> {
                  base = 19;
               }
               case 5 -> {
                  base = 35;
               }
               case 6 -> {
                  base = 17;
               }
               case 7 -> {
                  base = 14;
               }
               case 8 -> {
                  base = 32;
               }
               case 9 -> {
                  base = 22;
               }
               case 10 -> {
                  base = 23;
               }
               case 11 -> {
                  base = 61;
               }
               case 12 -> {
                  base = 42;
               }
               case 13 -> {
                  base = 41;
               }
               case 14 -> {
                  base = 52;
               }
               case 15 -> {
                  base = 0;
               }
               case 16 -> {
                  base = 49;
               }
               case 17 -> {
                  base = 43;
               }
               case 18 -> {
                  base = 5;
               }
               case 19 -> {
                  base = 63;
               }
               case 20 -> {
                  base = 15;
               }
               case 21 -> {
                  base = 12;
               }
               case 22 -> {
                  base = 57;
               }
               case 23 -> {
                  base = 7;
               }
               case 24 -> {
                  base = 27;
               }
               case 25 -> {
                  base = 6;
               }
               case 26 -> {
                  base = 33;
               }
               case 27 -> {
                  base = 58;
               }
               case 28 -> {
                  base = 1;
               }
               case 29 -> {
                  base = 54;
               }
               case 30 -> {
                  base = 46;
               }
               case 31 -> {
                  base = 3;
               }
               case 32 -> {
                  base = 53;
               }
               case 33 -> {
                  base = 31;
               }
               case 34 -> {
                  base = 60;
               }
               case 35 -> {
                  base = 18;
               }
               case 36 -> {
                  base = 10;
               }
               case 37 -> {
                  base = 56;
               }
               case 38 -> {
                  base = 47;
               }
               case 39 -> {
                  base = 38;
               }
               case 40 -> {
                  base = 39;
               }
               case 41 -> {
                  base = 28;
               }
               case 42 -> {
                  base = 30;
               }
               case 43 -> {
                  base = 40;
               }
               case 44 -> {
                  base = 44;
               }
               case 45 -> {
                  base = 37;
               }
               case 46 -> {
                  base = 45;
               }
               case 47 -> {
                  base = 13;
               }
               case 48 -> {
                  base = 16;
               }
               case 49 -> {
                  base = 48;
               }
               case 50 -> {
                  base = 9;
               }
               case 51 -> {
                  base = 55;
               }
               case 52 -> {
                  base = 29;
               }
               case 53 -> {
                  base = 8;
               }
               case 54 -> {
                  base = 36;
               }
               case 55 -> {
                  base = 25;
               }
               case 56 -> {
                  base = 62;
               }
               case 57 -> {
                  base = 21;
               }
               case 58 -> {
                  base = 24;
               }
               case 59 -> {
                  base = 20;
               }
               case 60 -> {
                  base = 34;
               }
               case 61 -> {
                  base = 51;
               }
               case 62 -> {
                  base = 11;
               }
               default -> {
                  base = 4;
               }
            }

            int[] key = new int[6];

            for(int i = 0; i < 6; ++i) {
               // Each of the six 7-bit groups in the low 42 bits, highest first, has the base
               // subtracted modulo 128; a group of 5 with base 10 gives -5+128=123.
               int code = (int)(encoded >>> 7 * (5 - i) & 127L) - base;
               if (code < 0) {
                  code += 128;
               }

               key[i] = code;
            }

            char[] chars = ((String)obj).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               int k = key[i % key.length];
               // A zero key value ends the transformation, leaving the remaining characters as
               // they are.
               if (k == 0) {
                  break;
               }

               // Key values are applied cyclically, so character 6 uses key value 0 again.
               chars[i] = (char)(chars[i] ^ k);
            }

            // Storing the result makes later calls return at the first check, so the
            // transformation runs at most once per slot.
            nameCache[t] = new String(chars);
            return t;
         }
      }
   }

   /**
    * The generic cast is erased, so any throwable, checked or not, is rethrown without wrapping.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Slot 1 starts already resolved to the primitive int class with readable text, while slots 0,
    * 2, 3 and 4 start as unresolved String entries.
    */
   private static void initTables() {
      linkCache[0] = "";
      linkCache[1] = Integer.TYPE;
      nameCache[1] = "java/lang/Integer";
      linkCache[2] = "";
      linkCache[3] = "";
      linkCache[4] = "";
   }

}
