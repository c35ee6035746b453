/*
 * Resolves classes, fields and methods from packed long keys and links mutable call sites to
 * method handles for them. decodeIndex turns the top bits of a key into a slot in the parallel
 * strings and cache arrays, XOR-decodes that slot's seed text once and stores it. resolveClass,
 * resolveField and resolveMethod then parse the text and replace the cache entry with the resolved
 * Class, Field or Method. bootstrap builds a MutableCallSite whose first invocation runs
 * invokeLinked, which builds the real handle with makeHandle, installs it as the site's target and
 * runs the call. LinkageCell keeps each lazily created handle or call site, or the error from
 * creating it, in a shared atomic array so every later request sees the same outcome.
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

public class CallSiteLinker17 extends BaseLink {
  /**
   * Decoded text per slot; a non-null entry means the slot is already decoded, so decodeIndex
   * returns at once.
   */
  private static final String[] strings = new String[5];
  /**
   * Per-slot seed: a String until the slot is resolved, then the resolved Class, Field or Method;
   * every resolver tests instanceof String to tell the two states apart.
   */
  private static final Object[] cache = new Object[5];

  /**
   * Field initializers run after super(...) and before the constructor body, so this accessor
   * exists before intResolver and resultResolver are assigned.
   */
  private final FieldAccessor hashResolver = fieldLinkTyped(stringSite0(8663, 340007533767014L), true, int.class);
  private final FieldAccessor resultResolver;
  private final FieldAccessor intResolver;

  static { initStrings(); }

  /**
   * Static bridge so callers without access to the private indexFor can read the value through a
   * given instance.
   */
  static int hashOf(CallSiteLinker17 h, Object o) {
    return h.indexFor(o);
  }

  /**
   * Static bridge to the private slotFor, as with hashOf.
   */
  static int slotOf(CallSiteLinker17 h, Object o) {
    return h.slotFor(o);
  }

  // Decodes the table entry selected by the packed key on first use and returns its slot.
  private static int decodeIndex(long packed) {
    // Bits 46 and up of the key give the slot; only 0 to 4 fit the five-element arrays, and
    // anything larger throws ArrayIndexOutOfBoundsException.
    int index = (int) (packed >>> 46);
    if (strings[index] != null) return index;
    Object seed = cache[index];
    // A non-string seed, such as the Class preset in slot 1, has nothing to decode, so the slot is
    // returned as is.
    if (!(seed instanceof String)) return index;

    int key;
    // Bits 42 to 47 pick one of 64 cases, mapping each to a distinct key from 0 to 63; the default
    // branch covers case 63.
    switch ((int) ((packed >>> 42) & 63)) {
      case  0: key = 58; break; case  1: key = 47; break;
      case  2: key = 35; break; case  3: key = 37; break;
      case  4: key = 36; break; case  5: key = 12; break;
      case  6: key =  3; break; case  7: key = 24; break;
      case  8: key = 63; break; case  9: key = 23; break;
      case 10: key = 21; break; case 11: key = 56; break;
      case 12: key = 11; break; case 13: key = 60; break;
      case 14: key = 59; break; case 15: key = 39; break;
      case 16: key = 13; break; case 17: key = 25; break;
      case 18: key = 15; break; case 19: key =  9; break;
      case 20: key = 31; break; case 21: key =  1; break;
      case 22: key = 20; break; case 23: key = 57; break;
      case 24: key = 32; break; case 25: key = 18; break;
      case 26: key = 61; break; case 27: key = 51; break;
      case 28: key = 48; break; case 29: key = 26; break;
      case 30: key = 43; break; case 31: key = 16; break;
      case 32: key = 50; break; case 33: key = 40; break;
      case 34: key = 19; break; case 35: key = 55; break;
      case 36: key = 22; break; case 37: key = 17; break;
      case 38: key = 49; break; case 39: key =  8; break;
      case 40: key = 54; break; case 41: key = 28; break;
      case 42: key = 14; break; case 43: key = 62; break;
      case 44: key = 34; break; case 45: key = 41; break;
      case 46: key =  0; break; case 47: key = 44; break;
      case 48: key = 29; break; case 49: key = 53; break;
      case 50: key = 27; break; case 51: key = 30; break;
      case 52: key = 10; break; case 53: key = 45; break;
      case 54: key = 46; break; case 55: key = 38; break;
      case 56: key =  4; break; case 57: key =  7; break;
      case 58: key = 52; break; case 59: key = 42; break;
      case 60: key = 33; break; case 61: key =  5; break;
      case 62: key =  2; break; default: key = 6;
    }

    // Builds six pad values from the six 7-bit groups in bits 0 to 41, highest group first, each
    // minus key and wrapped into 0..127. For example, a group of 10 with key 15 gives -5, then
    // 123.
    int[] pad = new int[6];
    for (int i = 0 ;i < 6 ; i++) { 
      pad[i] = (int) ((packed >>> 7 * (5 - i)) & 127) - key;
      pad[i] += (pad[i] < 0) ? 128 : 0; 
    }

    char[] chars = ((String) seed).toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int curr = pad[i % pad.length];
      // The pad repeats every six chars, so char 6 uses pad[0] again; a zero pad value stops
      // decoding and leaves the remaining chars unchanged.
      if (curr == 0) break; 
      chars[i] ^= curr;
    }

    // Storing the result means each slot's text is decoded once, and later calls return at the
    // null check above.
    strings[index] = new String(chars);
    return index;
  }

  private int indexFor(Object o) {
    return hashResolver.getInt(o);
  }

  /**
   * Checks the class's own declared methods, then each superinterface depth-first, returning the
   * first match; superclasses are not searched here.
   */
  private static Method findMethod(Class clazz, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method lookup = findDeclaredMethod(clazz, name, returnType, parameterCount, parameterTypes); 
    if (lookup != null) return lookup;

    Class[] interfaces = clazz.getInterfaces();
    if (interfaces != null) {
      for (int i = 0 ;i < interfaces.length ;i ++) {
        lookup = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes); 
        if (lookup != null) return lookup;
      }   
    }   

    return null;
  }

  private int slotFor(Object o) {
    return intResolver.getInt(o);
  }

  private static Field findDeclaredField(Class clazz, String name, Class type) {
    // The type test uses ==, so a field whose type is a subtype or supertype of the requested type
    // does not match.
    for (Field field : clazz.getDeclaredFields()) if (field.getName().equals(name) && field.getType() == type) return field;
    return null;
  }

  /**
   * A match needs the same name, the identical return type and identical parameter types in order;
   * the first match in getDeclaredMethods order wins.
   */
  private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    for (Method method : clazz.getDeclaredMethods()) {
      if (!method.getName().equals(name)) continue;
      if (method.getReturnType() != returnType) continue;

      Class[] parameters = method.getParameterTypes();
      if (parameters.length != parameterCount) continue;

      boolean found = true;
      for (int i = 0; i < parameterCount; i ++) {
        if (parameters[i] == parameterTypes[i]) continue;
        found = false; 
        break;
      }   

      if (found) return method;
    }

    return null;
  }

  /**
   * The constructor builds an instance accessor from stringSite1's result and a static-field
   * accessor of Constants.valueType from stringSite2's result.
   */
  public CallSiteLinker17() {
    super(Constants.valueType);
    this.intResolver = fieldLinkTyped(stringSite1(8664, 340007533767014L), true, int.class);
    this.resultResolver = staticFieldLink(stringSite2(8665, 340007533767014L), true, Constants.valueType);
  }

  /**
   * Fills each slot's seed; slot 1 already holds a Class, so resolveClass returns it without
   * calling Class.forName.
   */
  private static void initStrings() {
    cache[0] = "";
    cache[1] = int.class;
    strings[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  // Entries are separated by char 8: owner class key, method name, parameter type keys, return type key.
  private static Method resolveMethod(long packed) {
    // Class keys in the text are base-36 numbers that are fed back through resolveClass, so a
    // method entry depends on its class slots resolving first.
    int index = decodeIndex(packed);
    Object seed = cache[index];
    if (!(seed instanceof String)) return (Method) seed;

    String from = strings[index];
    int fullDot = from.indexOf(8);
    Class fullClazzName = CallSiteLinker17.resolveClass(Long.parseLong(from.substring(0, fullDot), 36));

    int fullDotNext = fullDot + 1;
    int fullMethodNameLen = from.indexOf(8, fullDotNext);
    String fullMethodName = from.substring(fullDotNext, fullMethodNameLen);

    // Counts the separators after the method name; each type key, including the last, is followed
    // by char 8. For example, text C·m·A·R· (· = char 8) gives typeCount 2, so there is one
    // parameter A and the return type is R.
    int typeCount = -1;
    int scan = fullMethodNameLen;
    do {
      typeCount ++;
      scan ++;
    } while((scan = from.indexOf(8, scan)) > -1);
    int parameterCount = typeCount - 1;
    Class returnType = null;
    Class[] parameterTypes = new Class[parameterCount];

    fullDotNext = fullMethodNameLen + 1;
    // Every type key passes through returnType; keys before the last also fill parameterTypes, so
    // the last key read remains the return type.
    for (int i = 0; i < typeCount; i++) {
      fullMethodNameLen = from.indexOf(8, fullDotNext);
      returnType = CallSiteLinker17.resolveClass(Long.parseLong(from.substring(fullDotNext, fullMethodNameLen), 36));
      if (i < parameterTypes.length) parameterTypes[i] = returnType;
      fullDotNext = fullMethodNameLen + 1;
    }

    Class clazz = fullClazzName;

    // First pass: walks the superclass chain up to java.lang.Object, checking declared methods
    // only. If getSuperclass returns null, resolveClass is called on a fixed key, its result is
    // discarded and the pass ends.
    do {
      Method lookup = findDeclaredMethod(clazz, fullMethodName, returnType, parameterCount, parameterTypes);
      // The assignment replaces the seed string, so later calls with this key return the Method at
      // the instanceof check.
      if (lookup != null) return (Method) (cache[index] = lookup);
      if (clazz.getName().equals("java.lang.Object")) break;
      clazz = clazz.getSuperclass();
      if (clazz == null) {
        CallSiteLinker17.resolveClass(242418830884493L);
        break;
      }
    } while(true);

    // Second pass: for the owner and each superclass, searches their interfaces recursively. A
    // null superclass is replaced by the class from the fixed key, and the walk ends only at a
    // class named java.lang.Object.
    clazz = fullClazzName;
    while(true) {
      Class[] interfaces = clazz.getInterfaces();
      if (interfaces != null) {
        for (int i = 0 ;i < interfaces.length ;i ++) {
          Method lookup = findMethod(interfaces[i], fullMethodName, returnType, parameterCount, parameterTypes); 
          if (lookup != null) return (Method) (cache[index] = lookup);
        }   
      }

      if (clazz.getName().equals("java.lang.Object")) {
        break;
      } else {
        clazz = clazz.getSuperclass();
        if (clazz == null) clazz = CallSiteLinker17.resolveClass(242418830884493L);
      }
    }

    // When neither pass matches, the message lists owner, return type, name and parameter types,
    // and it is thrown as an unchecked exception.
    StringBuffer buf = new StringBuffer();
    buf   .append("NoSuchMethodException in ")
          .append(fullClazzName.getName())
          .append(' ')
          .append(returnType.getName())
          .append(' ')
          .append(fullMethodName)
          .append('(');
    for (int i = 0; i < parameterCount; i++) {
      buf.append(parameterTypes[i].getName());
      if (i + 1 < parameterCount) buf.append(", ");
    }   

    buf.append(')');
    throw new RuntimeException(buf.toString());
  }

  /**
   * The first char of the call-site name picks the handle kind. Four codes select a field getter,
   * setter, static getter or static setter; 0xfe selects findVirtual, 0xf2 selects findStatic, and
   * any other char selects findSpecial with the declaring class as caller. The caller's lookup
   * sets the access checks.
   */
  private static MethodHandle makeHandle(MethodHandles.Lookup lookup, MutableCallSite m, String from, MethodType type, long packed) {
    Field field = null;
    Method method = null;
    MethodHandle target;
    char curried = from.charAt(0);
    try {
      if (curried == 0xd4 || curried == 0x46 || curried == 0xd1 || curried == 0xea) {
        field = resolveField(packed);
        Class clazz = field.getDeclaringClass();
        String name = field.getName();
        Class type2 = field.getType();
        if (curried == 0xd4) {
          target = lookup.findGetter(clazz, name, type2);
        } else if (curried == 0x46) {
          target = lookup.findSetter(clazz, name, type2);
        } else if (curried == 0xd1) {
          target = lookup.findStaticGetter(clazz, name, type2);
        } else {
          target = lookup.findStaticSetter(clazz, name, type2);
        }
      } else {
        method = resolveMethod(packed);
        Class clazz = method.getDeclaringClass();
        String name = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (curried == 0xfe) {
          target = lookup.findVirtual(clazz, name, methodType);
        } else if (curried == 0xf2) {
          target = lookup.findStatic(clazz, name, methodType);
        } else {
          target = lookup.findSpecial(clazz, name, methodType, clazz);
        }
      }
      // The call site's last parameter is the long key, which invokeLinked reads but the member
      // does not take, so an ignored long is added at that position to match the site's arity.
      target = MethodHandles.dropArguments(target, type.parameterCount() - 1, Long.TYPE);
    } catch(Exception e) {
      StringBuilder builder = new StringBuilder();
      builder.append(e.getClass().getName())
        .append(" : ")
        .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
        .append(" : ")
        .append(e.toString());
      throw new RuntimeException(builder.toString());
    }

    return target;
  }

  /**
   * Searches like findMethod: the class's own fields first, then its superinterfaces depth-first.
   */
  private static Field findField(Class clazz, String name, Class type) {
    Field lookup = findDeclaredField(clazz, name, type); 
    if (lookup != null) return lookup;

    Class[] interfaces = clazz.getInterfaces();
    if (interfaces != null) {
      for (int i = 0 ;i < interfaces.length ;i ++) {
        lookup = findField(interfaces[i], name, type); 
        if (lookup != null) return lookup;
      }
    }

    return null;
  }

  // Entries are separated by char 8: owner class key, field name, field type key.
  private static Field resolveField(long packed) {
    // Text layout is owner key, field name and type key; unlike method text, the type key runs to
    // the end of the string.
    int index = decodeIndex(packed);
    Object seed = cache[index];
    if (!(seed instanceof String)) return (Field) seed;

    String from = strings[index];
    int fullDot = from.indexOf(8);
    Class fullClazzName = CallSiteLinker17.resolveClass(Long.parseLong(from.substring(0, fullDot), 36));
    int fullDotNext = fullDot + 1;
    int fullMethodNameLen = from.indexOf(8, fullDotNext);
    String fullMethodName = from.substring(fullDotNext, fullMethodNameLen);
    fullMethodNameLen ++;
    Class type = CallSiteLinker17.resolveClass(Long.parseLong(from.substring(fullMethodNameLen), 36));

    // For each class on the chain, checks declared fields, then its interfaces recursively, then
    // moves to the superclass. A null superclass is replaced by the class from the same fixed key
    // as in resolveMethod.
    Class clazz = fullClazzName;

    do {
      Field lookup = findDeclaredField(clazz, fullMethodName, type);

      // The resolved Field replaces the seed, so this key later returns at the instanceof check.
      if (lookup != null) return (Field) (cache[index] = lookup);

      Class[] interfaces = clazz.getInterfaces();
      if (interfaces != null) {
        for (int i = 0 ;i < interfaces.length ;i ++) {
          lookup = findField(interfaces[i], fullMethodName, type); 
          if (lookup != null) return (Field) (cache[index] = lookup);
        }
      }

      if (clazz.getName().equals("java.lang.Object")) {
        break;
      } else {
        clazz = clazz.getSuperclass();
        if (clazz == null) clazz = CallSiteLinker17.resolveClass(242418830884493L);
      }
    } while(true);


    StringBuffer buf = new StringBuffer();
    buf   .append("NoSuchFieldException in ")
          .append(fullClazzName.getName())
          .append(' ')
          .append(type.getName())
          .append(' ')
          .append(fullMethodName);
    throw new RuntimeException(buf.toString());
  }

  /**
   * Loads the class named by the decoded text and caches the Class in place of the seed. A failure
   * is rethrown with only e.toString() as the message and no cause.
   */
  private static Class resolveClass(long packed) {
    int index = decodeIndex(packed);
    Object seed = cache[index];
    try {
      if (seed instanceof String) return (Class) (cache[index] = Class.forName(strings[index]));
    } catch(Exception e) {
      throw new RuntimeException(e.toString());
    }

    return (Class) seed;
  }

  /**
   * Runs on the first invocation of a site: it reads the key from the last collected argument,
   * builds the handle and retargets the site, so later calls go straight to the member. It then
   * performs this first call itself.
   */
  private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite m, String from, MethodType type, Object[] object) {
    try {
      MethodHandle target = makeHandle(lookup, m, from, type, ((Long) object[object.length - 1]).longValue());
      m.setTarget(MethodHandles.explicitCastArguments(target, type));

      // The spread count is the call-site arity, which matches target once the ignored long has
      // been added. Throwables pass through rethrow unwrapped.
      return target.asSpreader(Object[].class, object.length).invoke(object);
    } catch(Throwable t) {
      throw rethrow(t);
    }
  }

  static Object resultOf(CallSiteLinker17 h) {
    return h.computeResult();
  }

  /**
   * Pre-binds invokeLinked's handle with lookup, site, name and type, and collects the site's own
   * arguments into an Object[]. explicitCastArguments adapts the Object-typed result and arguments
   * to the site's type.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String from, MethodType type) {
    MutableCallSite m = new MutableCallSite(type);
    try {
      MethodHandle target = MethodHandles.insertArguments(invokeLinkedHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, m, from, type);
      m.setTarget(MethodHandles.explicitCastArguments(target, type));

      return m;

    } catch(Exception e) {
      StringBuilder builder = new StringBuilder();
      builder.append("")
        .append(" : ")
        .append(from)
        .append(" : ")
        .append(type.toString());
      throw new RuntimeException(builder.toString(), e);
    }
  }

  private Object computeResult() {
    return resultResolver.getObject(null);
  }

  /**
   * The unchecked cast to T is erased, so a checked Throwable propagates unwrapped. The
   * RuntimeException return type lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Lazily links a call site of type (int,long)String into cell 0, storing any LinkageError so
   * every later call rethrows it, and then calls the site with the two arguments.
   */
  private static String stringSite0(int curried, long seed) {
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
      } catch(LinkageError e) {
        cell = LinkageCell.keep(0, null, e);
      }
    }

    try {
      // invokeExact needs the call's types to equal the target's exactly: an int, a long and a
      // String result cast, as stringType declares.
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(curried, seed);
    } catch(Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  /**
   * Cell 1 holds a handle to a static method of this class with the bootstrap signature.
   * ReflectiveOperationException is turned into a matching LinkageError by failure, so it can be
   * stored and rethrown.
   */
  private static MethodHandle bootstrapHandle() {
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker17.class, "", bootstrapType()), null);
      } catch(ReflectiveOperationException e) {
        cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
      } catch(LinkageError e) {
        cell = LinkageCell.keep(1, null, e);
      }
    }

    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] bootstrapTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, bootstrapTypes);
  }

  /**
   * Must match the argument and result types used at the invokeExact calls in the stringSite
   * methods, or those calls throw WrongMethodTypeException.
   */
  private static MethodType stringType() {
    Class<?>[] simpleSiteTypes = new Class<?>[] { int.class, long.class };
    return MethodType.methodType(String.class, simpleSiteTypes);
  }

  /**
   * Same as stringSite0 but with its own call site in cell 2, so it is linked independently.
   */
  private static String stringSite1(int curried, long seed) {
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
      } catch(LinkageError e) {
        cell = LinkageCell.keep(2, null, e);
      }
    }

    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(curried, seed);
    } catch(Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  /**
   * Same as stringSite0 but with its own call site in cell 3.
   */
  private static String stringSite2(int curried, long seed) {
    LinkageCell cell = LinkageCell.cells.get(3);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
      } catch(LinkageError e) {
        cell = LinkageCell.keep(3, null, e);
      }
    }

    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(curried, seed);
    } catch(Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  /**
   * Cell 4 holds a handle for invokeLinkedType, whose parameter and return types are the same as
   * invokeLinked's. bootstrap collects arguments against that shape.
   */
  private static MethodHandle invokeLinkedHandle() {
    LinkageCell cell = LinkageCell.cells.get(4);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(4, MethodHandles.lookup().findStatic(CallSiteLinker17.class, "", invokeLinkedType()), null);
      } catch(ReflectiveOperationException e) {
        cell = LinkageCell.keep(4, null, LinkageCell.failure(e));
      } catch(LinkageError e) {
        cell = LinkageCell.keep(4, null, e);
      }
    }

    return (MethodHandle) cell.get();
  }

  private static MethodType invokeLinkedType() {
    Class<?>[] invokeLinkedTypes = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, invokeLinkedTypes);
  }

  private static final class LinkageCell {
    /**
     * Five cells: 0, 2 and 3 hold call sites, while 1 and 4 hold method handles, each indexed by
     * the accessor method that creates it.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs only into an empty cell, so racing threads all return the first
     * stored cell, and a losing thread's value or error is dropped.
     */
    static LinkageCell keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new LinkageCell(value, error));
      return cells.get(index);
    }

    /**
     * A stored error is thrown again on every get, so a failed link fails the same way every time.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * Requires the bootstrap result to be a CallSite whose target type equals arguments[2], the
     * requested type. Errors pass through unchanged, and any other throwable becomes a
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch(Error e) {
        throw e;
      } catch(Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters and a Lookup first. It converts the
     * bootstrap's result to the class in arguments[2] through an identity handle, which casts or
     * unboxes as invoke permits.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch(Error e) {
        throw e;
      } catch(Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is reused as is. Otherwise the later checks pick the most specific
     * error, with IncompatibleClassChangeError as the default. The new error's cause is the
     * original's cause, or the original when it has none.
     */
    static LinkageError failure(ReflectiveOperationException original) {
      if (original.getCause() instanceof LinkageError) return (LinkageError) original.getCause();
      LinkageError error = new IncompatibleClassChangeError(original.getMessage());
      if (original instanceof IllegalAccessException) error = new IllegalAccessError(original.getMessage());
      if (original instanceof NoSuchMethodException) error = new NoSuchMethodError(original.getMessage());
      if (original instanceof NoSuchFieldException) error = new NoSuchFieldError(original.getMessage());
      error.initCause(original.getCause() == null ? original : original.getCause());
      return error;
    }

    /**
     * Same unchecked rethrow as the outer rethrow, so checked exceptions from a call-site target
     * reach the caller unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
