/*
 * Answers block queries by choosing, from a cached config value, between a SiteLinker2 call, a
 * data-bit test and a dynamic accessor lookup, and carries its own call-linking machinery. Encoded
 * text in resolvedCache is decoded once by decodeIndex into stringTable, then resolved into a
 * Class, Field or Method, and the slot is overwritten with the result. The three-argument
 * bootstrap c builds a MutableCallSite whose first call reaches the five-argument c, which reads a
 * trailing long token, builds a direct handle and retargets the site so later calls skip linking.
 * CallLinkage keeps each bootstrap handle, call site or linking failure in a shared slot, and the
 * first writer wins.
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

public class DynamicLinker23 extends BlockType2
{
  public DynamicLinker23(Object param) {
    super(param);
  }

  public Direction2 evaluate(BodyHandle state, int x, int y, int z) {
    // From config value 35 upward the result comes straight from SiteLinker2.call on the app root,
    // the unwrapped state and the packed position; lower values take the accessor path below.
    if (Config3.getCachedValue() >= 35) return new Direction2(SiteLinker2.call(AppContext2.getInstance().root, state.unwrap(), PackedPosition.of(x, y, z).unwrap()));

    PackedPosition loc = PackedPosition.of(x, y, z);
    MapLookup s = state.getRegion(loc);
    // The accessor receives the region, the state and the position, all unwrapped, and its result
    // is wrapped in a MapLookup so the ListFactory key can be read from it.
    return new Direction2(new MapLookup(AppContext2.getInstance().dynamicAccessor.invoke(handle, s.unwrap(), state.unwrap(), loc.unwrap())).findValue(ListFactory.key()));
  }

  public boolean matchesName(BodyHandle state, int x, int y, int z) {
    if (Config3.getCachedValue() >= 35) {
      Object value = state.getRegion(PackedPosition.of(x, y, z)).findValue(DynamicLinker23.newContext());
      // A missing value counts as a match; otherwise its text must equal the decoded string.
      return value == null ? true : value.toString().equals(decodeString1(4151, 287535678112241L));
    }
    // At config value exactly 13 the test is bit 8 of the stored data: data 12 gives 12 & 8 = 8,
    // so false; data 4 gives 0, so true.
    if (Config3.getCachedValue() == 13) {
      return (state.getData(x, y, z) & 8) == 0;
    }

    PackedPosition loc = PackedPosition.of(x, y, z);
    MapLookup s = state.getRegion(loc);
    // Same accessor path as evaluate, but the value is read with a fresh context key from
    // newContext.
    Object value = new MapLookup(AppContext2.getInstance().dynamicAccessor.invoke(handle, s.unwrap(), state.unwrap(), loc.unwrap())).findValue(DynamicLinker23.newContext());
    return value == null ? true : value.toString().equals(decodeString2(4152, 287535678112241L));
  }

  /**
   * Each slot first holds encoded text (slot 1 holds the int class) and is replaced by the Class,
   * Field or Method once resolved; a slot that is no longer a String is treated as resolved.
   */
  private static final Object[] resolvedCache = new Object[5];
  /**
   * Holds decoded text per slot; a non-null entry means decodeIndex already ran for that slot and
   * will not decode it again.
   */
  private static final String[]   stringTable   = new String[5];

  static { initStrings(); }

  private static void initStrings() {
    resolvedCache[0] = "\u0016\u0019d";
    // Slot 1 is resolved ahead of time to the primitive int class, and setting its stringTable
    // entry makes decodeIndex return early for it.
    resolvedCache[1] = Integer.TYPE; stringTable[1] = "java/lang/Integer";
    resolvedCache[2] = "TI*d?L_F;+BTLA2b";
    resolvedCache[3] = "dKVlTRoDG#5\\dOCy";
    resolvedCache[4] = "3a|\u001506lvw.;5\rs/Rkurd&\u0011PwrlpT-wtj|.";
  }

  /**
   * Returns the slot index carried in the top 18 bits of the token, decoding that slot's text into
   * stringTable on first use. Bits 42 to 47 choose a shift from the switch, and the low 42 bits
   * give six 7-bit values, each reduced by that shift modulo 128.
   */
  private static int decodeIndex(long token) {
    int index = (int)(token >>> 46);
    if (stringTable[index]   != null) return index;
    // A slot already holding a Class, Field or Method needs no text.
    if (!(resolvedCache[index] instanceof String)) return index;

    int delta;
    switch ((int)((token >>> 42) & 63)) {
      case 0x00: delta = 0x01; break;
      case 0x01: delta = 0x2b; break;
      case 0x02: delta = 0x09; break;
      case 0x03: delta = 0x36; break;
      case 0x04: delta = 0x1a; break;
      case 0x05: delta = 0x2f; break;
      case 0x06: delta = 0x15; break;
      case 0x07: delta = 0x33; break;
      case 0x08: delta = 0x17; break;
      case 0x09: delta = 0x13; break;
      case 0x0a: delta = 0x18; break;
      case 0x0b: delta = 0x30; break;
      case 0x0c: delta = 0x1e; break;
      case 0x0d: delta = 0x14; break;
      case 0x0e: delta = 0x07; break;
      case 0x0f: delta = 0x16; break;
      case 0x10: delta = 0x12; break;
      case 0x11: delta = 0x24; break;
      case 0x12: delta = 0x1b; break;
      case 0x13: delta = 0x2d; break;
      case 0x14: delta = 0x0a; break;
      case 0x15: delta = 0x1d; break;
      case 0x16: delta = 0x03; break;
      case 0x17: delta = 0x0d; break;
      case 0x18: delta = 0x3f; break;
      case 0x19: delta = 0x3b; break;
      case 0x1a: delta = 0x27; break;
      case 0x1b: delta = 0x35; break;
      case 0x1c: delta = 0x26; break;
      case 0x1d: delta = 0x3d; break;
      case 0x1e: delta = 0x0f; break;
      case 0x1f: delta = 0x2c; break;
      case 0x20: delta = 0x25; break;
      case 0x21: delta = 0x10; break;
      case 0x22: delta = 0x00; break;
      case 0x23: delta = 0x0e; break;
      case 0x24: delta = 0x34; break;
      case 0x25: delta = 0x3e; break;
      case 0x26: delta = 0x06; break;
      case 0x27: delta = 0x0b; break;
      case 0x28: delta = 0x19; break;
      case 0x29: delta = 0x20; break;
      case 0x2a: delta = 0x21; break;
      case 0x2b: delta = 0x3c; break;
      case 0x2c: delta = 0x11; break;
      case 0x2d: delta = 0x02; break;
      case 0x2e: delta = 0x08; break;
      case 0x2f: delta = 0x1c; break;
      case 0x30: delta = 0x37; break;
      case 0x31: delta = 0x1f; break;
      case 0x32: delta = 0x23; break;
      case 0x33: delta = 0x2a; break;
      case 0x34: delta = 0x31; break;
      case 0x35: delta = 0x32; break;
      case 0x36: delta = 0x05; break;
      case 0x37: delta = 0x3a; break;
      case 0x38: delta = 0x22; break;
      case 0x39: delta = 0x0c; break;
      case 0x3a: delta = 0x04; break;
      case 0x3b: delta = 0x28; break;
      case 0x3c: delta = 0x2e; break;
      case 0x3d: delta = 0x38; break;
      case 0x3e: delta = 0x39; break;
      default:   delta = 0x29; break;
    }

    int[] bytes = new int[6];
    for (int i = 0; i < 6; i++) {
      // Value i comes from bits 7*(5-i) upward, so i = 0 reads the highest of the six groups; a
      // group of 5 with shift 9 gives -4, wrapped to 124 below.
      int b = (int)((token >>> (7 * (5 - i))) & 0x7f) - delta;
      if (b < 0) b += 128;
      bytes[i] = b;
    }

    char[] raw = ((String)resolvedCache[index]).toCharArray();
    // Characters are XORed with the six values in turn, repeating every six characters; a zero
    // value ends the loop and leaves the rest of the text as it was.
    for (int i = 0; i < raw.length; i++) {
      int b = bytes[i % bytes.length];
      if (b == 0) break;
      raw[i] = (char)(raw[i] ^ b);
    }
    // Not synchronized: two threads may decode the same slot, each storing equal text.
    stringTable[index] = new String(raw);
    return index;
  }

  /**
   * Loads the decoded class name with Class.forName and caches the Class in the slot; a load
   * failure becomes a RuntimeException carrying only the exception text.
   */
  private static Class resolveClass(long token) {
    int index = decodeIndex(token);
    Object cached = resolvedCache[index];
    try { if (cached instanceof String) { Class c = Class.forName(stringTable[index]); resolvedCache[index] = c; return c; } }
    catch (Exception e) { throw new RuntimeException(e.toString()); }
    // Slot already resolved, such as slot 1 holding the int class.
    return (Class)cached;
  }

  /**
   * Decoded text has the form owner token, backspace, field name, backspace, type token, with both
   * tokens written in base 36 and resolved through resolveClass.
   */
  private static Field resolveField(long token) {
    int index = decodeIndex(token);
    Object cached = resolvedCache[index];
    if (!(cached instanceof String)) return (Field)cached;

    String data = stringTable[index];
    int pos = data.indexOf('\b');
    Class owner = resolveClass(Long.parseLong(data.substring(0, pos), 36));
    pos++;
    int after = data.indexOf('\b', pos);
    String fieldName = data.substring(pos, after);
    after++;
    String restField = data.substring(after);
    Class fieldType = resolveClass(Long.parseLong(restField, 36));

    // Walk the hierarchy (declared fields only at each level, no getField()).
    Class current = owner;
    while (true) {
      // Name and exact type must both match, so a field of the same name but another type is
      // skipped.
      Field found = findDeclaredField(current, fieldName, fieldType);
      if (found != null) {
        resolvedCache[index] = found;
        return found;
      }
      // Check interfaces of this class for public fields
      Class[] ifaces = current.getInterfaces();
      if (ifaces != null) {
        for (int i = 0; i < ifaces.length; i++) {
          Field found2 = findFieldInHierarchy(ifaces[i], fieldName, fieldType);
          if (found2 != null) {
            resolvedCache[index] = found2;
            return found2;
          }
        }
      }
      String curName = current.getName();
      // Reaching Object without a match ends the search with a RuntimeException naming owner, type
      // and field.
      if (curName.equals("java.lang.Object")) {
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(sb.toString());
      }
      // getSuperclass gives null for an interface or primitive owner; the walk then continues from
      // the class behind a fixed token.
      current = current.getSuperclass(); if (current == null) current = resolveClass(251596592530250L);
    }
  }

  /**
   * Depth-first search of a type and every interface it extends, returning the first declared
   * match.
   */
  private static Field findFieldInHierarchy(Class current, String fieldName, Class fieldType) {
    Field found = findDeclaredField(current, fieldName, fieldType);
    if (found != null) return found;
    // Recurse into interfaces for public fields
    Class[] ifaces = current.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        Field found2 = findFieldInHierarchy(ifaces[i], fieldName, fieldType);
        if (found2 != null) return found2;
      }
    }
    return null;
  }

  private static Field findDeclaredField(Class cls, String name, Class type) {
    Field[] fields = cls.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      if (fields[i].getName().equals(name) && fields[i].getType() == type) return fields[i];
    }
    return null;
  }

  /**
   * Decoded text holds the owner token, the name, then one backspace-terminated base-36 token per
   * parameter and a final one for the return type.
   */
  private static Method resolveMethod(long token) {
    int index = decodeIndex(token);
    Object cached = resolvedCache[index];
    if (!(cached instanceof String)) return (Method)cached;

    String data = stringTable[index];
    int pos = data.indexOf('\b');
    Class owner = resolveClass(Long.parseLong(data.substring(0, pos), 36));
    pos++;
    int after = data.indexOf('\b', pos);
    String methodName = data.substring(pos, after);
    // Count the \b-terminated type parts after the name: parameter types followed by the return type.
    int argCount = -1;
    int tmp = after;
    // Counts the backspace-terminated parts after the name: for a name followed by A, B and R,
    // each ending in a backspace, the count reaches 3, giving two parameter types and return type
    // R.
    do { argCount++; tmp++; } while ((tmp = data.indexOf('\b', tmp)) > -1);
    Class[] paramTypes = new Class[argCount - 1];
    Class returnType = null;
    int partPos = after + 1;
    for (int i = 0; i < argCount; i++) {
      int partEnd = data.indexOf('\b', partPos);
      String idStr = data.substring(partPos, partEnd);
      // Each part is resolved in turn; the last iteration leaves the return type in returnType,
      // while earlier ones fill paramTypes.
      returnType = resolveClass(Long.parseLong(idStr, 36));
      if (i < paramTypes.length) paramTypes[i] = returnType;
      partPos = partEnd + 1;
    }

    // Search declared methods up the superclass chain.
    Class current = owner;
    while (true) {
      // Superclass chain first, so a method declared in a class wins over one declared in an
      // interface.
      Method m = findDeclaredMethod(current, methodName, returnType, paramTypes.length, paramTypes);
      if (m != null) {
        resolvedCache[index] = m;
        return m;
      }
      if (current.getName().equals("java.lang.Object")) break;
      // When the chain ends in null, the fixed-token class is resolved but this first pass stops
      // there.
      current = current.getSuperclass(); if (current == null) { resolveClass(251596592530250L); break; }
    }
    // Then try interfaces at every superclass level
    current = owner;
    // Second pass checks interfaces, and the interfaces they extend, at each level of the chain;
    // reaching Object with no match falls through to the error.
    while (true) {
      Class[] ifaces = current.getInterfaces();
      if (ifaces != null) {
        for (int i = 0; i < ifaces.length; i++) {
          Method m2 = findMethodInHierarchy(ifaces[i], methodName, returnType, paramTypes.length, paramTypes);
          if (m2 != null) { resolvedCache[index] = m2; return m2; }
        }
      }
      if (current.getName().equals("java.lang.Object")) break;
      current = current.getSuperclass(); if (current == null) current = resolveClass(251596592530250L);
    }
    StringBuffer sb = new StringBuffer();
    // The message lists owner, return type, name and parameter types in order.
    sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
    for (int i = 0; i < paramTypes.length; i++) { sb.append(paramTypes[i].getName()); if (i+1<paramTypes.length) sb.append(", "); }
    sb.append(')');
    throw new RuntimeException(sb.toString());
  }

  private static Method findMethodInHierarchy(Class current, String methodName, Class returnType, int argCount, Class[] paramTypes) {
    Method found = findDeclaredMethod(current, methodName, returnType, argCount, paramTypes);
    if (found != null) return found;
    Class[] ifaces = current.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        Method found2 = findMethodInHierarchy(ifaces[i], methodName, returnType, argCount, paramTypes);
        if (found2 != null) return found2;
      }
    }
    return null;
  }

  private static Method findDeclaredMethod(Class cls, String name, Class returnType, int argCount, Class[] paramTypes) {
    Method[] methods = cls.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      // Return type is compared by identity, so a method of the same name and parameters but
      // another return type does not match.
      if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
        Class[] pt = methods[i].getParameterTypes();
        if (pt.length != argCount) continue;
        boolean match = true;
        for (int j = 0; j < argCount; j++) { if (pt[j] != paramTypes[j]) { match = false; break; } }
        if (match) return methods[i];
      }
    }
    return null;
  }

  /**
   * The first character of the call-site name selects the handle kind: 0xb5, 0xda, 0x56 and 0x6f
   * give instance getter, instance setter, static getter and static setter; for methods 0x52 gives
   * a virtual call, 0xe6 a static call, and anything else a special call with the owner as caller
   * class.
   */
  private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long token) {
    char c = name.charAt(0);
    Field field = null;
    Method method = null;
    try {
      MethodHandle handle;
      if (c == 0xb5 || c == 0xda || c == 0x56 || c == 0x6f) {
        field = resolveField(token);
        Class owner = field.getDeclaringClass();
        String fname = field.getName();
        Class ftype = field.getType();
        if (c==0xb5) handle = caller.findGetter(owner,fname,ftype);
        else if (c==0xda) handle = caller.findSetter(owner,fname,ftype);
        else if (c==0x56) handle = caller.findStaticGetter(owner,fname,ftype);
        else handle = caller.findStaticSetter(owner,fname,ftype);
      } else {
        method = resolveMethod(token);
        Class owner = method.getDeclaringClass();
        String mname = method.getName();
        MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (c==0x52) handle = caller.findVirtual(owner,mname,mt);
        else if (c==0xe6) handle = caller.findStatic(owner,mname,mt);
        else handle = caller.findSpecial(owner,mname,mt,owner);
      }
      // The call site passes the token as its last argument; dropping a long there lets the target
      // ignore it, so the handle matches the site's type.
      return MethodHandles.dropArguments(handle, type.parameterCount()-1, Long.TYPE);
    } catch (Exception e) {
      StringBuilder sb = new StringBuilder();
      // The message names the exception class, the resolved member if one was reached, and the
      // exception text.
      sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
      throw new RuntimeException(sb.toString());
    }
  }

  // Bootstrap method; looked up by name "c"
  private static CallSite c(MethodHandles.Lookup caller, String name, MethodType type) {
    // The initial target collects every call argument into an Object array and sends it to the
    // five-argument c, with caller, site, name and type bound in front, then is cast to the site's
    // type.
    MutableCallSite site = new MutableCallSite(type);
    try { MethodHandle mh = lookupBootstrap(); mh = mh.asCollector(Object[].class, type.parameterCount()); mh = MethodHandles.insertArguments(mh, 0, caller, site, name, type); mh = MethodHandles.explicitCastArguments(mh, type); site.setTarget(mh); return site; }
    catch (Exception e) { throw new RuntimeException("a/qf : " + name + " : " + type.toString(), e); }
  }

  // Links the call site on first use, then invokes; looked up by name "c"
  private static Object c(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
    // The last argument must be a boxed Long token. After linking, the site is retargeted to the
    // direct handle so later calls skip this method, and this first call is completed by spreading
    // the array into that handle.
    try { long token = ((Long)args[args.length-1]).longValue(); MethodHandle handle = createHandle(caller, site, name, type, token); site.setTarget(MethodHandles.explicitCastArguments(handle, type)); handle = handle.asSpreader(Object[].class, args.length); return handle.invoke(args); }
    catch (Throwable $ex) { throw $ex instanceof RuntimeException ? (RuntimeException)$ex : rethrowUnchecked($ex); }
  }

  /**
   * The unchecked cast to T lets a checked Throwable be thrown without being declared or wrapped.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T { throw (T)e; }

  // MethodHandle infrastructure

  private static MethodHandle lookupBootstrap() {
    // Slot 0 caches the handle to the five-argument c, or the failure met while looking it up;
    // later calls reuse it and throw a stored failure again.
    CallLinkage linked = CallLinkage.cells.get(0);
    if (linked == null) {
      try {
        // findStatic picks the overload of c by bootstrapType, since both methods are named c.
        linked = CallLinkage.keep(0, MethodHandles.lookup().findStatic(DynamicLinker23.class, "c", DynamicLinker23.bootstrapType()), null);
      } catch (ReflectiveOperationException failure) {
        linked = CallLinkage.keep(0, null, CallLinkage.failure(failure));
      } catch (LinkageError failure) {
        linked = CallLinkage.keep(0, null, failure);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Matches the five-argument c: lookup, site, name, type and the argument array, returning
   * Object.
   */
  private static MethodType bootstrapType() {
    Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, args);
  }

  // Dynamic call sites returning strings

  private static String decodeString1(int token, long seed) {
    // Slot 1 holds this call site, linked through the three-argument c with name æ (0xe6), so
    // createHandle resolves a static method.
    CallLinkage linked = CallLinkage.cells.get(1);
    if (linked == null) {
      try { linked = CallLinkage.keep(1, CallLinkage.site(DynamicLinker23.bootstrapHandleSimple(), MethodHandles.lookup(), "æ", DynamicLinker23.stringDecodeType()), null); }
      catch (LinkageError failure) { linked = CallLinkage.keep(1, null, failure); }
    }
    try {
      // invokeExact needs the exact (int, long)String type; seed is the trailing long that selects
      // the target method, and only token reaches that method.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(token, seed);
    } catch (Throwable thrown) {
      // pass throws the Throwable unchanged, checked ones included.
      throw CallLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandleSimple() {
    // Slot 2 caches the handle to the three-argument c, shared by both string helpers.
    CallLinkage linked = CallLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(DynamicLinker23.class, "c", DynamicLinker23.bootstrapTypeSimple()), null);
      } catch (ReflectiveOperationException failure) {
        linked = CallLinkage.keep(2, null, CallLinkage.failure(failure));
      } catch (LinkageError failure) {
        linked = CallLinkage.keep(2, null, failure);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Bootstrap shape of the three-argument c: lookup, name and type, returning a CallSite.
   */
  private static MethodType bootstrapTypeSimple() {
    Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, args);
  }

  private static MethodType stringDecodeType() {
    Class<?>[] args = new Class<?>[] { Integer.TYPE, Long.TYPE };
    return MethodType.methodType(String.class, args);
  }

  /**
   * Same as decodeString1 but keeps its own call site in slot 3.
   */
  private static String decodeString2(int token, long seed) {
    CallLinkage linked = CallLinkage.cells.get(3);
    if (linked == null) {
      try { linked = CallLinkage.keep(3, CallLinkage.site(DynamicLinker23.bootstrapHandleSimple(), MethodHandles.lookup(), "æ", DynamicLinker23.stringDecodeType()), null); }
      catch (LinkageError failure) { linked = CallLinkage.keep(3, null, failure); }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(token, seed);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  /**
   * Holds either a linked value or the LinkageError met while linking, in one of four shared
   * slots.
   */
  private static final class CallLinkage {
    /**
     * Slots 0 and 2 hold bootstrap handles, slots 1 and 3 the string call sites.
     */
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first stored entry; a caller that loses the race gets that entry
     * back, not its own.
     */
    static CallLinkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new CallLinkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      // A stored failure is thrown again on every use, so a failed link is never retried.
      if (error != null) throw error;
      return value;
    }

    /**
     * Invokes the bootstrap with lookup, name and type and requires a CallSite whose target type
     * equals args[2]; Errors pass through and any other Throwable becomes a BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires at least two bootstrap parameters with a Lookup first, then casts the bootstrap
     * result to the Class in args[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is,
     * IllegalAccess, NoSuchMethod and NoSuchField get their Error forms, and anything else becomes
     * IncompatibleClassChangeError, keeping the cause.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) return (LinkageError)error.getCause();
      LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) linkage = new IllegalAccessError(error.getMessage());
      if (error instanceof NoSuchMethodException) linkage = new NoSuchMethodError(error.getMessage());
      if (error instanceof NoSuchFieldException) linkage = new NoSuchFieldError(error.getMessage());
      linkage.initCause(error.getCause() == null ? error : error.getCause());
      return linkage;
    }

    /**
     * Declared to return RuntimeException so callers can write throw pass(e); it never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }

  /**
   * Builds a new context key from SiteLinker2.lookup on the app root on every call.
   */
  public static KeyHolder newContext() {
    return new KeyHolder(SiteLinker2.lookup(AppContext2.getInstance().root));
  }
}
