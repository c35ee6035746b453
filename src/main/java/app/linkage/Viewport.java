/*
 * A fixed 100-pixel-wide panel that cannot be resized or dragged, whose constructor adds one child
 * obtained through a dynamically linked string lookup. Most of the class is a static linker.
 * stringSite lazily links a call site through a cached bootstrap handle, and bootstrap builds a
 * MutableCallSite whose first call runs invokeBootstrap. That method resolves a field or method
 * from an encoded long key, rebinds the site to a direct handle and runs it. Keys decode into
 * descriptor strings held in decodedNames, and resolved Class, Field and Method objects replace
 * those strings in resolvedRefs so later lookups skip reflection.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Viewport extends ShadowPainter{

   /**
    * Defaults to 0.0 and is returned unchanged by getPreferredHeight; this class never assigns it.
    */
   double preferredHeight;

   public Viewport() {
      super(100.0D, 0.0D);
      this.setResizable(false);
      this.setMinHeight(24.0D);
      this.setAnchor(Anchor.OUTSIDE);
      // The child comes from stringSite, so the first construction triggers linking of call-site
      // slot 1; if that linking fails, the error is cached and every later construction throws it
      // again.
      this.getChildManager().add(stringSite(2843, 318310343512391L));
      this.setWidth(100.0D);
      this.setDraggable(false);
   }

   // Decodes the table entry selected by the upper bits of the key in place and returns its index.
   private static int decodeName(long encoded) {
      // The top 18 bits of the key select the slot; a slot that already has a decoded name, or
      // whose reference is no longer a String, is returned without decoding.
      int tableIdx = (int) (encoded >>> 46);
      if (decodedNames[tableIdx] != null) return tableIdx;
      Object src = resolvedRefs[tableIdx];
      if (!(src instanceof String)) return tableIdx;
      String s = (String) src;
      // Bits 42 to 47 give a value from 0 to 63 that the switch maps to an offset; 63, the only
      // value without a case, takes the default.
      int mask = (int) ((encoded >>> 42) & 0x3FL);
      int base;
      switch (mask) {
         case  0: base =  9; break; case  1: base = 29; break;
         case  2: base = 32; break; case  3: base =  8; break;
         case  4: base = 12; break; case  5: base = 46; break;
         case  6: base = 51; break; case  7: base = 42; break;
         case  8: base = 19; break; case  9: base = 59; break;
         case 10: base = 53; break; case 11: base = 58; break;
         case 12: base =  3; break; case 13: base =  5; break;
         case 14: base =  1; break; case 15: base = 23; break;
         case 16: base = 33; break; case 17: base = 62; break;
         case 18: base = 18; break; case 19: base = 14; break;
         case 20: base = 28; break; case 21: base = 21; break;
         case 22: base = 27; break; case 23: base = 22; break;
         case 24: base = 17; break; case 25: base = 47; break;
         case 26: base = 31; break; case 27: base = 35; break;
         case 28: base = 55; break; case 29: base = 44; break;
         case 30: base = 63; break; case 31: base = 40; break;
         case 32: base = 61; break; case 33: base = 13; break;
         case 34: base = 16; break; case 35: base = 36; break;
         case 36: base = 25; break; case 37: base = 49; break;
         case 38: base =  7; break; case 39: base = 48; break;
         case 40: base = 30; break; case 41: base = 50; break;
         case 42: base = 11; break; case 43: base = 56; break;
         case 44: base = 60; break; case 45: base = 52; break;
         case 46: base = 24; break; case 47: base = 38; break;
         case 48: base =  4; break; case 49: base = 37; break;
         case 50: base =  2; break; case 51: base =  0; break;
         case 52: base = 43; break; case 53: base = 20; break;
         case 54: base = 10; break; case 55: base = 15; break;
         case 56: base = 41; break; case 57: base =  6; break;
         case 58: base = 57; break; case 59: base = 26; break;
         case 60: base = 34; break; case 61: base = 54; break;
         case 62: base = 39; break;
         default: base = 45; break;
      }
      // The low 42 bits hold six 7-bit groups, most significant first; each minus the offset,
      // wrapped into 0..127, becomes one key value, so a group of 5 with offset 9 gives 5 - 9 =
      // -4, then -4 + 128 = 124.
      int[] key = new int[6];
      for (int i = 0; i < 6; ++i) {
         int v = (int) ((encoded >>> (7 * (5 - i))) & 0x7FL) - base;
         if (v < 0) v += 128;
         key[i] = v;
      }
      char[] arr = s.toCharArray();
      // Each char is XORed with the key value at its position modulo 6; the first zero key value
      // stops the loop and leaves the remaining chars unchanged.
      for (int i = 0; i < arr.length; ++i) {
         int k = key[i % key.length];
         if (k == 0) break;
         arr[i] ^= (char) k;
      }
      // Caching the text makes later calls for this slot return early, while the String in
      // resolvedRefs stays until a resolve method replaces it.
      decodedNames[tableIdx] = new String(arr);
      return tableIdx;
   }

   /**
    * Checks the class's own declared fields, then recurses depth-first through its interfaces,
    * returning the first field with matching name and identical type, or null; superclasses are
    * not visited here.
    */
   private static Field findField(Class cls, String name, Class type) {
      Field f = findDeclaredField(cls, name, type);
      if (f != null) return f;
      Class[] ifaces = cls.getInterfaces();
      if (ifaces != null) {
         for (int i = 0; i < ifaces.length; ++i) {
            f = findField(ifaces[i], name, type);
            if (f != null) return f;
         }
      }
      return null;
   }

   private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long encoded) {
      // The first character of the site name picks the handle kind: 214, 193 and 233 give an
      // instance getter, instance setter and static getter, and 67 a static setter, for a field
      // resolved from the key. For methods, 225 picks virtual, 199 static, and any other value a
      // special invocation with the owner as caller class.
      char ch = name.charAt(0);
      boolean isAccessor = ch == 214 || ch == 193 || ch == 233 || ch == 67;
      Field f = null;
      Method m = null;
      try {
         MethodHandle h;
         if (isAccessor) {
            f = resolveField(encoded);
            Class owner = f.getDeclaringClass();
            String fname = f.getName();
            Class ftype = f.getType();
            if (ch == 214) h = caller.findGetter(owner, fname, ftype);
            else if (ch == 193) h = caller.findSetter(owner, fname, ftype);
            else if (ch == 233) h = caller.findStaticGetter(owner, fname, ftype);
            else h = caller.findStaticSetter(owner, fname, ftype);
         } else {
            m = resolveMethod(encoded);
            Class owner = m.getDeclaringClass();
            String mname = m.getName();
            MethodType mtype = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
            if (ch == 225) h = caller.findVirtual(owner, mname, mtype);
            else if (ch == 199) h = caller.findStatic(owner, mname, mtype);
            else h = caller.findSpecial(owner, mname, mtype, owner);
         }
         // The site type ends with a long that carries the key, so an ignored long is added at
         // that last position to let the target handle accept it.
         return MethodHandles.dropArguments(h, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message names the exception class, the field or method if resolution got that far,
         // and the exception text; the exception itself is not attached as a cause.
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName()).append(" : ");
         if (f != null) sb.append(f.toString());
         else if (m != null) sb.append(m.toString());
         else sb.append(" null ");
         sb.append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }
   /**
    * Slot 1 is preset both as a resolved class and with a decoded name, so decodeName returns
    * early for it and resolveClass returns int.class directly.
    */
   private static void initTables() {
      resolvedRefs [ 0] = "";
      resolvedRefs [ 1] = int.class;
      decodedNames [ 1] = "java/lang/Integer";
      resolvedRefs [ 2] = "";
      resolvedRefs [ 3] = "";
      resolvedRefs [ 4] = "";
   }
   /**
    * The two arrays are parallel by slot and must be created before the static block that fills
    * them, which is why that block follows their declarations.
    */
   private static final Object[] resolvedRefs = new Object [5];
   private static final String[] decodedNames = new String [5];
   static { initTables(); }

   /**
    * Matches the width set in the constructor.
    */
   @Override
   public double getPreferredWidth() {
      return 100.0D;
   }

   @Override
   public double getPreferredHeight() {
      return this.preferredHeight;
   }

   /**
    * Left empty: this panel does no layout, tick, event or content work of its own.
    */
   @Override
   public void onLayout() {
   }

   /**
    * Loads the class named by the decoded slot with Class.forName on first use and stores the
    * Class back, so later calls return it directly; a loading failure becomes a RuntimeException
    * carrying only the exception text.
    */
   private static Class resolveClass(long encoded) {
      int tableIdx = decodeName(encoded);
      Object key = resolvedRefs[tableIdx];
      try {
         if (key instanceof String) {
            Class resolved = Class.forName(decodedNames[tableIdx]);
            resolvedRefs[tableIdx] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      return (Class) key;
   }
   /**
    * Standard three-argument call-site bootstrap shape of lookup, name and type returning
    * CallSite, used to find the string-site bootstrap.
    */
   private static MethodType bootstrapCallSiteType() {
      Class[] arr = new Class[3];
      arr[0] = MethodHandles.Lookup.class;
      arr[1] = String.class;
      arr[2] = MethodType.class;
      return MethodType.methodType(CallSite.class, arr);
   }
   /**
    * The descriptor holds an owner key, the field name and a type key separated by char 8, with
    * both keys in base 36 and resolved through resolveClass.
    */
   private static Field resolveField(long encoded) {
      int tableIdx = decodeName(encoded);
      Object key = resolvedRefs[tableIdx];
      if (key instanceof String) {
         String desc = decodedNames[tableIdx];
         StringBuffer sink = null;
         int start = desc.indexOf(8);
         String s2 = desc.substring(0, start);
         Class owner = resolveClass(Long.parseLong(s2, 36));
         int nameIdx = start + 1;
         int end = desc.indexOf(8, nameIdx);
         String fieldName = desc.substring(nameIdx, end);
         nameIdx = end + 1;
         String typeStr = desc.substring(nameIdx);
         Class fieldType = resolveClass(Long.parseLong(typeStr, 36));
         Class cur = owner;
         Field f;
         Class[] ifaces;
         // At each class this checks declared fields, then interfaces through findField, and stops
         // after java.lang.Object; a null superclass makes the walk continue from a fixed encoded
         // class.
         while (true) {
            if ((f = findDeclaredField(cur, fieldName, fieldType)) != null) {
               resolvedRefs[tableIdx] = f;
               return f;
            }
            if ((ifaces = cur.getInterfaces()) != null) {
               for (int i = 0; i < ifaces.length; ++i) {
                  f = findField(ifaces[i], fieldName, fieldType);
                  if (f != null) {
                     resolvedRefs[tableIdx] = f;
                     return f;
                  }
               }
            }
            if (cur.getName().equals("java.lang.Object")) break;
            cur = cur.getSuperclass();
            if (cur == null) cur = resolveClass(249070062557535L);
         }
         // Reaching here means no class in the chain had a field with that name and exact type.
         sink = new StringBuffer();
         sink.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
         throw new RuntimeException(sink.toString());
      } else {
         return (Field) key;
      }
   }

   @Override
   public void onTick() {
   }

   /**
    * The five-argument bootstrap handle collects all call arguments into an Object[] and is
    * pre-bound with the lookup, this new site, its name and type, so the site's first invocation
    * runs invokeBootstrap with the real arguments.
    */
   private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         MethodHandle bootstrap = bootstrapHandle().asCollector(Object[].class, type.parameterCount());
         bootstrap = MethodHandles.insertArguments(bootstrap, 0, caller, site, name, type);
         site.setTarget(MethodHandles.explicitCastArguments(bootstrap, type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * Matches by name and identical type among this class's own fields only, since
    * getDeclaredFields excludes inherited ones.
    */
   private static Field findDeclaredField(Class cls, String name, Class type) {
      Field[] fields = cls.getDeclaredFields();
      for (Field f : fields) {
         if (f.getName().equals(name) && f.getType() == type) return f;
      }
      return null;
   }
   /**
    * Requires the exact name, identical return type and the same parameter types in order; args
    * must hold at least nargs entries.
    */
   private static Method findDeclaredMethod(Class cls, String name, Class ret, int nargs, Class[] args) {
      Method[] methods = cls.getDeclaredMethods();
      for (Method m : methods) {
         if (m.getName().equals(name) && m.getReturnType() == ret) {
            Class[] params = m.getParameterTypes();
            if (params.length == nargs) {
               boolean match = true;
               int idx = 0;
               while (true) {
                  if (idx >= nargs) break;
                  if (params[idx] != args[idx]) { match = false; break; }
                  ++idx;
               }
               if (match) return m;
            }
         }
      }
      return null;
   }
   /**
    * The key comes from the last argument. The site is retargeted before the first call completes,
    * so later calls go straight to the resolved handle. This call is finished by spreading the
    * collected arguments into that handle, and any throwable is rethrown unwrapped.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] argv) {
      try {
         long encoded = (Long) argv[argv.length - 1];
         MethodHandle handle = resolveHandle(caller, site, name, type, encoded);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, argv.length).invoke(argv);
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }
   /**
    * Matches the exact (int, long) String call made in stringSite.
    */
   private static MethodType stringSiteType() {
      Class[] arr = new Class[2];
      arr[0] = int.class;
      arr[1] = long.class;
      return MethodType.methodType(String.class, arr);
   }
   // Lazily linked call sites and method handles, one cell per slot.
   private static final class CallSiteLinkage {
      /**
       * Slot 0 holds the bootstrap handle, slot 1 the string call site and slot 2 the string-site
       * bootstrap handle; each cell stores either a value or the LinkageError from linking.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * The first compareAndSet from null wins, and a thread that loses returns the stored cell
       * instead of its own, so all callers see the same value or error.
       */
      static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
         cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
         return cells.get(slot);
      }

      /**
       * A stored linkage error is thrown again on every use, so a failed link is not retried.
       */
      Object get() {
         if (error != null) throw error;
         return value;
      }

      /**
       * The bootstrap result must be a CallSite whose target type equals the requested type in
       * args[2]; Errors pass through, and any other throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) throw new java.lang.ClassCastException();
            if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            return result;
         } catch (Error e) {
            throw e;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      /**
       * Runs the bootstrap and passes its result through an identity handle of the type in
       * args[2], which throws if the result does not fit that type; the throw is then wrapped.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error e) {
            throw e;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      /**
       * A LinkageError cause is returned as is; otherwise access, missing-method and missing-field
       * exceptions become the matching Error and anything else an IncompatibleClassChangeError,
       * with the cause or the exception attached.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
         LinkageError mapped = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) mapped = new IllegalAccessError(e.getMessage());
         if (e instanceof NoSuchMethodException) mapped = new NoSuchMethodError(e.getMessage());
         if (e instanceof NoSuchFieldException) mapped = new NoSuchFieldError(e.getMessage());
         mapped.initCause(e.getCause() == null ? e : e.getCause());
         return mapped;
      }

      /**
       * The cast to T is erased, so any throwable, checked or not, is thrown unwrapped; the
       * RuntimeException return type only lets callers write throw pass(e).
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         throw (T) e;
      }
   }
   /**
    * Looks up the static bootstrap once and caches the handle or failure in slot 2; reflective
    * exceptions are converted by failure, so callers only see a LinkageError.
    */
   private static MethodHandle stringSiteHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            MethodHandle h = MethodHandles.lookup().findStatic(Viewport.class, "", bootstrapCallSiteType());
            linked = CallSiteLinkage.keep(2, h, null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(2, null, e);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Same lazy pattern in slot 0, for the five-argument bootstrap that bootstrap binds.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            MethodHandle h = MethodHandles.lookup().findStatic(Viewport.class, "", bootstrapType());
            linked = CallSiteLinkage.keep(0, h, null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(e));
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(0, null, e);
         }
      }
      return (MethodHandle) linked.get();
   }
   /**
    * Lookup, call site, name, type and the collected argument array, returning Object: the shape
    * of invokeBootstrap.
    */
   private static MethodType bootstrapType() {
      Class[] arr = new Class[5];
      arr[0] = MethodHandles.Lookup.class;
      arr[1] = MutableCallSite.class;
      arr[2] = String.class;
      arr[3] = MethodType.class;
      arr[4] = Object[].class;
      MethodType type = MethodType.methodType(Object.class, arr);
      return type;
   }

   /**
    * The descriptor holds an owner key, the method name, then one base-36 key per parameter and a
    * last one for the return type, each followed by char 8.
    */
   private static Method resolveMethod(long encoded) {
      int tableIdx = decodeName(encoded);
      Object key = resolvedRefs[tableIdx];
      if (key instanceof String) {
         String desc = decodedNames[tableIdx];
         int cur = desc.indexOf(8);
         int start = cur;
         String hex = desc.substring(0, start);
         long val = Long.parseLong(hex, 36);
         Class owner = resolveClass(val);
         cur++;
         int end = desc.indexOf(8, cur);
         start = end;
         String methodName = desc.substring(cur, end);
         cur = end;
         // Counts the remaining separators: parameter types followed by the return type.
         int argCount = -1;
         do {
            argCount++;
            cur++;
         } while ((cur = desc.indexOf(8, cur)) > -1);
         // Keys for two parameters and a return type give argCount 3 and two args entries; a
         // method without parameters has argCount 1.
         Class[] args = new Class[argCount - 1];
         Class ret = null;
         cur = start + 1;
         // Every key is resolved into ret, so after the loop ret holds the last one, the return
         // type, while earlier keys fill args.
         for (int i = 0; i < argCount; i++) {
            end = desc.indexOf(8, cur);
            String ds = desc.substring(cur, end);
            long dval = Long.parseLong(ds, 36);
            ret = resolveClass(dval);
            if (i < args.length) args[i] = ret;
            cur = end + 1;
         }
         Method m = null;
         Class cur2 = owner;
         // First pass: declared methods from the owner up to java.lang.Object; if a null
         // superclass ends the chain, a fixed encoded class is resolved and the pass ends.
         while (true) {
            if ((m = findDeclaredMethod(cur2, methodName, ret, args.length, args)) != null) {
               resolvedRefs[tableIdx] = m;
               return m;
            }
            if (cur2.getName().equals("java.lang.Object")) break;
            cur2 = cur2.getSuperclass();
            if (cur2 == null) {
               resolveClass(249070062557535L);
               break;
            }
         }
         cur2 = owner;
         Class[] ifaces;
         // Second pass: each class's interfaces, searched recursively through findMethod, again
         // walking up to java.lang.Object.
         while (true) {
            if ((ifaces = cur2.getInterfaces()) != null) {
               for (int i = 0; i < ifaces.length; ++i) {
                  m = findMethod(ifaces[i], methodName, ret, args.length, args);
                  if (m != null) {
                     resolvedRefs[tableIdx] = m;
                     return m;
                  }
               }
            }
            if (cur2.getName().equals("java.lang.Object")) break;
            cur2 = cur2.getSuperclass();
            if (cur2 == null) cur2 = resolveClass(249070062557535L);
         }
         StringBuffer sink = new StringBuffer();
         sink.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(methodName).append('(');
         // Lists the argCount - 1 parameter types, comma-separated, in the error message.
         for (int i = 0; i < argCount - 1; ) {
            sink.append(args[i].getName());
            ++i;
            if (i < argCount - 1) sink.append(", ");
         }
         sink.append(')');
         throw new RuntimeException(sink.toString());
      } else {
         return (Method) key;
      }
   }
   /**
    * Links slot 1 once by running the string-site bootstrap with this class's lookup and the (int,
    * long) String type, then calls the site's current target with exact types. A cached
    * LinkageError is thrown again, and other failures propagate unwrapped through pass.
    */
   private static String stringSite(int id, long seed) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            MethodHandle bootstrap = stringSiteHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Object site = CallSiteLinkage.site(bootstrap, lookup, "", stringSiteType());
            linked = CallSiteLinkage.keep(1, site, null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(1, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   /**
    * Own declared methods first, then interfaces depth-first; superclasses are walked by
    * resolveMethod instead.
    */
   private static Method findMethod(Class cls, String name, Class ret, int nargs, Class[] args) {
      Method m = findDeclaredMethod(cls, name, ret, nargs, args);
      if (m != null) return m;
      Class[] ifaces = cls.getInterfaces();
      if (ifaces != null) {
         for (int i = 0; i < ifaces.length; ++i) {
            m = findMethod(ifaces[i], name, ret, nargs, args);
            if (m != null) return m;
         }
      }
      return null;
   }
   /**
    * Same unwrapped rethrow as CallSiteLinkage.pass, used by invokeBootstrap.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
      throw (T) e;
   }
   @Override
   public void onEvent(CallSiteLinker context) {
   }
   @Override
   public void updateContent() {
   }
}
