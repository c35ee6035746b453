/*
 * Defines four shared instances that each carry a label and a tag, collected in a static list, and
 * builds their labels at class initialization through a hand-built dynamic linkage path. Each
 * label comes from a string site method that bootstraps a MutableCallSite once, caches it in
 * LinkageCell, and invokes it with an int id and a long key. On the first call, the site's target
 * resolves a reflective member from the long key, relinks itself to that member's handle, and runs
 * it. The key selects an entry in the parallel names and resolved tables, which is decoded once
 * and then replaced by the loaded Class, Field or Method. The tables must be filled before any
 * site runs, which the static initializer ensures.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Defaults implements Labeled {
  /**
   * Assigned once in the static initializer, in this order, and also held by registry.
   */
  public static Defaults primary;
  public static Defaults secondary;
  public static Defaults tertiary;
  public static Defaults quaternary;

  /**
   * Public, mutable and returned as is by getAll, so callers that change it change the shared
   * list.
   */
  public static List<Defaults> registry;

  private final String label;
  private final String tag;
  /**
   * Static and shared by all instances; the static initializer resets it to null.
   */
  private static Component2[] slots;

  /**
   * Decoded text for each table entry; a non-null slot means decodeEntry has already run for that
   * index, or it was seeded by initTables.
   */
  private final static String[] names = new String[5];

  /**
   * Per-entry state: the encoded String until first use, then the Class, Field or Method that
   * resolveClass, resolveField or resolveMethod put in its place.
   */
  private final static Object[] resolved = new Object[5];

  static {
    // Must run before the first string site call, because resolving a site reads names and
    // resolved, and the tables are only filled here.
    initTables();
    primary = new Defaults(stringSiteA(3923, 311851219960134L));
    secondary = new Defaults(stringSiteB(3924, 311851219960134L));
    tertiary = new Defaults(stringSiteC(3925, 311851219960134L));
    setSlots(null);
    quaternary = new Defaults(stringSiteD(3926, 311851219960134L));
    // Holds the four instances in the order they were built.
    registry = new ArrayList<Defaults>();
    registry.add(primary);
    registry.add(secondary);
    registry.add(tertiary);
    registry.add(quaternary);
  }

  /**
   * Entry 1 is seeded as int.class with a non-null name, so decodeEntry returns at once for it and
   * resolveClass returns int.class without calling Class.forName.
   */
  private static void initTables() {
    resolved[0] = ":$|";
    resolved[1] = int.class;
    names[1] = "java/lang/Integer";
    resolved[2] = "";
    resolved[3] = "";
    resolved[4] = "";
  }

  /**
   * The tag defaults to an empty string.
   */
  public Defaults(String label) {
    this(label, "");
  }

  @Override
  public String toString() {
    return label;
  }

  public String getTag() {
    return tag;
  }

  public static List<Defaults> getAll() {
    return registry;
  }

  @Override
  public String getLabel() {
    return label;
  }

  public Defaults(String label, String tag) {
    this.label = label;
    this.tag = tag;
  }

  public static Component2[] getSlots() {
    return slots;
  }

  public static void setSlots(Component2[] slots) {
    Defaults.slots = slots;
  }

  /**
   * Uses cell 0: the first call builds the call site, or records the LinkageError, and each later
   * call reuses what was stored, including rethrowing a stored error.
   */
  private static String stringSiteA(int id, long key) {
    LinkageCell linked = LinkageCell.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap gets a lookup for this class, the site name, and the (int, long) String
        // type, and site checks that the returned target has exactly that type.
        linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the static call shape (int, long) returning String to match the target's
      // type exactly, which the cast to String and the primitive arguments give.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      // Passes any Throwable on unchanged, checked ones included, without wrapping.
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Same as stringSiteA, but uses cell 2.
   */
  private static String stringSiteB(int id, long key) {
    LinkageCell linked = LinkageCell.cells.get(2);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Same as stringSiteA, but uses cell 3.
   */
  private static String stringSiteC(int id, long key) {
    LinkageCell linked = LinkageCell.cells.get(3);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Same as stringSiteA, but uses cell 4.
   */
  private static String stringSiteD(int id, long key) {
    LinkageCell linked = LinkageCell.cells.get(4);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Cached in cell 1; a failed lookup is stored as a LinkageError, so every later call throws that
   * same error from get.
   */
  private static MethodHandle bootstrapHandle() {
    LinkageCell linked = LinkageCell.cells.get(1);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Defaults.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Turns the checked reflective exception into the matching LinkageError so that it can be
        // cached and rethrown.
        linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
      } catch (LinkageError error) {
        linked = LinkageCell.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType stringSiteType() {
    return MethodType.methodType(String.class, int.class, long.class);
  }

  /**
   * The site's first target does not do the work itself; it routes the call into invokeBootstrap
   * along with the site, so the real target is chosen on the first invocation.
   */
  private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      MethodHandle handle = invokeHandle();
      // Packs all of the call's arguments, the trailing long key included, into one Object[] so
      // that a single invokeBootstrap signature serves any site type.
      handle = handle.asCollector(Object[].class, type.parameterCount());
      // Binds the four leading parameters, leaving only the Object[] to come from the call.
      handle = MethodHandles.insertArguments(handle, 0, caller, site, name, type);
      // Adapts the Object-typed handle to the site's exact type, boxing primitives and casting the
      // result, so that the site accepts it.
      handle = MethodHandles.explicitCastArguments(handle, type);
      site.setTarget(handle);
    } catch (Exception e) {
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
    return site;
  }

  /**
   * Runs once per site: after setTarget, later calls through the site go straight to the resolved
   * member.
   */
  private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
    try {
      // The key is always the last argument; for the string sites it is the long after the int id.
      MethodHandle handle = resolveHandle(caller, site, name, type, (long) args[args.length - 1]);
      // Relinks the site before this call completes, so the lookup is not repeated on later calls.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // Spreads the collected arguments back out; the resolved handle ignores the key, because
      // resolveHandle dropped that parameter.
      return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Maps the site name's first character to a lookup: virtual, static, instance getter or setter,
   * static getter or setter, and findSpecial for any other character.
   */
  private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long key) {
    MethodHandle handle = null;
    Class<?> owner = null;
    String memberName = null;
    Class<?> valueType = null;
    Field field = null;
    Method method = null;
    // the first character of the call site name selects the kind of member access
    char kind = name.charAt(0);
    try {
      switch (kind) {
        case '\u00fb': {
          method = resolveMethod(key);
          owner = method.getDeclaringClass();
          memberName = method.getName();
          MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
          handle = caller.findVirtual(owner, memberName, methodType);
          break;
        }
        case 'Y': {
          method = resolveMethod(key);
          owner = method.getDeclaringClass();
          memberName = method.getName();
          MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
          handle = caller.findStatic(owner, memberName, methodType);
          break;
        }
        case 'o': {
          field = resolveField(key);
          owner = field.getDeclaringClass();
          memberName = field.getName();
          valueType = field.getType();
          handle = caller.findGetter(owner, memberName, valueType);
          break;
        }
        case 'h': {
          field = resolveField(key);
          owner = field.getDeclaringClass();
          memberName = field.getName();
          valueType = field.getType();
          handle = caller.findSetter(owner, memberName, valueType);
          break;
        }
        case '\u00df': {
          field = resolveField(key);
          owner = field.getDeclaringClass();
          memberName = field.getName();
          valueType = field.getType();
          handle = caller.findStaticGetter(owner, memberName, valueType);
          break;
        }
        case '\u00fa': {
          field = resolveField(key);
          owner = field.getDeclaringClass();
          memberName = field.getName();
          valueType = field.getType();
          handle = caller.findStaticSetter(owner, memberName, valueType);
          break;
        }
        // findSpecial uses the owner as the special caller, so the call binds to that exact
        // implementation and skips overriding.
        default: {
          method = resolveMethod(key);
          owner = method.getDeclaringClass();
          memberName = method.getName();
          MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
          handle = caller.findSpecial(owner, memberName, methodType, owner);
          break;
        }
      }
      // the trailing long argument of the call site is the lookup key and is not passed on
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    } catch (Exception e) {
      // The message names the exception class, the member if one was found, and the cause, but the
      // exception itself is not chained as the cause.
      StringBuilder sb = new StringBuilder();
      sb.append(e.getClass().getName());
      sb.append(" : ");
      if (field != null) sb.append(field.toString());
      else if (method != null) sb.append(method.toString());
      else sb.append(" null ");
      sb.append(" : ");
      sb.append(e.toString());
      throw new RuntimeException(sb.toString());
    }
  }

  /**
   * Cached in cell 5, the same way bootstrapHandle uses cell 1.
   */
  private static MethodHandle invokeHandle() {
    LinkageCell linked = LinkageCell.cells.get(5);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(5, MethodHandles.lookup().findStatic(Defaults.class, "", invokeType()), null);
      } catch (ReflectiveOperationException error) {
        linked = LinkageCell.keep(5, null, LinkageCell.failure(error));
      } catch (LinkageError error) {
        linked = LinkageCell.keep(5, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType invokeType() {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
  }

  // decodes the table entry selected by the key once and caches the result in names
  private static int decodeEntry(long key) {
    // The bits above bit 46 give the table index, and bits 42 to 47 choose the shift below.
    int idx = (int) (key >>> 46);
    if (names[idx] != null)return idx;
    final Object cached = resolved[idx];
    // An entry that is already a Class, Field or Method needs no decoding.
    if (!(cached instanceof String))return idx;
    int shift;
    // Example: if bits 42 to 47 hold 5, shift is 6; any value from 63 up reaches the default and
    // gives 30.
    switch ((int) ((key >>> 42) & 0x3FL)) {
      case 0: shift = 19;
      break;
      case 1: shift = 53;
      break;
      case 2: shift = 34;
      break;
      case 3: shift = 43;
      break;
      case 4: shift = 14;
      break;
      case 5: shift = 6;
      break;
      case 6: shift = 17;
      break;
      case 7: shift = 60;
      break;
      case 8: shift = 47;
      break;
      case 9: shift = 29;
      break;
      case 10: shift = 49;
      break;
      case 11: shift = 10;
      break;
      case 12: shift = 36;
      break;
      case 13: shift = 39;
      break;
      case 14: shift = 63;
      break;
      case 15: shift = 13;
      break;
      case 16: shift = 25;
      break;
      case 17: shift = 40;
      break;
      case 18: shift = 23;
      break;
      case 19: shift = 3;
      break;
      case 20: shift = 38;
      break;
      case 21: shift = 62;
      break;
      case 22: shift = 55;
      break;
      case 23: shift = 35;
      break;
      case 24: shift = 37;
      break;
      case 25: shift = 22;
      break;
      case 26: shift = 31;
      break;
      case 27: shift = 61;
      break;
      case 28: shift = 50;
      break;
      case 29: shift = 57;
      break;
      case 30: shift = 9;
      break;
      case 31: shift = 48;
      break;
      case 32: shift = 1;
      break;
      case 33: shift = 4;
      break;
      case 34: shift = 56;
      break;
      case 35: shift = 11;
      break;
      case 36: shift = 27;
      break;
      case 37: shift = 18;
      break;
      case 38: shift = 15;
      break;
      case 39: shift = 58;
      break;
      case 40: shift = 8;
      break;
      case 41: shift = 46;
      break;
      case 42: shift = 32;
      break;
      case 43: shift = 0;
      break;
      case 44: shift = 42;
      break;
      case 45: shift = 21;
      break;
      case 46: shift = 24;
      break;
      case 47: shift = 59;
      break;
      case 48: shift = 20;
      break;
      case 49: shift = 33;
      break;
      case 50: shift = 51;
      break;
      case 51: shift = 12;
      break;
      case 52: shift = 52;
      break;
      case 53: shift = 26;
      break;
      case 54: shift = 2;
      break;
      case 55: shift = 28;
      break;
      case 56: shift = 7;
      break;
      case 57: shift = 5;
      break;
      case 58: shift = 54;
      break;
      case 59: shift = 16;
      break;
      case 60: shift = 45;
      break;
      case 61: shift = 44;
      break;
      case 62: shift = 41;
      break;
      default: shift = 30;
      break;
    }
    // The low 42 bits give six 7-bit groups, taken from the top down, each reduced by shift modulo
    // 128.
    final int[] mask = new int[6];
    for (int part = 0; part < 6; part++) {
      int value = (int) ((key >>> (7 * (5 - part))) & 0x7FL) - shift;
      // Example: a group of 3 with shift 6 gives -3, which wraps to 125, so each mask value stays
      // within 0 to 127.
      if (value < 0) value += 128;
      mask[part] = value;
    }
    char[] chars = ((String) cached).toCharArray();
    for (int pos = 0; pos < chars.length; pos++) {
      int bits = mask[pos % mask.length];
      // A zero mask value stops decoding, so the remaining chars are left as they are.
      if (bits == 0)break;
      chars[pos] ^= bits;
    }
    // Only names is written here; resolved keeps the raw String until a resolver replaces it.
    names[idx] = new String(chars);
    return idx;
  }

  /**
   * Loads the class from the decoded name on first use and stores the Class in resolved, so later
   * calls return it without Class.forName; a load failure is rethrown as a RuntimeException
   * carrying only its text.
   */
  private static Class<?> resolveClass(long key) {
    int index = decodeEntry(key);
    Object cached = resolved[index];
    try {
      if (cached instanceof String) {
        Class<?> type = Class.forName(names[index]);
        resolved[index] = type;
        return type;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    return (Class<?>) cached;
  }

  /**
   * Finds the field by exact name and type, looking first at the owner, then its interfaces, then
   * each superclass in turn, and caches the result.
   */
  private static Field resolveField(long key) {
    int index = decodeEntry(key);
    Object cached = resolved[index];
    if (cached instanceof String) {
      // entry layout: owner key, field name, type key, separated by '\b'; keys are base 36
      String spec = names[index];
      // indexOf(8) looks for the char '\b'; the type key runs to the end of the spec with no
      // trailing separator.
      int start = spec.indexOf(8);
      Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
      start++;
      int end = spec.indexOf(8, start);
      String fieldName = spec.substring(start, end);
      end++;
      Class<?> fieldType = resolveClass(Long.parseLong(spec.substring(end), 36));
      Class<?> current = owner;
      // A field declared on a class wins over one of the same name on that class's interfaces.
      while (true) {
        Field field = findDeclaredField(current, fieldName, fieldType);
        if (field != null) {
          resolved[index] = field;
          return field;
        }
        Class<?>[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int n = 0; n < interfaces.length; n++) {
            Field found = findFieldInInterfaces(interfaces[n], fieldName, fieldType);
            if (found != null) {
              resolved[index] = found;
              return found;
            }
          }
        }
        // Reaching Object without a match fails; since Object is checked first, its own fields are
        // still found.
        if (current.getName().equals("java.lang.Object")) {
          StringBuffer buffer = new StringBuffer();
          buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
              .append(' ').append(fieldName);
          throw new RuntimeException(buffer.toString());
        }
        current = current.getSuperclass();
        // When there is no superclass, as for an interface owner, the search continues with the
        // class resolved from this fixed key.
        if (current == null) {
          current = resolveClass(231676829132961L);
        }
      }
    }
    return (Field) cached;
  }

  /**
   * Matches by name, exact return type and exact parameter types, looking first along the
   * superclass chain and then at the interfaces along that chain, and caches the match.
   */
  private static Method resolveMethod(long key) {
    int index = decodeEntry(key);
    Object cached = resolved[index];
    if (cached instanceof String) {
      // entry layout: owner key, method name, parameter type keys and return type key, separated by '\b'
      String spec = names[index];
      int start = spec.indexOf(8);
      Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
      start++;
      int end = spec.indexOf(8, start);
      String methodName = spec.substring(start, end);
      int count = -1;
      int pos = end;
      // Counts the type keys after the name, each ending in '\b'; for owner, name, P, R, each
      // followed by '\b', count is 2.
      do {
        count++;
        pos++;
      } while ((pos = spec.indexOf(8, pos)) > -1);
      // The last listed type is the return type, so one fewer are parameters; count 1 gives a
      // no-argument method.
      int paramCount = count - 1;
      Class<?>[] paramTypes = new Class<?>[paramCount];
      // holds each listed type in turn; the last one is the return type
      Class<?> returnType = null;
      int next = end + 1;
      for (int n = 0; n < count; n++) {
        int sep = spec.indexOf(8, next);
        returnType = resolveClass(Long.parseLong(spec.substring(next, sep), 36));
        if (n < paramCount) {
          paramTypes[n] = returnType;
        }
        next = sep + 1;
      }
      Class<?> current = owner;
      // Checks declared methods up to and including Object before any interface is checked.
      while (true) {
        Method method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
        if (method != null) {
          resolved[index] = method;
          return method;
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        // When there is no superclass, the fixed-key class is loaded and this pass ends.
        if ((current = current.getSuperclass()) == null) {
          resolveClass(231676829132961L);
          break;
        }
      }
      // Second pass: the interfaces of each class on the chain, each searched depth-first through
      // its superinterfaces.
      Class<?> search = owner;
      while (true) {
        Class<?>[] interfaces;
        if ((interfaces = search.getInterfaces()) != null) {
          for (int n = 0; n < interfaces.length; n++) {
            Method method = findMethodInInterfaces(interfaces[n], methodName, returnType, paramCount, paramTypes);
            if (method != null) {
              resolved[index] = method;
              return method;
            }
          }
        }
        if (search.getName().equals("java.lang.Object")) {
          break;
        }
        if ((search = search.getSuperclass()) == null) {
          search = resolveClass(231676829132961L);
        }
      }
      // The message lists the owner, return type, name and parameter types.
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
          .append(methodName).append('(');
      int n = 0;
      while (n < paramCount) {
        buffer.append(paramTypes[n].getName());
        if (++n < paramCount) {
          buffer.append(", ");
        }
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    }
    return (Method) cached;
  }

  /**
   * Types are compared by identity, so a subtype or a boxed type does not match; the first match
   * in getDeclaredFields order is returned.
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
   * Depth-first: the interface's own fields first, then each superinterface in turn.
   */
  private static Field findFieldInInterfaces(Class<?> owner, String name, Class<?> type) {
    Field field = findDeclaredField(owner, name, type);
    if (field != null) {
      return field;
    }
    Class<?>[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int n = 0; n < interfaces.length; n++) {
        Field found = findFieldInInterfaces(interfaces[n], name, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * A match needs an equal name, the identical return type, and the same parameter count and types
   * in order.
   */
  private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
    for (Method method : owner.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class<?>[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length == paramCount) {
          int n = 0;
          while (n < paramCount && parameterTypes[n] == paramTypes[n]) {
            n++;
          }
          if (n >= paramCount) {
            return method;
          }
        }
      }
    }
    return null;
  }

  /**
   * Same depth-first order as findFieldInInterfaces.
   */
  private static Method findMethodInInterfaces(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
    Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
    if (method != null) {
      return method;
    }
    Class<?>[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int n = 0; n < interfaces.length; n++) {
        Method found = findMethodInInterfaces(interfaces[n], name, returnType, paramCount, paramTypes);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * The unchecked cast to T lets a checked exception leave without being declared; the
   * RuntimeException return type lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Holds a value or a LinkageError for one of six linkage slots.
   */
  private static final class LinkageCell {
    /**
     * Slot use: 0, 2, 3 and 4 hold the string sites, 1 the bootstrap handle, and 5 the invoke
     * handle.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(6);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkageCell keep(int cell, Object value, LinkageError error) {
      // Only the first result stored wins; a thread that loses the race gets the winner's cell, so
      // every caller sees one value.
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is thrown on every access, so a failed link is never retried.
      if (error != null)throw error;
      return value;
    }

    /**
     * args are lookup, name and type, so args[2] is the MethodType that the target must equal
     * exactly.
     */
    static Object site(MethodHandle boot, Object... args) {
      try {
        Object out = boot.invokeWithArguments(args);
        if (!(out instanceof CallSite))throw new ClassCastException();
        if (!((CallSite) out).getTarget().type().equals(args[2]))throw new WrongMethodTypeException();
        return out;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Needs a bootstrap whose first parameter is a Lookup and which takes at least two parameters;
     * the result goes through identity of the class in args[2], which checks and casts it to that
     * type.
     */
    static Object constant(MethodHandle boot, Object... args) {
      try {
        if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as is; otherwise the last matching check decides, and the
     * default is IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException t) {
      if (t.getCause() instanceof LinkageError)return (LinkageError) t.getCause();
      LinkageError e = new IncompatibleClassChangeError(t.getMessage());
      if (t instanceof IllegalAccessException)e = new IllegalAccessError(t.getMessage());
      if (t instanceof NoSuchMethodException)e = new NoSuchMethodError(t.getMessage());
      if (t instanceof NoSuchFieldException)e = new NoSuchFieldError(t.getMessage());
      e.initCause(t.getCause() != null ? t.getCause() : t);
      return e;
    }

    /**
     * Same unchecked rethrow as rethrow.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
