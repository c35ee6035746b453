/*
 * A fluent builder holds a key, hint, label, comparator and a list of Account2 items, and each
 * setter returns the receiver cast to T so that chained calls keep the subclass type. The same
 * class carries a static runtime that turns packed long symbols into classes, fields and methods.
 * decodeIndex maps a symbol to a table slot and decodes that slot's text into symbolNames.
 * resolveClass, resolveField and resolveMethod parse that text and replace the slot's entry in
 * resolvedCache with the reflective result. bootstrapCallSite, linkAndInvoke and resolveHandle
 * link MutableCallSites on their first call, and CallSiteLinkage publishes each bootstrap handle
 * or call site once per cell.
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.UnmodifiableView;

/**
 * T is the concrete builder type, and setters cast this to T without a check, so a subclass should
 * name itself as T or chained calls can fail with ClassCastException at the use site.
 */
public class Builder<T extends Builder<T>> extends Object {

   /**
    * addItem appends to this list in call order, and ArrayList keeps duplicates and accepts null.
    */
   private final List<Account2> items = new ArrayList<>();

   private String key;

   private String hint;

   private String label;

   /**
    * Each slot holds a String until it is first resolved, then the resolved Class, Field or
    * Method. Slot 1 starts as int.class, so it already counts as resolved. Any index from
    * decodeIndex above 4 throws ArrayIndexOutOfBoundsException.
    */
   private static final Object[] resolvedCache = new Object[5];

   /**
    * A non-null entry marks a slot whose text decodeIndex has already decoded, so later calls skip
    * the decoding step.
    */
   private static final String[] symbolNames = new String[5];

   private Comparator<ValueHandle> comparator;

