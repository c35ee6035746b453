/*
 * Links call sites to members of other classes, which it finds from encoded long ids and resolves
 * only when first needed. Each id selects a slot in the shared resolved and decodedNames tables.
 * decodeSlot turns a slot's stored text into a readable descriptor on first use. resolveClass,
 * resolveField and resolveMethod then replace that text in resolved with the Class, Field or
 * Method they find, so later lookups return the cached object. A site made by bootstrap sends its
 * first call to invokeBootstrap, which builds the real handle with resolveHandle, installs it as
 * the site's target and runs it once.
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

public class DynamicLinker12 extends BaseLink {
  /**
   * Decoded descriptor text per slot; null means decodeSlot has not yet processed that slot.
   */
  private static final String[] decodedNames;
  /**
   * A String entry means the slot is unresolved; once resolved it holds the Class, Field or
   * Method, and every resolver uses instanceof String as that test.
   */
  private static final Object[] resolved = new Object[5];
  /**
   * Descriptor layout: a base-36 owner id, the method name, then type ids, with each of those
   * parts followed by char code 8.
   */
  private static Method resolveMethod(long l) {
    int i = decodeSlot(l);
    Object resolvedObject = resolved[i];
    if (!(resolvedObject instanceof String)) {
      return (Method) resolvedObject;
    }
    String name = decodedNames[i];
    final int semi1 = name.indexOf(8);
    // Ids are fed back into resolveClass, so owner and type lookups go through the same slot
    // tables.
    Class owner = resolveClass(Long.parseLong(name.substring(0, semi1), 36));
    final int semi2 = name.indexOf(8, semi1 + 1);
    String methodName = name.substring(semi1 + 1, semi2);
    // Counts the separators after the method name. For example, with three type entries each
    // ending in a separator, the loop runs four times and length ends at 3, giving two parameter
    // types and one return type.
    int length = -1;
    int semi3 = semi2;
    do {
      length++;
      semi3++;
    } while ((semi3 = name.indexOf(8, semi3)) > -1);
    // At least one entry, the return type, is needed here, because zero entries would give a
    // negative array size.
    Class[] args = new Class[length - 1];
    Class ret = null;
    int off = semi2 + 1;
    // the last entry is the return type, the others are the parameter types
    for (int j = 0; j < length; j++) {
      final int semi = name.indexOf(8, off);
      ret = resolveClass(Long.parseLong(name.substring(off, semi), 36));
      if (j < args.length)
        args[j] = ret;
      off = semi + 1;
    }
    // The first pass walks the superclass chain and compares declared methods exactly. It stops
    // after java.lang.Object; when getSuperclass returns null it resolves the constant-id class,
    // but breaks before searching it.
    Class tmp = owner;
    do {
      Method method = findDeclaredMethod(tmp, methodName, ret, args.length, args);
      if (method != null) {
        resolved[i] = method;
        return method;
      }
      if (tmp.getName().equals("java.lang.Object")) {
        break;
      }
      if ((tmp = tmp.getSuperclass()) == null) {
        tmp = resolveClass(243161723744782L);
        break;
      }
    } while (true);
    // The second pass tries every interface of each class in the chain, recursing into
    // superinterfaces. Here a null superclass switches to the constant-id class and the walk goes
    // on until java.lang.Object.
    tmp = owner;
    do {
      Class[] classes = tmp.getInterfaces();
      if (classes != null) {
        for (int j = 0; j < classes.length; j++) {
          Method method = findMethodInSupers(classes[j], methodName, ret, args.length, args);
          if (method != null) {
            resolved[i] = method;
            return method;
          }
        }
      }
      if (tmp.getName().equals("java.lang.Object")) {
        break;
      }
      if ((tmp = tmp.getSuperclass()) == null) {
        tmp = resolveClass(243161723744782L);
      }
    } while (true);
    // With no match the slot stays unresolved, so a retry searches again; the message spells out
    // owner, return type, name and parameter list.
    StringBuffer buffer = new StringBuffer();
    buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(methodName).append('(');
    for (int j = 0; j < args.length;) {
      buffer.append(args[j].getName());
      if (++j < args.length)
        buffer.append(", ");
    }
    buffer.append(')');
    throw new RuntimeException(buffer.toString());
  }
  static {
    decodedNames = new String[5];
    initTable();
  }
  /**
   * Built per instance by BaseLink.methodLink from a string returned by constantString, so every
   * construction goes through the call site cached in cell 0.
   */
  private final ReflectiveInvoker3 accessor = methodLink(constantString(8738, 300265961287858L), true, void.class, new Class[] { TypeTable.valueType });
  /**
   * Every slot except slot 1 gets a String so that the resolvers treat it as unresolved. Slot 1
   * already holds int.class, so resolveClass returns it without calling Class.forName. decodeSlot
   * also returns early for slot 1, because decodedNames[1] is non-null.
   */
  private static void initTable() {
    Object[] resolved = DynamicLinker12.resolved;
    resolved[0] = "";
    resolved[1] = int.class;
    decodedNames[1] = "java/lang/Integer";
    resolved[2] = "";
    resolved[3] = "";
    resolved[4] = "";
  }
  /**
   * Matches the signature of invokeBootstrap; bootstrap binds the first four of these parameters
   * and collects the site's arguments into the Object[].
   */
  private static MethodType invokerType() {
    Class[] args = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, args);
  }
  /**
   * Descriptor is owner id, field name and type id separated by char code 8; the type id runs to
   * the end of the text with no trailing separator.
   */
  private static Field resolveField(long l) {
    int i = decodeSlot(l);
    Object resolvedObject = resolved[i];
    if (!(resolvedObject instanceof String)) {
      return (Field) resolvedObject;
    }
    String name = decodedNames[i];
    int semi1 = name.indexOf(8);
    Class owner = resolveClass(Long.parseLong(name.substring(0, semi1), 36));
    int semi2 = name.indexOf(8, semi1 + 1);
    String fieldName = name.substring(semi1 + 1, semi2);
    Class fieldType = resolveClass(Long.parseLong(name.substring(semi2 + 1), 36));
    Class tmp = owner;
    Field field;
    // At each class it tries declared fields first, then interfaces recursively, and only then
    // moves to the superclass. Reaching java.lang.Object without a match throws, and nothing is
    // cached.
    while ((field = findDeclaredField(tmp, fieldName, fieldType)) == null) {
      Class[] classes = tmp.getInterfaces();
      if (classes != null) {
        for (int j = 0; j < classes.length; j++) {
          field = findFieldInSupers(classes[j], fieldName, fieldType);
          if (field != null) {
            resolved[i] = field;
            return field;
          }
        }
      }
      if (tmp.getName().equals("java.lang.Object")) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(buffer.toString());
      }
      if ((tmp = tmp.getSuperclass()) == null) {
        tmp = resolveClass(243161723744782L);
      }
    }
    resolved[i] = field;
    return field;
  }
  /**
   * Cell 2 caches this handle or the failure to find it; a cached failure is rethrown on every
   * call.
   */
  private static MethodHandle callSiteBootstrap() {
    CallLinkage linkage = CallLinkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = CallLinkage.remember(2, MethodHandles.lookup().findStatic(DynamicLinker12.class, "", invokerType()), null);
      } catch (ReflectiveOperationException exception) {
        linkage = CallLinkage.remember(2, null, CallLinkage.toLinkageError(exception));
      } catch (LinkageError error) {
        linkage = CallLinkage.remember(2, null, error);
      }
    }
    return (MethodHandle) linkage.resolve();
  }
  /**
   * A failure in Class.forName becomes a RuntimeException that carries only the original
   * exception's text, not the exception as its cause.
   */
  private static Class resolveClass(long l) {
    int i = decodeSlot(l);
    Object resolvedObject = resolved[i];
    if (!(resolvedObject instanceof String)) {
      return (Class) resolvedObject;
    }
    try {
      Class clazz = Class.forName(decodedNames[i]);
      resolved[i] = clazz;
      return clazz;
    } catch (Exception exception) {
      throw new RuntimeException(exception.toString());
    }
  }
  /**
   * The type must match by identity, so a field declared with a subtype or a boxed type is not a
   * match.
   */
  private static Field findDeclaredField(Class clazz, String name, Class type) {
    Field[] fields = clazz.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      Field field = fields[i];
      if (field.getName().equals(name) && field.getType() == type) {
        return field;
      }
    }
    return null;
  }
  /**
   * The unchecked cast lets a checked Throwable escape without a throws clause. Callers write
   * throw rethrow(t) so the compiler sees a throw, though the method never returns.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }
  /**
   * Depth-first: declared fields, then each superinterface in getInterfaces order, returning the
   * first hit.
   */
  private static Field findFieldInSupers(Class clazz, String name, Class type) {
    Field field = findDeclaredField(clazz, name, type);
    if (field != null) {
      return field;
    }
    Class[] classes = clazz.getInterfaces();
    if (classes != null) {
      for (int i = 0; i < classes.length; i++) {
        field = findFieldInSupers(classes[i], name, type);
        if (field != null) {
          return field;
        }
      }
    }
    return null;
  }
  private static String constantString(int i, long l) {
    // Cell 0 caches a CallSite made by bootstrap with type (int, long) String. makeSite has
    // checked that type, so the invokeExact below matches it exactly.
    CallLinkage linkage = CallLinkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = CallLinkage.remember(0, CallLinkage.makeSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringConstantType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.remember(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(i, l);
    } catch (Throwable throwable) {
      // Anything the target throws, checked or not, propagates unchanged through sneakyThrow.
      throw CallLinkage.sneakyThrow(throwable);
    }
  }
  // Decodes the name stored in the slot selected by the upper bits, using a key derived from the lower bits.
  private static int decodeSlot(long l) {
    // The bits from 46 upward select the slot, which must be below 5 to fit the five-entry tables.
    int i = (int) (l >>> 46);
    // Decoding happens at most once per slot. A slot that is already resolved skips it too,
    // because its entry is no longer text.
    if (decodedNames[i] != null) {
      return i;
    }
    Object resolvedObject = resolved[i];
    if (!(resolvedObject instanceof String)) {
      return i;
    }
    int c;
    // Bits 42 to 47 choose an offset c from this fixed table; 63 falls to the default.
    switch (c = (int) (l >>> 42 & 63)) {
      case 0: c = 16; break;
      case 1: c = 49; break;
      case 2: c = 26; break;
      case 3: c = 61; break;
      case 4: c = 43; break;
      case 5: c = 38; break;
      case 6: c = 27; break;
      case 7: c = 14; break;
      case 8: c = 10; break;
      case 9: c = 9; break;
      case 10: c = 7; break;
      case 11: c = 35; break;
      case 12: c = 5; break;
      case 13: c = 57; break;
      case 14: c = 39; break;
      case 15: c = 37; break;
      case 16: c = 36; break;
      case 17: c = 47; break;
      case 18: c = 23; break;
      case 19: c = 63; break;
      case 20: c = 8; break;
      case 21: c = 15; break;
      case 22: c = 6; break;
      case 23: c = 41; break;
      case 24: c = 30; break;
      case 25: c = 46; break;
      case 26: c = 59; break;
      case 27: c = 31; break;
      case 28: c = 45; break;
      case 29: c = 56; break;
      case 30: c = 29; break;
      case 31: c = 1; break;
      case 32: c = 34; break;
      case 33: c = 25; break;
      case 34: c = 4; break;
      case 35: c = 22; break;
      case 36: c = 62; break;
      case 37: c = 11; break;
      case 38: c = 42; break;
      case 39: c = 55; break;
      case 40: c = 18; break;
      case 41: c = 54; break;
      case 42: c = 53; break;
      case 43: c = 44; break;
      case 44: c = 40; break;
      case 45: c = 2; break;
      case 46: c = 17; break;
      case 47: c = 48; break;
      case 48: c = 3; break;
      case 49: c = 32; break;
      case 50: c = 20; break;
      case 51: c = 12; break;
      case 52: c = 51; break;
      case 53: c = 13; break;
      case 54: c = 58; break;
      case 55: c = 60; break;
      case 56: c = 50; break;
      case 57: c = 0; break;
      case 58: c = 33; break;
      case 59: c = 28; break;
      case 60: c = 21; break;
      case 61: c = 52; break;
      case 62: c = 19; break;
      default: c = 24; break;
    }
    // Six keys come from the 7-bit groups in bits 0 to 41, highest group first, each reduced by c
    // modulo 128. For example, a group of 5 with c = 16 gives -11, corrected to 117.
    int k[] = new int[6];
    for (int j = 0; j < k.length; j++) {
      k[j] = (int) (l >>> (5 - j) * 7 & 127) - c;
      if (k[j] < 0)
        k[j] += 128;
    }
    char[] chars = ((String) resolvedObject).toCharArray();
    // Keys repeat every six chars; a zero key stops the loop, leaving the remaining chars as
    // stored.
    for (int j = 0; j < chars.length; j++) {
      int key = k[j % k.length];
      if (key != 0) {
        chars[j] = (char) (chars[j] ^ key);
      } else {
        break;
      }
    }
    decodedNames[i] = new String(chars);
    return i;
  }
  /**
   * Same depth-first order as findFieldInSupers: the class's own declared methods, then its
   * superinterfaces recursively.
   */
  private static Method findMethodInSupers(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
    Method method = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
    if (method != null) {
      return method;
    }
    Class[] classes = clazz.getInterfaces();
    if (classes != null) {
      for (int i = 0; i < classes.length; i++) {
        method = findMethodInSupers(classes[i], name, returnType, paramCount, paramTypes);
        if (method != null) {
          return method;
        }
      }
    }
    return null;
  }
  /**
   * A match needs the same name, identical return type, equal parameter count and identical
   * parameter types in order. getDeclaredMethods leaves out inherited methods, which is why
   * callers walk the hierarchy.
   */
  private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
    Method[] methods = clazz.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class[] params = method.getParameterTypes();
        if (params.length == paramCount) {
          int k = 0;
          for (; k < paramCount; k++) {
            if (params[k] != paramTypes[k]) {
              break;
            }
          }
          if (k == paramCount) {
            return method;
          }
        }
      }
    }
    return null;
  }
  /**
   * Delegates to accessor; storeVia is the static route into it.
   */
  private void store(Object obj, Object val) {
    accessor.invokeAndDiscard(obj, val);
  }
  public DynamicLinker12() {
    super(TypeTable.ownerType);
  }
  /**
   * The site's first call lands in invokeBootstrap. All its arguments are collected into an
   * Object[] after caller, site, name and type are bound, and explicitCastArguments adapts the
   * Object return and the boxing to the site type.
   */
  private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(callSiteBootstrap().asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type), type));
    } catch (Exception e) {
      // Any failure while building the target becomes a RuntimeException naming the site name and
      // type.
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
    return site;
  }
  static void storeVia(DynamicLinker12 linker, Object instance, Object value) {
    linker.store(instance, value);
  }
  // The first character of the site name selects field getter/setter or method lookup.
  private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long encoded) {
    // The site name must be non-empty; its first char decides how the member is looked up.
    char kind = name.charAt(0);
    Method method = null;
    Field field = null;
    try {
      MethodHandle handle;
      // Kinds 199 and 181 give an instance getter and setter, 246 and 117 a static getter and
      // setter. Kind 207 gives a virtual method handle, 80 a static one, and any other kind falls
      // to findSpecial.
      if (kind == 199 || kind == 181 || kind == 246 || kind == 117) {
        field = resolveField(encoded);
        Class owner = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if (kind == 199) {
          handle = caller.findGetter(owner, fieldName, fieldType);
        } else if (kind == 181) {
          handle = caller.findSetter(owner, fieldName, fieldType);
        } else if (kind == 246) {
          handle = caller.findStaticGetter(owner, fieldName, fieldType);
        } else {
          handle = caller.findStaticSetter(owner, fieldName, fieldType);
        }
      } else {
        method = resolveMethod(encoded);
        Class owner = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == 207) {
          handle = caller.findVirtual(owner, methodName, methodType);
        } else if (kind == 80) {
          handle = caller.findStatic(owner, methodName, methodType);
        } else {
          handle = caller.findSpecial(owner, methodName, methodType, owner);
        }
      }
      // The encoded id arrives as the site's final argument. dropArguments makes the handle accept
      // and ignore that trailing long, so later direct calls still match the site type.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    } catch (Exception e) {
      StringBuilder message = new StringBuilder();
      // The message names the exception class and the resolved field, else the method, else " null
      // ", followed by the exception text.
      message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null) ? method.toString() : " null ").append(" : ").append(e.toString());
      throw new RuntimeException(message.toString());
    }
  }
  private static MethodHandle callSiteBootstrapHandle() {
    CallLinkage linkage = CallLinkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = CallLinkage.remember(1, MethodHandles.lookup().findStatic(DynamicLinker12.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException exception) {
        linkage = CallLinkage.remember(1, null, CallLinkage.toLinkageError(exception));
      } catch (LinkageError error) {
        linkage = CallLinkage.remember(1, null, error);
      }
    }
    return (MethodHandle) linkage.resolve();
  }
  private static MethodType bootstrapType() {
    Class[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, args);
  }
  private static MethodType stringConstantType() {
    Class[] args = { int.class, long.class };
    return MethodType.methodType(String.class, args);
  }
  /**
   * Each cell holds either a resolved value or the LinkageError that stopped it, so a failure
   * repeats on every use instead of being retried.
   */
  private static final class CallLinkage {
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;
    static CallLinkage remember(int i, Object value, LinkageError error) {
      // compareAndSet keeps the first stored outcome. A thread that loses the race gets the
      // winner's entry back, so all callers see one value per cell.
      cells.compareAndSet(i, null, new CallLinkage(value, error));
      return cells.get(i);
    }
    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    Object resolve() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
     * equals args[2]. Errors pass through, and other throwables are wrapped in
     * BootstrapMethodError.
     */
    static Object makeSite(MethodHandle h, Object... args) {
      Object result;
      try {
        if (!((result = h.invokeWithArguments(args)) instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
      return (CallSite) result;
    }
    /**
     * Requires a handle whose first parameter is a Lookup and which takes at least two parameters;
     * the result is passed through an identity handle of the class in args[2].
     */
    static Object makeConstant(MethodHandle h, Object... args) {
      try {
        if (!(h.type().parameterCount() >= 2 && h.type().parameterType(0) == MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class) args[2]).invoke(h.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * A LinkageError cause is returned as is. Otherwise the checks run in order, so the last
     * matching type wins, with IncompatibleClassChangeError as the default; the cause is e's cause
     * if present, else e.
     */
    static LinkageError toLinkageError(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError ret = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        ret = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        ret = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        ret = new NoSuchFieldError(e.getMessage());
      }
      ret.initCause(e.getCause() != null ? e.getCause() : e);
      return ret;
    }
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
      throw (T) t;
    }
  }
  /**
   * Runs once per site. It resolves the handle from the trailing Long, installs it as the site's
   * target so later calls skip this method, and spreads args into the handle to finish the current
   * call.
   */
  private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
    try {
      MethodHandle bootstrap = resolveHandle(caller, site, name, type, (Long) args[args.length - 1]);
      site.setTarget(MethodHandles.explicitCastArguments(bootstrap, type));
      return bootstrap.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable t) {
      // Rethrows the failure unchanged, so the site's caller sees the original exception.
      throw rethrow(t);
    }
  }
}
