/*
 * Turns 64-bit keys into classes, fields, methods and strings at run time and links
 * invokedynamic-style call sites to them. A key's top bits pick a slot shared by the parallel
 * cache and strings arrays. decodeIndex XOR-decodes that slot's text once, and resolveClass,
 * resolveField and resolveMethod then replace the text with the loaded reflective object.
 * bootstrap gives each new call site a first target that gathers its arguments into an array for
 * the static handler of type (Lookup, MutableCallSite, String, MethodType, Object[])Object.
 * bootstrapInvoke, which has that type, resolves the member named by the trailing long argument,
 * retargets the site and performs the first call itself.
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

// Resolves encoded member references through mutable call sites and an encoded string table.
public class IndyLinker extends BaseHook {

  /**
   * Slot 1 holds a Class directly, so resolveClass returns int.class without calling
   * Class.forName, which cannot load primitive types; its strings entry is also set, so
   * decodeIndex returns early for it. The other slots start as String entries that are decoded on
   * first use.
   */
  private static void initTables() {
    cache[0] = "";
    cache[1] = int.class;
    strings[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  /**
   * Passes two constant-table values and the primary default to BaseHook, then adds an alias whose
   * text comes from the string-decoding call site for an index and a salt.
   */
  public IndyLinker() {
    super(Constants.get(3564), Defaults.primary, Constants.get(3565));
    addAlias(linkString(3566, 314277677902305L));
  }

  /**
   * Each slot holds either encoded text (a String) or, once resolved, the Class, Field or Method
   * it names.
   */
  private static final Object[] cache = new Object[5];
  /**
   * Decoded text per cache slot; a non-null entry tells decodeIndex the slot is already decoded.
   */
  private static final String[] strings = new String[5];

  static {
    // Static initializers run in textual order, so both arrays exist before initTables writes into
    // them.
    initTables();
  }

  /**
   * Returns the slot index from bits 46 and up of handle, which must fall inside the five-slot
   * tables. Decoding happens only when strings has no text yet and the cache entry is still a
   * String, so repeated calls cost one or two array reads.
   */
  private static int decodeIndex(long handle) {
    int index = (int)(handle >>> 46);
    if (strings[index] != null) return index;

    Object entry = cache[index];
    if (!(entry instanceof String)) return index;

    // Bits 42 to 47 give a value from 0 to 63 that the fixed table below turns into an offset; 63
    // takes the default branch.
    int lengthPrimorial = (int)((handle >>> 42) & 63);
    switch (lengthPrimorial) {
      case 0: lengthPrimorial = 1; break;
      case 1: lengthPrimorial = 40; break;
      case 2: lengthPrimorial = 38; break;
      case 3: lengthPrimorial = 3; break;
      case 4: lengthPrimorial = 48; break;
      case 5: lengthPrimorial = 10; break;
      case 6: lengthPrimorial = 34; break;
      case 7: lengthPrimorial = 31; break;
      case 8: lengthPrimorial = 23; break;
      case 9: lengthPrimorial = 0; break;
      case 10: lengthPrimorial = 2; break;
      case 11: lengthPrimorial = 21; break;
      case 12: lengthPrimorial = 19; break;
      case 13: lengthPrimorial = 57; break;
      case 14: lengthPrimorial = 6; break;
      case 15: lengthPrimorial = 46; break;
      case 16: lengthPrimorial = 54; break;
      case 17: lengthPrimorial = 55; break;
      case 18: lengthPrimorial = 39; break;
      case 19: lengthPrimorial = 42; break;
      case 20: lengthPrimorial = 58; break;
      case 21: lengthPrimorial = 28; break;
      case 22: lengthPrimorial = 18; break;
      case 23: lengthPrimorial = 56; break;
      case 24: lengthPrimorial = 30; break;
      case 25: lengthPrimorial = 25; break;
      case 26: lengthPrimorial = 60; break;
      case 27: lengthPrimorial = 35; break;
      case 28: lengthPrimorial = 11; break;
      case 29: lengthPrimorial = 53; break;
      case 30: lengthPrimorial = 41; break;
      case 31: lengthPrimorial = 50; break;
      case 32: lengthPrimorial = 49; break;
      case 33: lengthPrimorial = 32; break;
      case 34: lengthPrimorial = 27; break;
      case 35: lengthPrimorial = 29; break;
      case 36: lengthPrimorial = 26; break;
      case 37: lengthPrimorial = 62; break;
      case 38: lengthPrimorial = 15; break;
      case 39: lengthPrimorial = 13; break;
      case 40: lengthPrimorial = 45; break;
      case 41: lengthPrimorial = 61; break;
      case 42: lengthPrimorial = 44; break;
      case 43: lengthPrimorial = 51; break;
      case 44: lengthPrimorial = 63; break;
      case 45: lengthPrimorial = 36; break;
      case 46: lengthPrimorial = 12; break;
      case 47: lengthPrimorial = 9; break;
      case 48: lengthPrimorial = 4; break;
      case 49: lengthPrimorial = 52; break;
      case 50: lengthPrimorial = 47; break;
      case 51: lengthPrimorial = 8; break;
      case 52: lengthPrimorial = 33; break;
      case 53: lengthPrimorial = 7; break;
      case 54: lengthPrimorial = 17; break;
      case 55: lengthPrimorial = 20; break;
      case 56: lengthPrimorial = 5; break;
      case 57: lengthPrimorial = 16; break;
      case 58: lengthPrimorial = 22; break;
      case 59: lengthPrimorial = 14; break;
      case 60: lengthPrimorial = 24; break;
      case 61: lengthPrimorial = 43; break;
      case 62: lengthPrimorial = 37; break;
      default: lengthPrimorial = 59; break;
    }

    int[] keyWords = new int[6];
    for (int i = 0; i < 6; i++) {
      // Reads the low 42 bits as six 7-bit key parts, highest first (i = 0 reads bits 35 to 41),
      // and subtracts the offset modulo 128: a part of 5 with offset 10 gives -5, then 123.
      int keyPart = (int)((handle >>> (7 * (5 - i))) & 0x7F);
      keyPart -= lengthPrimorial;
      if (keyPart < 0) keyPart += 128;
      keyWords[i] = keyPart;
    }

    char[] decoded = ((String)entry).toCharArray();
    for (int i = 0; i < decoded.length; i++) {
      int keyByte = keyWords[i % keyWords.length];
      // Key parts repeat every six characters; a zero part stops decoding, so characters from that
      // position on stay as stored.
      if (keyByte == 0) break;
      decoded[i] ^= keyByte;
    }

    // Storing the result means the XOR is never applied twice to the same slot.
    strings[index] = new String(decoded);
    return index;
  }

  /**
   * Loads the class named by the slot's decoded text and stores the Class in cache, so the next
   * call returns it directly. A load failure becomes a RuntimeException carrying only the original
   * exception's text.
   */
  private static Class resolveClass(long handle) {
    int index = decodeIndex(handle);
    Object entry = cache[index];
    try {
      if (entry instanceof String) {
        entry = Class.forName(strings[index]);
        cache[index] = entry;
      }
    } catch (Exception reflex) {
      throw new RuntimeException(reflex.toString());
    }
    return (Class)entry;
  }

  /**
   * Searches only fields declared by type itself, requiring the same name and the identical field
   * type; returns the first match in getDeclaredFields order, or null.
   */
  private static Field findDeclaredField(Class type, String name, Class fieldType) {
    for (Field field : type.getDeclaredFields()) {
      if (field.getName().equals(name) && field.getType() == fieldType) {
        return field;
      }
    }
    return null;
  }

  /**
   * Own declared fields first, then each superinterface depth-first in getInterfaces order;
   * superclasses are not visited here.
   */
  private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
    Field field = findDeclaredField(type, name, fieldType);
    if (field != null) return field;
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null) {
      for (int index = 0; index < interfaces.length; index++) {
        field = findFieldInHierarchy(interfaces[index], name, fieldType);
        if (field != null) return field;
      }
    }
    return null;
  }

  /**
   * Resolves a field key once and caches the Field, so later calls return at the instanceof check.
   * The decoded text has three parts separated by char 8: owner key in base 36, field name, type
   * key in base 36; parts a, x and z give owner key 10, name x and type key 35.
   */
  private static Field resolveField(long handle) {
    int index = decodeIndex(handle);
    Object entry = cache[index];
    if (!(entry instanceof String)) return (Field)entry;

    String raw = strings[index];
    int cursor = raw.indexOf(8);
    Class ownerClass = resolveClass(Long.parseLong(raw.substring(0, cursor), 36));
    int nameStart = cursor + 1;
    int nameEnd = raw.indexOf(8, nameStart);
    String fieldName = raw.substring(nameStart, nameEnd);
    nameEnd++;
    Class fieldType = resolveClass(Long.parseLong(raw.substring(nameEnd), 36));

    // Walks the superclass chain from the owner; each level tries its declared fields and then its
    // interfaces, and the walk stops after java.lang.Object has been searched.
    Class current = ownerClass;
    Field field = null;
    while (true) {
      field = findDeclaredField(current, fieldName, fieldType);
      if (field != null) {
        cache[index] = field;
        return field;
      }
      Class[] interfaces = current.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
          field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
          if (field != null) {
            cache[index] = field;
            return field;
          }
        }
      }
      if (current.getName().equals("java.lang.Object")) break;
      current = current.getSuperclass();
      // A null superclass, as for an interface owner, is replaced by the class resolved from a
      // fixed key so the walk continues.
      if (current == null) current = resolveClass(277540933019756L);
    }

    throw new RuntimeException(new StringBuffer("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName).toString());
  }

  /**
   * Among type's declared methods only, matches name, identical return type, parameter count and
   * each parameter type by identity; null if none matches.
   */
  private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method[] methods = type.getDeclaredMethods();
    for (Method method : methods) {
      if (!method.getName().equals(name)) continue;
      if (method.getReturnType() != returnType) continue;
      Class[] methodParameters = method.getParameterTypes();
      if (methodParameters.length != parameterCount) continue;
      boolean match = true;
      for (int i = 0; i < parameterCount; i++) {
        if (methodParameters[i] != parameterTypes[i]) {
          match = false;
          break;
        }
      }
      if (match) return method;
    }
    return null;
  }

  private static Method findMethodInHierarchy(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
    if (method != null) return method;
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null) {
      for (int index = 0; index < interfaces.length; index++) {
        method = findMethodInHierarchy(interfaces[index], name, returnType, parameterCount, parameterTypes);
        if (method != null) return method;
      }
    }
    return null;
  }

  /**
   * Resolves a method key once and stores the Method in its slot. The decoded text is owner key,
   * method name, then one base-36 key per parameter and a last key for the return type, each type
   * key ending with char 8.
   */
  private static Method resolveMethod(long key) {
    int index = decodeIndex(key);
    Object entry = cache[index];
    if (!(entry instanceof String)) return (Method)entry;

    String raw = strings[index];
    int cursor = raw.indexOf(8);
    Class ownerClass = resolveClass(Long.parseLong(raw.substring(0, cursor), 36));
    int returnStart = cursor + 1;
    int parameterStart = raw.indexOf(8, returnStart);
    String methodName = raw.substring(returnStart, parameterStart);
    int parameterCount = -1;
    int p2 = parameterStart;
    // Counts the separators after the one ending the name. For o, m, A, B and R each followed by
    // char 8, it finds those after A, B and R, giving 3: parameters A and B, return type R.
    do {
      parameterCount++;
      p2++;
    } while ((p2 = raw.indexOf(8, p2)) > -1);

    // The last encoded type is the return type, the ones before it are the parameters.
    Class[] parameterTypes = new Class[parameterCount - 1];
    Class returnType = null;
    int p3 = parameterStart + 1;
    for (int i = 0; i < parameterCount; i++) {
      int dot = raw.indexOf(8, p3);
      String token = raw.substring(p3, dot);
      Class type = resolveClass(Long.parseLong(token, 36));
      if (i < parameterCount - 1) parameterTypes[i] = type;
      else returnType = type;
      p3 = dot + 1;
    }

    // First pass: declared methods of the owner and each superclass, ending after java.lang.Object
    // or when the chain runs out.
    Class current = ownerClass;
    Method method = null;
    while (true) {
      method = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
      if (method != null) {
        cache[index] = method;
        return method;
      }
      if (current.getName().equals("java.lang.Object")) break;
      current = current.getSuperclass();
      if (current == null) {
        resolveClass(277540933019756L);
        break;
      }
    }
    // Second pass restarts at the owner and searches each level's interfaces recursively, so a
    // class method found in the first pass wins over an interface method with the same signature.
    current = ownerClass;
    while (true) {
      Class[] interfaces = current.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
          method = findMethodInHierarchy(interfaces[i], methodName, returnType, parameterTypes.length, parameterTypes);
          if (method != null) {
            cache[index] = method;
            return method;
          }
        }
      }
      if (current.getName().equals("java.lang.Object")) break;
      current = current.getSuperclass();
      if (current == null) current = resolveClass(277540933019756L);
    }

    StringBuffer message = new StringBuffer();
    message.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
    int i = 0;
    while (i < parameterTypes.length) {
      message.append(parameterTypes[i].getName());
      if (++i < parameterTypes.length) message.append(", ");
    }
    message.append(')');
    throw new RuntimeException(message.toString());
  }

  /**
   * The first character of the call-site name picks the handle: 72, 97, 252 and 75 give instance
   * getter, instance setter, static getter and static setter for a field key; for a method key 77
   * gives a virtual handle, 228 a static one, and any other character a special handle with the
   * declaring class as caller.
   */
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, long key) {
    Method method = null;
    Field field = null;
    char kind = name.charAt(0);
    MethodHandle handle = null;
    try {
      if (kind == 72 || kind == 97 || kind == 252 || kind == 75) {
        field = resolveField(key);
        Class declaringClass = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if (kind == 72) {
          handle = lookup.findGetter(declaringClass, fieldName, fieldType);
        } else if (kind == 97) {
          handle = lookup.findSetter(declaringClass, fieldName, fieldType);
        } else if (kind == 252) {
          handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
        } else {
          handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
        }
      } else {
        method = resolveMethod(key);
        Class declaringClass = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodTypeValue = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == 77) {
          handle = lookup.findVirtual(declaringClass, methodName, methodTypeValue);
        } else if (kind == 228) {
          handle = lookup.findStatic(declaringClass, methodName, methodTypeValue);
        } else {
          handle = lookup.findSpecial(declaringClass, methodName, methodTypeValue, declaringClass);
        }
      }
      // The site passes the key as a trailing long that the member does not take; dropping that
      // position makes a getter of type (Decl)T accept (Decl, long) and return T.
      handle = MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
      return handle;
    } catch (Exception exception) {
      StringBuilder message = new StringBuilder();
      // The member resolved so far, field first, is named so a lookup failure shows which member
      // was involved.
      message.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(exception.toString());
      throw new RuntimeException(message.toString());
    }
  }

  /**
   * Creates the site with its requested type and a first target that packs all arguments into an
   * Object[] and prepends the lookup, the site, the name and the type, so the first call runs the
   * handler that replaces this target.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
    MutableCallSite callSite = new MutableCallSite(methodType);
    try {
      MethodHandle inner = findCollector().asCollector(Object[].class, methodType.parameterCount());
      MethodHandle target = MethodHandles.insertArguments(inner, 0, lookup, callSite, name, methodType);
      // Adapts the Object[]-collecting handler to the site's exact parameter and return types,
      // boxing and unboxing as needed, since setTarget rejects a handle of another type.
      target = MethodHandles.explicitCastArguments(target, methodType) ;
      callSite.setTarget(target);
      return callSite;
    } catch (Exception e) {
      throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), e);
    }
  }

  /**
   * Runs on a site's first call: takes the boxed key from the last argument, installs the member
   * handle as the site's target so later calls bypass this method, then spreads args into the
   * handle for this call's result.
   */
  private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, Object[] args) {
    MethodHandle handle;
    try {
      long hexId = ((Long)args[args.length - 1]).longValue();
      handle = resolveHandle(lookup, callSite, name, methodType, hexId);
      callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
      // resolveHandle appended the dropped long, so the handle's arity equals args.length and the
      // whole array can be spread.
      MethodHandle spreader = handle.asSpreader(Object[].class, args.length);
      return (Object) spreader.invoke(args);
    } catch (Throwable throwable) {
      throw rethrow(throwable) ;
    }
  }

  /**
   * The unchecked cast to a type variable lets any Throwable, checked ones included, escape
   * unwrapped; the RuntimeException return type only lets callers write throw rethrow(t).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Keeps one lazily computed outcome per cell, a value or a LinkageError: cell 0 the
   * string-decoding call site, cell 1 the bootstrap handle, cell 2 the collector handle.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<Linkage>(3);
    final Object value;
    final LinkageError error;

    Linkage(Object v, LinkageError e) { value = v; error = e; }

    /**
     * compareAndSet keeps the first stored result; a thread that loses the race gets the winner's
     * entry back, so all callers see the same value or error.
     */
    static Linkage keep(int cell, Object v, LinkageError e) {
      cells.compareAndSet(cell, null, new Linkage(v, e));
      return cells.get(cell);
    }
    /**
     * A stored error is rethrown on every call, so a failed lookup is not retried.
     */
    Object get() { if (error != null) throw error; return value; }

    /**
     * Invokes the bootstrap and requires a CallSite whose target type equals args[2], the
     * requested MethodType. Errors pass through as is; other throwables are wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object r = bootstrap.invokeWithArguments(args);
        if (!(r instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) r).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return r;
      } catch (Error e) { throw e; }
      catch (Throwable t) { throw new BootstrapMethodError(t); }
    }

    /**
     * Requires a bootstrap whose first of at least two parameters is a Lookup, then passes its
     * result through an identity handle of the class in args[2], which casts the value to that
     * type.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        MethodType bt = bootstrap.type();
        if (bt.parameterCount() < 2 || bt.parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object raw = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>) args[2]).invoke(raw);
      } catch (Error e) { throw e; }
      catch (Throwable t) { throw new BootstrapMethodError(t); }
    }

    /**
     * An existing LinkageError cause is returned as is; IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, anything
     * else to IncompatibleClassChangeError, with the cause or the exception itself attached.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError le = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
      le.initCause(e.getCause() == null ? e : e.getCause());
      return le;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  private static MethodType bootstrapType() {
    Class<?>[] p = new Class<?>[] {
      MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, p);
  }

  /**
   * Looks up the static bootstrap handle once and keeps it, or the failure, in cell 1.
   */
  private static MethodHandle findBootstrap() {
    Linkage entry = Linkage.cells.get(1);
    if (entry == null) {
      try {
        MethodHandle bootstrap = MethodHandles.lookup().findStatic(
            IndyLinker.class, "", bootstrapType());
        entry = Linkage.keep(1, bootstrap, null);
      } catch (ReflectiveOperationException e) {
        entry = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        entry = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) entry.get();
  }

  private static MethodType stringDecodeType() {
    Class<?>[] p = new Class<?>[] { int.class, long.class };
    return MethodType.methodType(String.class, p);
  }

  /**
   * Builds the string-decoding call site once through the bootstrap handle, caches it in cell 0,
   * then invokes its current target with index and salt.
   */
  private static String linkString(int index, long salt) {
    Linkage entry = Linkage.cells.get(0);
    if (entry == null) {
      try {
        Object site = Linkage.site(findBootstrap(),
            MethodHandles.lookup(), "", stringDecodeType());
        entry = Linkage.keep(0, site, null);
      } catch (LinkageError e) {
        entry = Linkage.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the exact static type (int, long)String, which the String cast and the
      // int and long parameters supply.
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, salt);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Signature of the handler the collector binds: lookup, site, name, type and the packed
   * arguments.
   */
  private static MethodType invokeType() {
    Class<?>[] p = new Class<?>[] {
      MethodHandles.Lookup.class, MutableCallSite.class,
      String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, p);
  }

  /**
   * Looks up that handler once and keeps it, or the failure, in cell 2; bootstrap calls this for
   * each new site.
   */
  private static MethodHandle findCollector() {
    Linkage entry = Linkage.cells.get(2);
    if (entry == null) {
      try {
        MethodHandle collector = MethodHandles.lookup().findStatic(
            IndyLinker.class, "", invokeType());
        entry = Linkage.keep(2, collector, null);
      } catch (ReflectiveOperationException e) {
        entry = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        entry = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) entry.get();
  }

}