   /**
    * This runs from the static block below, and Java runs static initializers in textual order, so
    * both arrays already exist when it runs.
    */
   private static void initTables() {
      resolvedCache[0] = "";
      resolvedCache[1] = int.class;
      symbolNames[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   /**
    * There is no locking here, so two threads can each call Class.forName for one slot, and both
    * store the result. A failure surfaces as a RuntimeException that carries only the text of the
    * original exception.
    */
   private static Class resolveClass(long sym) {
         int idx = decodeIndex(sym);
         Object rc = resolvedCache[idx];
         try {
            if (rc instanceof String) {
               String symName = symbolNames[idx];
               Class resolvd = Class.forName(symName);
               resolvedCache[idx] = resolvd;
               return resolvd;
            }
         } catch (Exception e) {
            throw new RuntimeException(e.toString());
         }
         return (Class)rc;
   }

   /**
    * Matching is exact: the name, the identity of the return type, the parameter count and the
    * identity of each parameter type. Subtypes and boxing never match, and inherited methods are
    * not seen because only this class's declared methods are scanned.
    */
   private static Method findDeclaredMethod(Class clssToCheck, String mthdName, Class retCls, int pCnt, Class[] pCls ) {
      for (Method m : clssToCheck.getDeclaredMethods()) {
         if (m.getName().equals(mthdName) && m.getReturnType() == retCls) {
            Class[] cls = m.getParameterTypes();
            if (cls.length == pCnt) {
               int j;
               for (j = 0; j < pCnt; j++) {
                  if (cls[j] != pCls[j]) break;
               }
               // j reaches pCnt only when the inner loop finished without a break, meaning every
               // parameter type matched.
               if (j == pCnt) return m;
            }
         }

      }
      return null;
   }

   /**
    * This is a depth-first search, so a method declared by an earlier interface or its
    * superinterfaces wins over one from a later interface.
    */
   private static Method findMethodIn(Class cls, String mthdName, Class retCls, int pCnt, Class[] pCls) {
      Method m = findDeclaredMethod(cls, mthdName, retCls, pCnt, pCls);
      if (m != null) return m;
      Class[] intrfcs = cls.getInterfaces();
      if (intrfcs != null) {
         for (int i = 0; i < intrfcs.length; i++) {
            m = findMethodIn(intrfcs[i], mthdName, retCls, pCnt, pCls);
            if (m != null) return m;
         }
      }
      return null;
   }

   // The top bits of the key select the table slot; the remaining bits hold the XOR key for its symbol name.
   private static int decodeIndex(long v) {
      // An unsigned shift is used, so bits 46 to 63 give the slot number and a negative v still
      // yields a non-negative index.
      int idx2 = (int)(v >>> 46);
      if (symbolNames[idx2] != null) return idx2;

      // A slot that already holds a Class, Field or Method has nothing left to decode.
      Object rc = resolvedCache[idx2];
      if (!(rc instanceof String)) return idx2;
      int j;
      // Bits 42 to 47 choose an offset j that is subtracted from every key byte.
      switch ((int)(v >>> 42) & 63) {
         case 0: j = 16; break;
         case 1: j = 30; break;
         case 2: j = 35; break;
         case 3: j = 17; break;
         case 4: j = 59; break;
         case 5: j = 19; break;
         case 6: j = 14; break;
         case 7: j = 1; break;
         case 8: j = 24; break;
         case 9: j = 8; break;
         case 10: j = 20; break;
         case 11: j = 36; break;
         case 12: j = 23; break;
         case 13: j = 2; break;
         case 14: j = 44; break;
         case 15: j = 0; break;
         case 16: j = 58; break;
         case 17: j = 18; break;
         case 18: j = 51; break;
         case 19: j = 40; break;
         case 20: j = 27; break;
         case 21: j = 57; break;
         case 22: j = 50; break;
         case 23: j = 12; break;
         case 24: j = 52; break;
         case 25: j = 56; break;
         case 26: j = 42; break;
         case 27: j = 32; break;
         case 28: j = 54; break;
         case 29: j = 9; break;
         case 30: j = 26; break;
         case 31: j = 43; break;
         case 32: j = 3; break;
         case 33: j = 33; break;
         case 34: j = 34; break;
         case 35: j = 28; break;
         case 36: j = 10; break;
         case 37: j = 15; break;
         case 38: j = 4; break;
         case 39: j = 5; break;
         case 40: j = 38; break;
         case 41: j = 45; break;
         case 42: j = 49; break;
         case 43: j = 39; break;
         case 44: j = 6; break;
         case 45: j = 62; break;
         case 46: j = 13; break;
         case 47: j = 7; break;
         case 48: j = 63; break;
         case 49: j = 53; break;
         case 50: j = 21; break;
         case 51: j = 11; break;
         case 52: j = 22; break;
         case 53: j = 61; break;
         case 54: j = 29; break;
         case 55: j = 47; break;
         case 56: j = 25; break;
         case 57: j = 48; break;
         case 58: j = 41; break;
         case 59: j = 37; break;
         case 60: j = 31; break;
         case 61: j = 55; break;
         case 62: j = 46; break;
         default:
            j = 60; break;
      }
      byte[] kb = new byte[6];
      for (int i = 0; i < 6; i++) {
         // i = 0 takes bits 35 to 41 and i = 5 takes bits 0 to 6. For example, a group of 5 with j
         // = 16 gives -11, which wraps to 117.
         int k = ((int)(v >>> 7 * (5 - i))) & 0x7F;
         k -= j;
         if (k < 0) k += 128;
         kb[i] = (byte)k;
      }
      char[] rcArr = ((String)rc).toCharArray();
      for (int i = 0; i < rcArr.length; i++) {
         int k = (int)kb[i % kb.length];
         // A zero key byte ends decoding early and leaves the remaining characters unchanged.
         if (k == 0) break;
         rcArr[i] = (char)(rcArr[i] ^ k);
      }
      // resolvedCache still holds the String, so the resolve methods continue to treat the slot as
      // unresolved until they store their result.
      symbolNames[idx2] = new String(rcArr);
      return idx2;
   }

   // The first character of the name selects the kind of member handle to look up.
   private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType bootstrapType, long v) {
      char kind = name.charAt(0);

      Field f = null; Method m = null; MethodHandle ret = null;
      try {
         if (kind == 'U' || kind == '\u00d6' || kind == '$' || kind == '\u00fe') {
            f = resolveField(v);
            Class p0 = f.getDeclaringClass();
            String memName = f.getName();
            Class t0 = f.getType();
            if (kind == 'U') ret = caller.findGetter(p0, memName, t0);
            else if (kind == '\u00d6') ret = caller.findSetter(p0, memName, t0);
            else if (kind == '$') ret = caller.findStaticGetter(p0, memName, t0);
            else ret = caller.findStaticSetter(p0, memName, t0);
         } else {
            m = resolveMethod(v);
            Class p0 = m.getDeclaringClass();
            String memName = m.getName();
            MethodType t0 = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
            if (kind == '\u00f9') ret = caller.findVirtual(p0, memName, t0);
            else if (kind == '\u00a4') ret = caller.findStatic(p0, memName, t0);
            else ret = caller.findSpecial(p0, memName, t0, p0);
         }
         // The call site's last argument is the long symbol, which the member itself does not
         // take, so the handle drops it. For a site of type (Object,long)Object and a getter
         // (Object)X, the long is dropped at index 1.
         return MethodHandles.dropArguments(ret, bootstrapType.parameterCount() - 1, new Class[]{long.class});
      } catch (Exception e) {
         // The message names the exception class and, when lookup got that far, the field or
         // method involved.
         StringBuilder msgBuf = new StringBuilder();
         msgBuf.append(e.getClass().getName()).append(" : ");
         if (f != null) msgBuf.append(f.toString());
         else if (m != null) msgBuf.append(m.toString());
         else msgBuf.append(" null ");
         msgBuf.append(" : ").append(e.toString());
         throw new RuntimeException(msgBuf.toString());
      }
   }

   static {
      initTables();
   }

   /**
    * The decoded text has three parts separated by char 8: a base-36 symbol for the owner class,
    * the field name and a base-36 symbol for the field type. Each class is searched by its
    * declared fields, then its interfaces recursively, then its superclass, and the search fails
    * after java.lang.Object has been checked.
    */
   private static Field resolveField(long sym) {
         int idx = decodeIndex(sym);
         Object rc = resolvedCache[idx];
         if (rc instanceof String) {
            String symName = symbolNames[idx];
            int j0 = symName.indexOf((char)8);
            Class p0 = resolveClass(Long.parseLong(symName.substring(0, j0), 36));
            int j1 = symName.indexOf((char)8, j0 + 1);
            String fldName = symName.substring(j0 + 1, j1);
            Class t0 = resolveClass(Long.parseLong(symName.substring(j1 + 1), 36));
            Field fld = null; Class clssToCheck = p0;
            while(true) {
               fld = findDeclaredField(clssToCheck, fldName, t0);
               if (fld != null) {
                  resolvedCache[idx] = fld;
                  return fld;
               }
               Class[] intrfs = clssToCheck.getInterfaces();
               if (intrfs != null) {
                  for (int i = 0; i < intrfs.length; i++) {
                     fld = findFieldIn(intrfs[i], fldName, t0);
                     if (fld != null) {
                        resolvedCache[idx] = fld;
                        return fld;
                     }
                  }
               }
               if (clssToCheck.getName().equals("java.lang.Object")) {
                  StringBuffer sb = new StringBuffer();
                  sb.append("NoSuchFieldException in ").append(p0.getName()).append(' ').
                     append(t0.getName()).append(' ').append(fldName);
                  throw new RuntimeException(sb.toString());
               }
               clssToCheck = clssToCheck.getSuperclass();
               // When there is no superclass, as for an interface, the search goes on from the
               // class that this fixed symbol resolves to.
               if (clssToCheck == null) clssToCheck = resolveClass(258613371722339L);
            }
         }
         return (Field)rc;
   }

   /**
    * This returns the first declared field whose name matches and whose type is the identical
    * Class, or null if there is none.
    */
   private static Field findDeclaredField(Class clssToCheck, String fldName, Class typ) {
      for (Field f : clssToCheck.getDeclaredFields()) {
         if (f.getName().equals(fldName) && f.getType() == typ) return f;
      }
      return null;
   }

   /**
    * hint is read straight from the field, but label is read through getLabel, so a subclass
    * override decides what gets checked. Both messages are computed before the null check, so the
    * call sites are linked on every call, even when both values are set.
    */
   protected void validate() {
      Objects.requireNonNull(this.hint, stringAt(6365, 329779697291454L));
      Objects.requireNonNull(this.getLabel(), stringAtSecond(6366, 329779697291454L));
   }

   /**
    * Fields work the same way as in findMethodIn: own declared fields first, then a depth-first
    * search of the interfaces.
    */
   private static Field findFieldIn(Class cls, String fldName, Class typ) {
      Field f = findDeclaredField(cls, fldName, typ);
      if (f != null) return f;
      Class[] intrfcs = cls.getInterfaces();
      if (intrfcs != null) {
         for (int i = 0; i < intrfcs.length; i++) {
            f = findFieldIn(intrfcs[i], fldName, typ);
            if (f != null) return f;
         }
      }
      return null;
   }

   /**
    * @return java.lang.String
    */
   public String getHint() {
      return this.hint;
   }

   /**
    * @return T
    * @param hint java.lang.String
    */
   public T setHint(@NotNull String hint) {
      this.hint = hint;
      return (T)this;
   }

   /**
    * The decoded text is the owner symbol, the name, each parameter type symbol and then the
    * return type symbol, with char 8 after each part. For example, for owner, foo, a, b the
    * parameter types are a and the return type is b.
    */
   private static Method resolveMethod(long sym) {
         int idx = decodeIndex(sym);
         Object rc = resolvedCache[idx];
         if (rc instanceof String) {
            String symName = symbolNames[idx];
            int ndx = 0;
            int j0 = symName.indexOf((char)8, ndx);
            Class p0 = resolveClass(Long.parseLong(symName.substring(ndx, j0), 36));
            ndx = j0 + 1; j0 = symName.indexOf((char)8, ndx);
            String mthdName = symName.substring(ndx, j0);

            // Count the separators after the method name: parameter types followed by the return type.
            int sepCount = -1;
            int pIdx = j0;
            do {
               sepCount++; pIdx++;
               pIdx = symName.indexOf((char)8, pIdx);
            } while (pIdx > -1);

            int pCnt = sepCount - 1; Class[] pCls = new Class[pCnt]; Class retCls = null;
            ndx = j0 + 1;
            for (int i = 0; i < sepCount; i++) {
               int ndx2 = symName.indexOf((char)8, ndx);
               retCls = resolveClass(Long.parseLong(symName.substring(ndx, ndx2), 36));
               if (i < pCnt) pCls[i] = retCls;
               ndx = ndx2 + 1;
            }
            // The first pass checks declared methods up the superclass chain, so a class method
            // wins over any interface method of the same signature.
            Method m = null; Class clssToCheck = p0;
            while (true) {
               m = findDeclaredMethod(clssToCheck, mthdName, retCls, pCnt, pCls);
               if (m != null) {
                  resolvedCache[idx] = m;
                  return m;
               }
               if (clssToCheck.getName().equals("java.lang.Object")) {
                  break;
               }
               clssToCheck = clssToCheck.getSuperclass();
               // With no superclass, as for an interface owner, the first pass stops after
               // resolving the fixed fallback class.
               if (clssToCheck == null) {
                  clssToCheck = resolveClass(258613371722339L);
                  break;
               }
            }
            // The second pass checks the interfaces of each class in the chain, walking up from
            // the owner again.
            clssToCheck = p0;
            while (true){
               Class[] intrfcs = clssToCheck.getInterfaces();
               if (intrfcs != null) {
                  for (int i = 0; i < intrfcs.length; i++) {
                     m = findMethodIn(intrfcs[i], mthdName, retCls, pCnt, pCls);
                     if (m != null) {
                        resolvedCache[idx] = m;
                        return m;
                     }
                  }
               }
               if (clssToCheck.getName().equals("java.lang.Object")) {
                  break;
               }
               clssToCheck = clssToCheck.getSuperclass();
               if (clssToCheck == null) {
                  clssToCheck = resolveClass(258613371722339L);
               }
            }
            // This is reached only when neither pass found a match. The message lists the owner,
            // the return type, the name and the parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(p0.getName()).append(' ').
               append(retCls.getName()).append(' ').append(mthdName).append('(');
            for (int i = 0; i < pCnt; i++) {
               sb.append(pCls[i].getName());
               if (i + 1 < pCnt) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
         }
         return (Method)rc;
   }

   /**
    * @return java.lang.String
    */
   public String getKey() {
      return this.key;
   }

   /**
    * @return T
    * @param key java.lang.String
    */
   public T setKey(@NotNull String key) {
      this.key = key;
      return (T)this;
   }

   /**
    * @return Component2[]
    */
   public static Component2[] getRegistry() {
      return _registry_;
   }

   /**
    * @return void
    * @param registry Component2[]
    */
   public static void setRegistry(Component2[] registry) {
      Builder._registry_ = registry;
   }

   private static Component2[] _registry_;

   static {
      // A registry that is already set is kept, and otherwise an array of four null slots is
      // installed.
      if (Builder.getRegistry() == null) Builder.setRegistry(new Component2[4]);
   }

   /**
    * This runs on a call site's first call. The last argument is the long symbol, and a non-Long
    * value throws ClassCastException, which is rethrown. The site is retargeted before this call
    * is invoked, so later calls go straight to the member even if this first invocation throws.
    */
   private static Object linkAndInvoke(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType bootstrapType, Object[] args) {
      try {
         long v = (Long)args[args.length - 1];
         MethodHandle ret = resolveHandle(caller, cs, name, bootstrapType, v);
         cs.setTarget(MethodHandles.explicitCastArguments(ret, bootstrapType));
         // The resolved handle already drops the trailing long, so spreading all args supplies the
         // member's arguments followed by the symbol.
         return ret.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * The cast to T is erased, so the original throwable, checked or not, propagates unchanged. The
    * return type lets callers write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t; // rethrow without declaring checked exceptions
   }


   /**
    * Cell 0 holds the bootstrap handle, cell 1 the stringAt site, cell 2 the site bootstrap handle
    * and cell 3 the stringAtSecond site. Each record holds either a value or an error.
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
       * The compare-and-set lets the first writer win. Losing threads get back the winner's
       * record, even when their own attempt had a different outcome.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on every call, so a cell whose linkage failed keeps
       * failing.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * args are the lookup, the name and the expected MethodType. Errors pass through unchanged,
       * and every other throwable, including the type-check exceptions thrown here, is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!CallSite.class.isInstance(result)) {
               throw new ClassCastException();
            }
            if (!CallSite.class.cast(result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      /**
       * The cast through identity on args[2] means a result that is not an instance of the
       * requested class raises ClassCastException, which is wrapped like any other non-Error
       * throwable.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity(Class.class.cast(args[2])).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      /**
       * A LinkageError cause is returned as it is. Otherwise the later instanceof checks override
       * the default, so for example a NoSuchFieldException becomes a NoSuchFieldError whose cause
       * is the original cause, or the exception itself when it has none.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return LinkageError.class.cast(error.getCause());
         }
         LinkageError result = new IncompatibleClassChangeError(error.getMessage());
         if (error instanceof IllegalAccessException) {
            result = new IllegalAccessError(error.getMessage());
         }
         if (error instanceof NoSuchMethodException) {
            result = new NoSuchMethodError(error.getMessage());
         }
         if (error instanceof NoSuchFieldException) {
            result = new NoSuchFieldError(error.getMessage());
         }
         result.initCause(error.getCause() == null ? error : error.getCause());
         return result;
      }

      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }

   /**
    * The handle is looked up once and published in cell 0. The lookup uses bootstrapType, whose
    * parameters are the same as those of linkAndInvoke.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage published = CallSiteLinkage.cells.get(0);
      if (published == null) {
          try {
             published = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(Builder.class, "", bootstrapType()), null);
          } catch (ReflectiveOperationException failure) {
             published = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(failure));
          } catch (LinkageError failure) {
             published = CallSiteLinkage.keep(0, null, failure);
          }
      }
      return (MethodHandle)published.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The initial target collects every call argument into an Object[] and prepends the caller, the
    * site, the name and the type. For a site of type (Object,long)Object, two arguments are
    * collected and four are inserted in front of them.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType bootstrapType) {
      MutableCallSite cs = new MutableCallSite(bootstrapType);
      try {
         MethodHandle ret = bootstrapHandle();
         int parameterCount = bootstrapType.parameterCount();
         ret = ret.asCollector(Object[].class, parameterCount);
         ret = MethodHandles.insertArguments(ret, 0, caller, cs, name, bootstrapType);
         ret = MethodHandles.explicitCastArguments(ret, bootstrapType);
         cs.setTarget(ret);
         return cs;
      } catch (Exception e) {
         StringBuilder msgBuf = new StringBuilder();
         msgBuf.append("").append(" : ").append(name).append(" : ").append(bootstrapType.toString());
         throw new RuntimeException(msgBuf.toString(), e);
      }
   }

   /**
    * The site in cell 1 has type (int,long)String, and invokeExact requires exactly that type,
    * which the int and long parameters and the String cast provide.
    */
   private static String stringAt(int idx, long sym) {
      CallSiteLinkage published = CallSiteLinkage.cells.get(1);
      if (published == null) {
          try {
             Object cs = CallSiteLinkage.site(siteHandle(), MethodHandles.lookup(), "", siteType());
             published = CallSiteLinkage.keep(1, cs, null);
          } catch (LinkageError failure) {
             published = CallSiteLinkage.keep(1, null, failure);
          }
      }
      try {
          return (String)((CallSite)published.get()).getTarget().invokeExact(idx, sym);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }

   /**
    * This handle is published in cell 2 and has the type built by siteBootstrapType, which
    * CallSiteLinkage.site uses to create the string sites.
    */
   private static MethodHandle siteHandle() {
      CallSiteLinkage published = CallSiteLinkage.cells.get(2);
      if (published == null) {
          try {
             published = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(Builder.class, "", siteBootstrapType()), null);
          } catch (ReflectiveOperationException failure) {
             published = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(failure));
          } catch (LinkageError failure) {
             published = CallSiteLinkage.keep(2, null, failure);
          }
      }
      return (MethodHandle)published.get();
   }

   private static MethodType siteBootstrapType() {
      Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = { int.class, long.class };
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * This works like stringAt, but cell 3 gives it a separate call site, so the two callers link
    * independently.
    */
   private static String stringAtSecond(int idx, long sym) {
      CallSiteLinkage published = CallSiteLinkage.cells.get(3);
      if (published == null) {
          try {
             Object cs = CallSiteLinkage.site(siteHandle(), MethodHandles.lookup(), "", siteType());
             published = CallSiteLinkage.keep(3, cs, null);
          } catch (LinkageError failure) {
             published = CallSiteLinkage.keep(3, null, failure);
          }
      }
      try {
          return (String)((CallSite)published.get()).getTarget().invokeExact(idx, sym);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }

   /**
    * @param cls Account2
    * @return T
    */
   public T addItem(Account2 cls) {
      this.items.add(cls);
      return (T)this;
   }

   /**
    * @return java.util.List<Account2>
    */
   public @UnmodifiableView List<Account2> getItems() {
      return items;
   }

   /**
    * @return java.lang.String
    */
   public String getLabel() {
      return this.label;
   }

   /**
    * @return T
    * @param label java.lang.String
    */
   public T setLabel(@NotNull String label) {
      this.label = label;
      return (T)this;
   }

   /**
    * @return java.util.Comparator<ValueHandle>
    */
   public Comparator<ValueHandle> getComparator() {
      return this.comparator;
   }

   /**
    * @return T
    * @param comparator java.util.Comparator<ValueHandle>
    */
   public T setComparator(@Nullable Comparator<ValueHandle> comparator) {
      this.comparator = comparator;
      return (T)this;
   }
}
