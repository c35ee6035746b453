/*
 * Parses a key and name pair from JSON and links invokedynamic-style call sites to reflectively
 * found methods and fields. Class, field and method references live in five shared slots: cache
 * holds a pending String until a resolver replaces it with the Class, Field or Method, and strings
 * holds the text that decryptSlot decodes from it. bootstrap gives a MutableCallSite a target that
 * sends the first call into a linker shaped like linkAndInvoke. That linker resolves a handle from
 * the call's trailing long key, installs it as the site's target and invokes it. CallSiteLinkage
 * keeps the first handle or site stored at each index.
 */
package app.linkage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

/**
 * Key and name pair read from JSON, together with the helpers that link
 * its call sites to the reflectively resolved methods and fields.
 */
public class CallSiteRef {

  /**
   * Name read from JSON; fromJson returns null rather than an instance whose name is null.
   */
  private final String siteName;
  private final long siteKey;
  /**
   * Shared flag read through isReady and isPending and written through setReady.
   */
  static private boolean ready;
  /**
   * Per-slot entries: a String means not yet resolved, and anything else is the resolved Class,
   * Field or Method, returned as is.
   */
  static private final Object cache[] = new Object[5];
  /**
   * Decoded text of each slot, filled by decryptSlot; a non-null entry tells decryptSlot the slot
   * needs no further decoding.
   */
  static private final String strings[] = new String[5];

  static {
    // Seeds the slot tables before any resolver can read them.
    initTables();
    if (isReady()) {
      setReady(true);
    }
  }

  CallSiteRef(long siteKey, String siteName) {
    this.siteKey = siteKey;
    this.siteName = siteName;
  }

  @Nullable
  @Contract("null -> null")
  static public CallSiteRef fromJson(@Nullable JsonElement element) {
    // Null or JSON null yields null; any other non-object element makes getAsJsonObject throw.
    if (element == null || element.isJsonNull())
      return null;
    final JsonObject jo = element.getAsJsonObject();
    // Both member names come from the string sites; if the key member is missing, get returns null
    // and getAsLong fails with a NullPointerException.
    final CallSiteRef req = new CallSiteRef(jo.get(siteString2(8448, 296454740694675L)).getAsLong(), JsonFields.getString(jo, siteString3(8449, 296454740694675L)));
    return req.getSiteName() != null ? req : null;
  }

  static public boolean isPending() {
    return !isReady();
  }

  public static boolean isReady() {
    return ready;
  }

  public static void setReady(boolean ready) {
    CallSiteRef.ready = ready;
  }

  /**
   * Returns the Class for the key's slot, loading it by its decoded name on first use and storing
   * it over the pending String; a load failure becomes a RuntimeException carrying only the
   * exception text.
   */
  private static Class resolveClass(long keyRef) {
    Class cls = null;
    final int k = decryptSlot(keyRef);
    final Object cached = cache[k];
    try {
      if (cached instanceof String) {
        cls = Class.forName(strings[k]);
        cache[k] = cls;
        return cls;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    cls = (Class)cached;
    return cls;
  }

  /**
   * Linear scan of the declared fields only; a match needs the exact name and an identical type,
   * so a subtype or boxed type does not match. Returns null when none fits.
   */
  private static Field findDeclaredField(Class cz, String name, Class type) {
    final Field[] df = cz.getDeclaredFields();
    int ln = 0;
    while (true) {
      if (ln >= df.length)
        return null;
      if (df[ln].getName().equals(name) && df[ln].getType() == type)
        return df[ln];
      ln++;
    }
  }

  /**
   * Depth-first search of a type and then its superinterfaces, returning the first match found.
   */
  private static Field findFieldDeep(Class clz, String name, Class type) {
    final Field field = findDeclaredField(clz, name, type);
    if (field != null)
      return field;
    final Class[] ifs = clz.getInterfaces();
    for (int i = 0; ifs != null && i < ifs.length; ++i) {
      final Field found = findFieldDeep(ifs[i], name, type);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Resolves a Field from slot text laid out as base-36 class key, backspace, field name,
   * backspace, base-36 type key, and caches the result in the slot.
   */
  private static Field resolveField(long keyRef) {
    Object cached;
    String rcz;
    int k, sk1;
    Class sk0, fieldType, cz2;
    k = decryptSlot(keyRef);
    cached = cache[k];
    if (!(cached instanceof String))
      return (Field)cached;
    rcz = strings[k];
    sk1 = rcz.indexOf('\b');
    // 0x24 is radix 36; the text before the first backspace is the owner's class key.
    sk0 = resolveClass(Long.parseLong(rcz.substring(0, sk1), 0x24));
    int fStart = sk1 + 1;
    sk1 = rcz.indexOf('\b', fStart);
    final String fname = rcz.substring(fStart, sk1);
    int typeStart = sk1 + 1;
    fieldType = resolveClass(Long.parseLong(rcz.substring(typeStart), 0x24));
    cz2 = sk0;
    // Walks the superclass chain, checking each class's own fields first, then its interfaces'
    // fields, then moving to the superclass.
    for (; ; ) {
      // Check if we can find the field directly:
      final Field declared = findDeclaredField(cz2, fname, fieldType);
      if (declared != null) {
        // Field found!
        cached = declared;
        cache[k] = cached;
        return declared;
      }
      final Class[] ifs = cz2.getInterfaces();
      for (int i = 0; ifs != null && i < ifs.length; ++i) {
        final Field inherited = findFieldDeep(ifs[i], fname, fieldType);
        if (inherited != null) {
          cached = inherited;
          cache[k] = cached;
          return inherited;
        }
      }
      // Reaching java.lang.Object without a match ends the search with an error naming the owner,
      // type and field.
      if (cz2.getName().equals("java.lang.Object")){
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(sk0.getName()).append(' ').append(fieldType.getName()).append(' ').append(fname);
        throw new RuntimeException(sb.toString());
      }
      cz2 = cz2.getSuperclass();
      // A null superclass, as when the owner is an interface, continues the walk from the class
      // under a fixed key.
      if (cz2 == null) {
        cz2 = resolveClass(235221806307951L);
      }
    }

  }


  // Decodes the table entry selected by the key in place and returns its slot
  static private int decryptSlot(long keyRef) {
    int m = 0;
    // The top 18 bits pick the slot; keys must select 0 to 4, the size of both tables, or the
    // array access throws.
    final int slot = (int) (keyRef >>> 46);
    final String decoded = strings[slot];
    // A slot already decoded, or already resolved to a non-String, needs no work.
    if (decoded != null) {
      m = slot;
    } else {
      final Object obj = cache[slot];
      if (!(obj instanceof String)) {
        m = slot;
      } else {
        // Bits 42 to 47 pick a shift from this fixed table; for example, the value 5 gives a shift
        // of 7.
        switch ((int) (keyRef >>> 42 & 0x3FL)) {
          case 0:
            m = 54;
            break;
          case 1:
            m = 25;
            break;
          case 2:
            m = 40;
            break;
          case 3:
            m = 39;
            break;
          case 4:
            m = 14;
            break;
          case 5:
            m = 7;
            break;
          case 6:
            m = 4;
            break;
          case 7:
            m = 37;
            break;
          case 8:
            m = 53;
            break;
          case 9:
            m = 11;
            break;
          case 10:
            m = 18;
            break;
          case 11:
            m = 17;
            break;
          case 12:
            m = 20;
            break;
          case 13:
            m = 43;
            break;
          case 14:
            m = 9;
            break;
          case 15:
            m = 55;
            break;
          case 16:
            m = 22;
            break;
          case 17:
            m = 3;
            break;
          case 18:
            m = 33;
            break;
          case 19:
            m = 46;
            break;
          case 20:
            m = 60;
            break;
          case 21:
            m = 5;
            break;
          case 22:
            m = 26;
            break;
          case 23:
            m = 30;
            break;
          case 24:
            m = 6;
            break;
          case 25:
            m = 0;
            break;
          case 26:
            m = 13;
            break;
          case 27:
            m = 16;
            break;
          case 28:
            m = 47;
            break;
          case 29:
            m = 48;
            break;
          case 30:
            m = 52;
            break;
          case 31:
            m = 58;
            break;
          case 32:
            m = 24;
            break;
          case 33:
            m = 50;
            break;
          case 34:
            m = 42;
            break;
          case 35:
            m = 2;
            break;
          case 36:
            m = 51;
            break;
          case 37:
            m = 1;
            break;
          case 38:
            m = 8;
            break;
          case 39:
            m = 61;
            break;
          case 40:
            m = 28;
            break;
          case 41:
            m = 63;
            break;
          case 42:
            m = 38;
            break;
          case 43:
            m = 62;
            break;
          case 44:
            m = 36;
            break;
          case 45:
            m = 32;
            break;
          case 46:
            m = 49;
            break;
          case 47:
            m = 23;
            break;
          case 48:
            m = 44;
            break;
          case 49:
            m = 19;
            break;
          case 50:
            m = 59;
            break;
          case 51:
            m = 27;
            break;
          case 52:
            m = 12;
            break;
          case 53:
            m = 15;
            break;
          case 54:
            m = 21;
            break;
          case 55:
            m = 41;
            break;
          case 56:
            m = 10;
            break;
          case 57:
            m = 29;
            break;
          case 58:
            m = 31;
            break;
          case 59:
            m = 45;
            break;
          case 60:
            m = 56;
            break;
          case 61:
            m = 57;
            break;
          case 62:
            m = 34;
            break;
          default:
            m = 35;
            break;
        }
        final int shift = m;
        int[] keysKey = new int[6];
        for (int i = 0; i < keysKey.length; ++i) {
          // Each of six 7-bit groups of the low 42 bits, highest first, minus the shift and
          // wrapped into 0..127, forms a key byte: a group of 10 with shift 25 gives 10 - 25 + 128
          // = 113.
          keysKey[i] = (int) (keyRef >>> (7 * (5 - i)) & 0x7FL) - shift;
          if (keysKey[i] < 0) {
            keysKey[i] += 128;
          }
        }
        final char[] decrypted = ((String) obj).toCharArray();
        // XORs each char with the key bytes in turn; a zero key byte stops decoding and leaves the
        // rest of the text as stored.
        for (int i = 0; i < decrypted.length; ++i) {
          final int key = keysKey[i % keysKey.length];
          if (key == 0) {
            break;
          }
          decrypted[i] ^= (char) key;
        }
        // The pending String stays in cache, so resolvers still see the slot as unresolved.
        strings[slot] = new String(decrypted);
        m = slot;
      }
    }
    return m;
  }

  /**
   * Joins two decoded string constants with the key, the quoted name and a closing brace.
   */
  @Override
  public String toString() {
    return siteString1(8450, 296454740694675L) +
    siteKey + siteString0(8451, 296454740694675L) +
            siteName + '\'' +
            '}';
  }

  public String getSiteName() {
    return siteName;
  }

  public long getSiteKey() {
    return siteKey;
  }

  /**
   * Resolves a Method from slot text laid out as base-36 class key, backspace, name, backspace,
   * then base-36 type keys each ended by a backspace, with the parameters first and the return
   * type last.
   */
  static private Method resolveMethod(long keyRef) {
    Object cached;
    String rcz;
    int k, sk1;
    Class sk0, cz2;
    k = decryptSlot(keyRef);
    cached = cache[k];
    if (!(cached instanceof String))
      return (Method)cached;
    rcz = strings[k];
    sk1 = rcz.indexOf(8);
    sk0 = resolveClass(Long.parseLong(rcz.substring(0, sk1), 36));
    int fStart = sk1 + 1;
    sk1 = rcz.indexOf(8, fStart);
    final String fname = rcz.substring(fStart, sk1);
    // Counts the backspaces after the name and subtracts one; for P1, P2 and R, each ended by a
    // backspace, three are found and count is 2 parameters.
    int typeIndex = sk1;
    int count = -1;
    do {
      ++count;
      ++typeIndex;
    } while ((typeIndex = rcz.indexOf(8, typeIndex)) > -1);
    --count;
    final Class[] paramTypes = new Class[count];
    Class retType = null;
    // Parameter types come first, the return type last
    for (int i = 0, j = sk1 + 1; i < count + 1; ++i) {
      // The last key read stays in retType; the earlier ones fill paramTypes.
      sk1 = rcz.indexOf(8, j);
      retType = resolveClass(Long.parseLong(rcz.substring(j, sk1), 36));
      if (i < count)
        paramTypes[i] = retType;
      j = sk1 + 1;
    }
    cz2 = sk0;
    // First pass checks the methods declared on the class and on each superclass, stopping at
    // java.lang.Object.
    for (; ; ) {
      // Check if we can find the method directly:
      final Method declared = findMethodExact(cz2, fname, retType, count, paramTypes);
      if (declared != null) {
        // Method found!
        cached = declared;
        cache[k] = cached;
        return declared;
      }
      if (cz2.getName().equals("java.lang.Object")){
        break;
      }
      cz2 = cz2.getSuperclass();
      // Without a superclass, the pass stops after resolving the class under a fixed key.
      if (cz2 == null) {
        cz2 = resolveClass(235221806307951L);
        break;
      }
    }
    // Fall back to the interfaces of the class and its superclasses.
    cz2 = sk0;
    // Second pass searches the interfaces of each class in the same chain, depth first.
    for (; ; ) {
      final Class[] ifs = cz2.getInterfaces();
      if (ifs != null) {
        for (int x = 0; x < ifs.length; ++x) {
          final Method res = findMethodDeep(ifs[x], fname, retType, count, paramTypes);
          if (res != null) {
            cached = res;
            cache[k] = cached;
            return res;
          }
        }

      }
      if (cz2.getName().equals("java.lang.Object")){
        break;
      }
      cz2 = cz2.getSuperclass();
      if (cz2 == null) {
        cz2 = resolveClass(235221806307951L);
      }
    }


    // With no match, the error lists the owner, return type, name and parameter types.
    final StringBuffer sb = new StringBuffer();
    sb.append("NoSuchMethodException in ").append(sk0.getName()).append(' ').append(retType.getName()).append(' ').append(fname).append('(');
    for (int i = 0; i < count; ++i) {
      sb.append(paramTypes[i].getName());
      if (i + 1 < count)
        sb.append(',').append(' ');
    }
    sb.append(')');
    throw new RuntimeException(sb.toString());
  }
  /**
   * Uses the same depth-first order as findFieldDeep, for methods.
   */
  private static Method findMethodDeep(Class clz, String name, Class returnType, int tc, Class ts[]) {
    final Method method = findMethodExact(clz, name, returnType, tc, ts);
    if (method != null)
      return method;
    final Class[] ifs = clz.getInterfaces();
    for (int i = 0; ifs != null && i < ifs.length; ++i) {
      final Method found = findMethodDeep(ifs[i], name, returnType, tc, ts);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Checks declared methods only; the name, the return type and every parameter type must be
   * identical classes, and the first such method in getDeclaredMethods order wins.
   */
  private static Method findMethodExact(Class cz, String name, Class returnType, int tc, Class ts[]) {
    final Method[] df = cz.getDeclaredMethods();
    methods:
    for (int ln = 0; ln < df.length; ++ln) {
      if (!df[ln].getName().equals(name) || df[ln].getReturnType() != returnType) {
        continue;
      }
      final Class[] pt = df[ln].getParameterTypes();
      if (pt.length == tc) {
        for (int z = 0; z < tc; ++z) {
          if (pt[z] != ts[z]) {
            continue methods;
          }
        }
        return df[ln];
      }
    }
    return null;
  }


  /**
   * Runs on a site's first call; the trailing argument must be a boxed long key, or the cast
   * throws.
   */
  private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String methodName, MethodType type, Object[] args) {
    try {
      final MethodHandle mh = resolveHandle(lookup, site, methodName, type, (long) args[args.length - 1]);
      // Installs the resolved handle, cast to the site's type, so later calls skip this method.
      site.setTarget(MethodHandles.explicitCastArguments(mh, type));
      // Performs this first call by spreading the array over the new handle.
      return mh.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable e) {
      // rethrow passes the original Throwable on unchanged, checked ones included.
      throw rethrow(e);
    }
  }

  /**
   * Turns the first char of the call name and a key into a handle for a method or a field.
   */
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String methodName, MethodType type, long keyRef) {

    final char ch = methodName.charAt(0);
    Method resMethod = null;
    Field resField = null;
    try {
      final MethodHandle mh;

      // Codes 192, 211, 86 and 229 select field access, any other a method
      if (ch != 192 && ch != 211 && ch != 86 && ch != 229) {
        resMethod = resolveMethod(keyRef);
        final Class owner = resMethod.getDeclaringClass();
        final String name = resMethod.getName();
        final MethodType methodType = MethodType.methodType(resMethod.getReturnType(), resMethod.getParameterTypes());
        // 'T' gives a virtual call, 'N' a static one, and any other char a special call with the
        // owner as the caller class.
        if (ch == 'T') {
          mh = lookup.findVirtual(owner, name, methodType);
        } else if (ch == 'N') {
          mh = lookup.findStatic(owner, name, methodType);
        } else {
          mh = lookup.findSpecial(owner, name, methodType, owner);
        }
      } else {
        resField = resolveField(keyRef);
        final Class owner = resField.getDeclaringClass();
        final String name = resField.getName();
        final Class fieldType = resField.getType();
        if (ch == 192) {
          mh = lookup.findGetter(owner, name, fieldType);
        } else if (ch == 211) {
          mh = lookup.findSetter(owner, name, fieldType);
        } else if (ch == 86) {
          mh = lookup.findStaticGetter(owner, name, fieldType);
        } else {
          mh = lookup.findStaticSetter(owner, name, fieldType);
        }
      }
      // Adds an ignored long at the last position so the handle accepts the trailing key; a getter
      // (Owner)Type on a site (Object,long)Object becomes (Owner,long)Type.
      return MethodHandles.dropArguments(mh, type.parameterCount() - 1, (long.class));
    } catch (Exception ex) {
      // Lookup or resolution failures become a RuntimeException naming the exception class, the
      // member resolved so far or null, and the message.
      final String cls = ex.getClass().getName();
      final StringBuilder msg = new StringBuilder();
      msg.append(cls).append(' ').append(':').append(' ').
              append( resField != null ? resField.toString() : resMethod != null ? resMethod.toString() : " null ")
              .append(' ').append(':').append(' ').append(ex.toString());

      throw new RuntimeException(msg.toString());
    }
  }

  /**
   * Slot 1 is preset to int with its text already filled, so it skips decoding; the other four
   * slots start pending.
   */
  private static void initTables() {
    cache[0] = "";
    cache[1] = Integer.TYPE;
    strings[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  /**
   * The generic cast lets any Throwable escape without a throws clause; callers write throw
   * rethrow(e) so the compiler sees the method end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }

  /**
   * Looks up a static handle shaped like linkAndInvoke once for cell 0; a lookup failure is stored
   * as a LinkageError and thrown again by get on every call.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(CallSiteRef.class, "", bootstrapType()), null);
      }
      catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(reflectiveOperationException));
      }
      catch (LinkageError linkageError) {
        linkage = CallSiteLinkage.keep(0, null, linkageError);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] arrclass = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(Object.class, arrclass);
  }

  /**
   * Builds an (int,long)String call site from siteBootstrap once for cell 1 and invokes its
   * target; siteString1, siteString2 and siteString3 do the same with cells 3, 4 and 5.
   */
  private static String siteString0(int n, long l) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(1, CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError linkageError) {
        linkage = CallSiteLinkage.keep(1, null, linkageError);
      }
    }
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
    }
    catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  /**
   * Cell 2 holds the static (Lookup,String,MethodType)CallSite handle used to build each string
   * site.
   */
  private static MethodHandle siteBootstrap() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(CallSiteRef.class, "", siteBootstrapType()), null);
      }
      catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(reflectiveOperationException));
      }
      catch (LinkageError linkageError) {
        linkage = CallSiteLinkage.keep(2, null, linkageError);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType siteBootstrapType() {
    Class<?>[] arrclass = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, arrclass);
  }

  private static MethodType stringSiteType() {
    Class<?>[] arrclass = new Class[]{Integer.TYPE, Long.TYPE};
    return MethodType.methodType(String.class, arrclass);
  }

  private static String siteString1(int n, long l) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError linkageError) {
        linkage = CallSiteLinkage.keep(3, null, linkageError);
      }
    }
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
    }
    catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String siteString2(int n, long l) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError linkageError) {
        linkage = CallSiteLinkage.keep(4, null, linkageError);
      }
    }
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
    }
    catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String siteString3(int n, long l) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError linkageError) {
        linkage = CallSiteLinkage.keep(5, null, linkageError);
      }
    }
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
    }
    catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  /**
   * Gives a new MutableCallSite a target that collects the call's arguments into an Object[] and
   * calls the linker with the lookup, site, name and type bound first.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
    final MutableCallSite mcs = new MutableCallSite(mt);
    try {
      // For a site (Object,long)Object, asCollector adds two Object parameters, insertArguments
      // binds the first four, and the cast restores (Object,long)Object.
      final MethodHandle mh = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, mt.parameterCount()), 0, lookup, mcs, name, mt), mt);
      mcs.setTarget(mh);
    } catch (Exception ex) {
      // Linking failures are wrapped with the name and type for context.
      throw new RuntimeException("" + " : " + name + " : " + mt.toString(), ex);
    }
    return mcs;
  }


  /**
   * Holds a value, or the LinkageError met while producing it, one per index in cells.
   */
  private static final class CallSiteLinkage {

    /**
     * Six cells: 0 and 2 hold handles, while 1, 3, 4 and 5 hold string call sites.
     */
    final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
      // Only the first linkage stored for a slot sticks; a thread that loses the race gets the
      // winner's.
      cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
      return cells.get(slot);
    }

    /**
     * A stored error is thrown again on each call instead of retrying the lookup.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Calls the bootstrap and requires a CallSite whose target type equals args[2]; Errors pass
     * through, and any other Throwable is wrapped in BootstrapMethodError.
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
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Requires a bootstrap that takes a Lookup first and at least two arguments, and casts its
        // result to the class in args[2].
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError, or returns its cause when that
     * already is one; other exceptions become an IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError)exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      // The cause is the original cause when there is one, else the exception itself.
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    /**
     * Same unchecked rethrow as rethrow, used by the string sites.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T)throwable;
    }
  }
}
