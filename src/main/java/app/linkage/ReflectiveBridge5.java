/*
 * Gives typed access to one Map-valued field and three methods on a target object. It binds each
 * accessor in the constructor by name, and each name comes from a string call site. Each string
 * site lazily builds a MutableCallSite. On its first call, the site resolves a field or method
 * from a packed long id, relinks itself to a direct handle, and performs the call. Ids index a
 * shared static table. decodeEntry stores the decoded text in classNames, and resolveClass,
 * resolveField and resolveMethod replace the valueCache entry with the Class, Field or Method they
 * find, so repeat lookups skip parsing. LinkageCell slots hold each built site or handle, or the
 * LinkageError that linking raised.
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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReflectiveBridge5 extends BaseLink {
  /**
   * Set once in the constructor; getMap reads the field through it.
   */
  private final FieldAccessor mapAccessor;

  /**
   * Invoked with a String and an int; the result is returned as an Object.
   */
  private final ReflectiveInvoker3 indexedAccessor;

  /**
   * Invoked with a String; yields a primitive short.
   */
  private final ReflectiveInvoker3 shortAccessor;

  /**
   * Invoked with a String; the result is returned as an Object.
   */
  private final ReflectiveInvoker3 objectAccessor;

  public ReflectiveBridge5() {
    super(Constants.br);
    // Each name argument is produced by its own string site, and each site is linked on its first
    // use.
    this.mapAccessor = fieldLinkTyped(
        stringSite0(2754, 326405297102746L),
        true, Map.class);
    this.shortAccessor = methodLink(
        stringSite1(2755, 326405297102746L),
        true, short.class, String.class);
    // At a cached config value of 35 or above, sites 2 and 3 supply the names; below it, sites 4
    // and 5 do. Both branches pass the same types, so only the looked-up names differ.
    if (Config3.getCachedValue() >= 35) {
      this.objectAccessor = methodLink(
          stringSite2(2756, 326405297102746L),
          true, Constants.bu, String.class);
      this.indexedAccessor = methodLink(
          stringSite3(2757, 326405297102746L),
          true, Constants.o, String.class, int.class);
    } else {
      this.objectAccessor = methodLink(
          stringSite4(2758, 326405297102746L),
          true, Constants.bu, String.class);
      this.indexedAccessor = methodLink(
          stringSite5(2759, 326405297102746L),
          true, Constants.o, String.class, int.class);
    }
  }

  /**
   * Each static entry point forwards its arguments unchanged to the matching private instance
   * method of the given bridge.
   */
  static Object getIndexed(ReflectiveBridge5 bridge, Object target, String name, int index) {
    return bridge.getIndexed(target, name, index);
  }

  static short getShort(ReflectiveBridge5 bridge, Object target, String name) {
    return bridge.getShort(target, name);
  }

  static Object getObject(ReflectiveBridge5 bridge, Object target, String name) {
    return bridge.getObject(target, name);
  }

  static Map getMap(ReflectiveBridge5 bridge, Object target) {
    return bridge.getMap(target);
  }

  /**
   * The cast is unchecked at compile time; a non-null value that is not a Map throws
   * ClassCastException here.
   */
  private Map getMap(Object target) {
    return (Map)this.mapAccessor.getObject(target);
  }

  private Object getIndexed(Object target, String name, int index) {
    return this.indexedAccessor.invokeObjectResult(target, name, index);
  }

  private short getShort(Object target, String name) {
    return this.shortAccessor.invokeShort(target, name);
  }

  private Object getObject(Object target, String name) {
    return this.objectAccessor.invokeObjectResult(target, name);
  }

  /**
   * Each slot holds encoded text until a resolver replaces it with the Class, Field or Method it
   * names. Resolvers test for a String to see whether an entry is still unresolved.
   */
  private static final Object[] valueCache = new Object[5];

  /**
   * Holds the decoded text per slot; a non-null entry means decodeEntry has already run for that
   * slot.
   */
  private static final String[] classNames = new String[5];

  static {
    // Must run before any resolve call, because every lookup reads both arrays.
    initTables();
  }

  private static void initTables() {
    valueCache[0] = ""
        ;

    // Pre-resolved, because Class.forName cannot load a primitive type. The non-null classNames
    // entry makes decodeEntry return at once, and resolveClass returns int.class directly.
    valueCache[1] = int.class;
    classNames[1] = "java/lang/Integer"
        ;

    valueCache[2] = ""
        ;

    valueCache[3] = ""
        ;

    valueCache[4] = ""
        ;

  }

  // Decodes the encoded table entry addressed by the id once and caches the plain text.
  private static int decodeEntry(long id) {
    // The bits from 46 upward give the table slot.
    int n = (int)(id >>> 46);
    // Skips decoding for slots that are already decoded, and for slots that are already
    // pre-resolved objects.
    if (classNames[n] != null) {
      return n;
    }
    if (!(valueCache[n] instanceof String)) {
      return n;
    }
    int t = 0;
    // Six bits starting at bit 42 choose a shift t between 0 and 63 through a fixed mapping.
    switch ((int)(id >>> 42) & 63) {
      case 0: t = 51; break;
      case 1: t = 18; break;
      case 2: t = 38; break;
      case 3: t = 14; break;
      case 4: t = 41; break;
      case 5: t = 6; break;
      case 6: t = 33; break;
      case 7: t = 28; break;
      case 8: t = 5; break;
      case 9: t = 25; break;
      case 10: t = 54; break;
      case 11: t = 32; break;
      case 12: t = 10; break;
      case 13: t = 29; break;
      case 14: t = 2; break;
      case 15: t = 0; break;
      case 16: t = 21; break;
      case 17: t = 36; break;
      case 18: t = 37; break;
      case 19: t = 57; break;
      case 20: t = 60; break;
      case 21: t = 3; break;
      case 22: t = 45; break;
      case 23: t = 40; break;
      case 24: t = 48; break;
      case 25: t = 43; break;
      case 26: t = 8; break;
      case 27: t = 22; break;
      case 28: t = 31; break;
      case 29: t = 46; break;
      case 30: t = 4; break;
      case 31: t = 63; break;
      case 32: t = 35; break;
      case 33: t = 7; break;
      case 34: t = 20; break;
      case 35: t = 55; break;
      case 36: t = 39; break;
      case 37: t = 1; break;
      case 38: t = 56; break;
      case 39: t = 12; break;
      case 40: t = 59; break;
      case 41: t = 15; break;
      case 42: t = 30; break;
      case 43: t = 19; break;
      case 44: t = 27; break;
      case 45: t = 44; break;
      case 46: t = 42; break;
      case 47: t = 17; break;
      case 48: t = 53; break;
      case 49: t = 62; break;
      case 50: t = 34; break;
      case 51: t = 47; break;
      case 52: t = 24; break;
      case 53: t = 9; break;
      case 54: t = 49; break;
      case 55: t = 13; break;
      case 56: t = 11; break;
      case 57: t = 23; break;
      case 58: t = 58; break;
      case 59: t = 26; break;
      case 60: t = 61; break;
      case 61: t = 16; break;
      case 62: t = 50; break;
      default: t = 52; break;
    }
    int[] key = new int[6];
    for (int i = 0; i < key.length; i++) {
      // Key i is the 7-bit group at bit 35 - 7i, taken from the low 42 bits, minus t modulo 128.
      // For example, a group of 10 with t of 51 gives 10 - 51 + 128 = 87.
      int c = (int)(id >>> (7 * (5 - i))) & 0x7F;
      c -= t;
      if (c < 0) {
        c += 128;
      }
      key[i] = c;
    }
    String read = (String)valueCache[n];
    char[] chars = read.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      // The key repeats cyclically, so character i uses key[i % 6].
      int k = key[i % key.length];
      // A zero key value stops decoding, and the remaining characters stay as read.
      if (k == 0) {
        break;
      }
      chars[i] = (char)(chars[i] ^ k);
    }
    // valueCache still holds the encoded String after this, which keeps the entry marked as
    // unresolved for the resolvers.
    classNames[n] = new String(chars);
    return n;
  }

  /**
   * Checks the class's own declared fields, then each interface depth-first; superclasses are not
   * visited here. Returns null when nothing matches.
   */
  private static Field findField(Class klass, String name, Class type) {
    Field field = findDeclaredField(klass, name, type);
    if (field != null) {
      return field;
    }
    Class[] interfaces = klass.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        field = findField(interfaces[i], name, type);
        if (field != null) {
          return field;
        }
      }
    }
    return null;
  }

  /**
   * A match needs an equal name and the identical field type; a same-named field of another type
   * is skipped.
   */
  private static Field findDeclaredField(Class klass, String name, Class type) {
    Field[] fields = klass.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      Field field = fields[i];
      if (field.getName().equals(name) && 
        field.getType() == type) {
        return field;
      }
    }
    return null;
  }

  // Entry layout: owner class id, name and field type id, separated by backspace characters.
  private static Field resolveField(long id) {
    // The text has the form "owner\bname\btype", and both ids are parsed in base 36, so "z" is 35.
    // The type id runs to the end of the text.
    int entry = decodeEntry(id);
    Object field = valueCache[entry];
    if (field instanceof String) {
      String key = classNames[entry];
      int b = key.indexOf('\b');
      Class klass = resolveClass(Long.parseLong(key.substring(0, b), 36));
      String name = key.substring(b + 1, b = key.indexOf('\b', b + 1));
      Class type = resolveClass(Long.parseLong(key.substring(b + 1), 36));
      Class obj = klass;
      // At each level of the superclass chain, the class's own fields are checked first and then
      // its interfaces. The first hit is cached in valueCache so later calls skip the search.
      while ((field = findDeclaredField(obj, name, type)) == null) {
        Class[] interfaces = obj.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            field = findField(interfaces[i], name, type);
            if (field != null) {
              valueCache[entry] = field;
              return (Field)field;
            }
          } 
        }
        // Reaching java.lang.Object without a match ends the search with a RuntimeException naming
        // the owner, type and name.
        if (obj.getName().equals("java.lang.Object")) {
          StringBuffer sb = new StringBuffer();
          sb.append("NoSuchFieldException in ").append(klass.getName())
            .append(' ').append(type.getName()).append(' ')
            .append(name);
          throw new RuntimeException(sb.toString());
        } 
        obj = obj.getSuperclass();
        // A null superclass, as for an interface, is replaced by the class resolved from a fixed
        // table id, so the walk continues.
        if (obj == null) {
          obj = resolveClass(273217070763050L);
        }
      } 
      valueCache[entry] = field;
    } 
    return (Field)field;
  }

  /**
   * Matches on name, the identical return type, the parameter count and each parameter type by
   * identity. pt must hold at least pc entries.
   */
  private static Method findDeclaredMethod(Class klass, String mn, Class rt, int pc, Class[] pt) {
    Method[] methods = klass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      if (method.getName().equals(mn) && 
        method.getReturnType() == rt) {
        Class[] types = method.getParameterTypes();
        if (types.length == pc) {
          boolean match = true;
          for (int j = 0; j < pc; j++) {
            if (types[j] != pt[j]) {
              match = false;
              break;
            } 
          } 
          if (match) {
            return method;
          }
        } 
      } 
    } 
    return null;
  }

  /**
   * Checks the class's declared methods, then recurses depth-first through its interfaces;
   * superclasses are not visited.
   */
  private static Method findMethod(Class klass, String mn, Class rt, int pc, Class[] pt) {
    Method method = findDeclaredMethod(klass, mn, rt, pc, pt);
    if (method != null) {
      return method;
    }
    Class[] interfaces = klass.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        method = findMethod(interfaces[i], mn, rt, pc, pt);
        if (method != null) {
          return method;
        }
      } 
    }
    return null;
  }

  // Entry layout: owner class id, name, parameter type ids and the return type id last.
  private static Method resolveMethod(long id) {
    int entry = decodeEntry(id);
    Object method = valueCache[entry];
    if (method instanceof String) {
      String data = classNames[entry];
      int b = data.indexOf('\b');
      Class klass = resolveClass(Long.parseLong(data.substring(0, b), 36));
      String mn = data.substring(b + 1, b = data.indexOf('\b', b + 1));
      Class rc = null;
      Class[] pt = null;
      int count = -1;
      int bb = b;
      // Counts the separators after the name. For "K\bm\bP\bR\b", b sits just after m and two
      // separators follow, so count is 2 and pc is 1.
      do {
        count++;
      } while ((bb = data.indexOf('\b', bb + 1)) > -1);
      int i = 0;
      int pc = count - 1;
      pt = new Class[pc];
      // Each id ends at the next separator, so method text must end with one. In the example, P
      // goes to pt[0], and R, the last id, becomes the return type rc.
      for (i = 0; i < count; i++) {
        int bi = data.indexOf('\b', b + 1);
        rc = resolveClass(Long.parseLong(data
              .substring(b + 1, bi), 36));
        if (i < pc) {
          pt[i] = rc;
        }
        b = bi;
      } 
      Class obj = klass;
      // The first pass searches only declared methods up the superclass chain. A class method
      // therefore wins over an interface method found at any level.
      while ((method = findDeclaredMethod(obj, mn, rc, pc, pt)) == null) {
        if (obj.getName().equals("java.lang.Object")) {
          break;
        }
        obj = obj.getSuperclass();
        if (obj == null) {
          resolveClass(273217070763050L);
          break;
        }
      } 
      if (method != null) {
        valueCache[entry] = method;
        return (Method)method;
      } 
      // The second pass, reached only when the class chain fails, searches the interfaces of each
      // class from the owner up to Object.
      obj = klass;
      while (true) {
        Class[] interfaces = obj.getInterfaces();
        if (interfaces != null) {
          for (int i1 = 0; i1 < interfaces.length; i1++) {
            method = findMethod(interfaces[i1], mn, rc, pc, pt);
            if (method != null) {
              valueCache[entry] = method;
              return (Method)method;
            } 
          } 
        }
        if (obj.getName().equals("java.lang.Object")) {
          break;
        }
        obj = obj.getSuperclass();
        if (obj == null) {
          obj = resolveClass(273217070763050L);
        }
      } 
      // When neither pass finds the method, a RuntimeException reports the owner, return type,
      // name and parameter types.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(klass.getName())
        .append(' ').append(rc.getName()).append(' ')
        .append(mn).append('(');
      i = 0;
      while (i < pc) {
        sb.append(pt[i].getName());
        if (++i < pc) {
          sb.append(", ");
        }
      } 
      sb.append(')');
      throw new RuntimeException(sb.toString());
    } 
    return (Method)method;
  }

  // Lazily linked call site targets and handles, one slot per cell.
  private static class LinkageCell {
    /**
     * Exactly one of value and error is expected to matter. get rethrows the stored error, so a
     * failed link fails the same way on every call.
     */
    final Object value;

    final LinkageError error;

    /**
     * Slots 0, 2 and 4 to 7 hold the string sites' call sites; slots 1 and 3 hold the two
     * bootstrap handles.
     */
    private static final AtomicReferenceArray<LinkageCell> cells = new 
      AtomicReferenceArray<>(8);

    private LinkageCell(Object s, LinkageError e) {
      this.value = s;
      this.error = e;
    }

    /**
     * compareAndSet installs a cell only into an empty slot. When threads race, the first writer
     * wins and every caller returns that same cell.
     */
    static LinkageCell keep(int n, Object s, LinkageError e) {
      cells.compareAndSet(n, null, new LinkageCell(s, 
            e));
      return cells.get(n);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * args are the lookup, the name and the expected MethodType, and args[2] must be that type. A
     * result that is not a CallSite, or has another target type, fails. The resulting non-Error
     * exceptions are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (site instanceof CallSite) {
          CallSite cs = (CallSite)site;
          if (cs.getTarget().type().equals(args[2])) {
            return cs;
          }
          throw new WrongMethodTypeException();
        } 
        throw new ClassCastException();
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      } 
    }

    /**
     * The bootstrap must take at least two parameters with a Lookup first. The identity handle for
     * class args[2] casts the result, so a mismatched value fails and is wrapped in
     * BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
          .parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        Object c = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity((Class)args[2]).invoke(c);
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      } 
    }

    /**
     * A LinkageError cause is returned as it is. Otherwise an access, missing-method or
     * missing-field exception maps to the matching error, and any other exception maps to
     * IncompatibleClassChangeError. The cause chain keeps the original failure.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      }
      LinkageError err = new IncompatibleClassChangeError(e
          .getMessage());
      if (e instanceof IllegalAccessException) {
        err = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(e.getMessage());
      }
      err.initCause((e.getCause() == null) ? (Throwable)e : e
          .getCause());
      return err;
    }

    /**
     * The cast to E is erased, so any Throwable, checked or not, is rethrown unchanged. The return
     * type lets callers write "throw pass(e)".
     */
    static <E extends Throwable> RuntimeException pass(Throwable e) throws E {
      throw (E)e;
    }
  }

  private static String stringSite0(int n, long id) {
    // The first call links slot 0, storing either the built call site or the LinkageError it
    // raised, and later calls reuse that cell. invokeExact requires the exact (int, long)String
    // type, which site verified.
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null)
      try {
        cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(0, null, e);
      }  
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(n, id);
    } catch (Throwable thr) {
      throw LinkageCell.pass(thr);
    } 
  }

  private static MethodHandle bootstrapHandle0() {
    // Looks up a static method of this class whose type matches bootstrapCallSite and keeps it in
    // slot 1. Reflective failures are stored as LinkageErrors via failure.
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null)
      try {
        cell = LinkageCell.keep(1, MethodHandles.lookup()
            .findStatic(ReflectiveBridge5.class, "", bootstrapType0()), null);
      } catch (ReflectiveOperationException e) {
        cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
      } catch (LinkageError e) {
        cell = LinkageCell.keep(1, null, e);
      }  
    return (MethodHandle)cell.get();
  }

  private static MethodType bootstrapType0() {
    // The (Lookup, String, MethodType)CallSite shape expected of a call site bootstrap.
    Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, args);
  }

  private static MethodType bootstrapType1() {
    // The (int, long)String shape shared by every string site. The trailing long is the member id
    // that bootstrapInvoke reads.
    Class<?>[] args = { int.class, long.class };
    return MethodType.methodType(String.class, args);
  }

  private static String stringSite1(int n, long id) {
    // Same scheme as stringSite0, using slot 2, so each site links independently.
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null)
      try {
        cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(2, null, e);
      }  
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(n, id);
    } catch (Throwable thr) {
      throw LinkageCell.pass(thr);
    } 
  }

  private static MethodHandle bootstrapHandle1() {
    // Looks up a static method whose type matches bootstrapInvoke, stored in slot 3, with the same
    // error capture as bootstrapHandle0.
    LinkageCell cell = LinkageCell.cells.get(3);
    if (cell == null)
      try {
        cell = LinkageCell.keep(3, MethodHandles.lookup()
            .findStatic(ReflectiveBridge5.class, "", bootstrapType2()), null);
      } catch (ReflectiveOperationException e) {
        cell = LinkageCell.keep(3, null, LinkageCell.failure(e));
      } catch (LinkageError e) {
        cell = LinkageCell.keep(3, null, e);
      }  
    return (MethodHandle)cell.get();
  }

  private static MethodType bootstrapType2() {
    // The parameters match bootstrapInvoke: lookup, site, name, type, and the collected call
    // arguments.
    Class<?>[] args = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, args);
  }

  // Bootstrap: the call site first routes to bootstrapInvoke, which relinks it to the resolved member.
  private static CallSite bootstrapCallSite(MethodHandles.Lookup invoker, String name, MethodType type) {
    MutableCallSite m = new MutableCallSite(type);
    try {
      // The lookup, site, name and type are bound as the first four arguments, and the collector
      // packs the call's arguments into one array. For a site of type (int, long)String, a call
      // with 7 and 9L arrives as {7, 9L}. explicitCastArguments then adapts the Object result to
      // the site type.
      m.setTarget(
          MethodHandles.explicitCastArguments(
            MethodHandles.insertArguments(
              bootstrapHandle1()
              .asCollector(Object[].class, type.parameterCount()), 0, invoker, m, name, type), type));
    } catch (Exception e) {
      // Exceptions raised while building the target are wrapped with the site name and type;
      // Errors pass through uncaught.
      throw new RuntimeException("" + " : " + name + " : " + type
          .toString(), e);
    } 
    return m;
  }

  // The first character of the name selects the access kind; the trailing long argument is the member id.
  private static MethodHandle resolveHandle(MethodHandles.Lookup invoker, MutableCallSite m, String name, MethodType type, long callerId) {
    MethodHandle mh = null;
    Method method = null;
    Field field = null;
    // 'l', 'S', 'z' and 'º' select an instance getter, instance setter, static getter or static
    // setter. 'ç' selects a virtual call, 't' a static call, and any other character findSpecial
    // with the declaring class as caller.
    char c = name.charAt(0);
    try {
      if (c == 'l' || c == 'S' || c == 'z' || c == 'º') {
        field = resolveField(callerId);
        Class fc = field.getDeclaringClass();
        String fn = field.getName();
        Class ft = field.getType();
        if (c == 'l') {
          mh = invoker.findGetter(fc, fn, ft);
        } else if (c == 'S') {
          mh = invoker.findSetter(fc, fn, ft);
        } else if (c == 'z') {
          mh = invoker.findStaticGetter(fc, fn, ft);
        } else {
          mh = invoker.findStaticSetter(fc, fn, ft);
        } 
      } else {
        method = resolveMethod(callerId);
        Class mc = method.getDeclaringClass();
        String mn = method.getName();
        MethodType mt = MethodType.methodType(method
            .getReturnType(), method.getParameterTypes());
        if (c == 'ç') {
          mh = invoker.findVirtual(mc, mn, mt);
        } else if (c == 't') {
          mh = invoker.findStatic(mc, mn, mt);
        } else {
          mh = invoker.findSpecial(mc, mn, mt, mc);
        } 
      } 
      // Adds an ignored long as the last parameter, so the member handle accepts the trailing id
      // that the call site still passes.
      return MethodHandles.dropArguments(mh, type
          .parameterCount() - 1, new Class[] { long.class });
    } catch (Exception e) {
      // Any Exception becomes a RuntimeException naming the resolved field or method, or " null "
      // when resolution itself failed.
      StringBuilder sb = new StringBuilder();
      sb.append(e.getClass().getName()).append(" : ")
        .append((field != null) ? field
            .toString() : ((method != null) ? method
            
            .toString() : " null ")).append(" : ")
        .append(e.toString());
      throw new RuntimeException(sb.toString());
    } 
  }

  private static Object bootstrapInvoke(MethodHandles.Lookup invoker, MutableCallSite m, String name, MethodType type, Object[] args) {
    try {
      // The id is the last call argument and must be a Long.
      long callerId = ((Long)args[args.length - 1]).longValue();
      MethodHandle mh = resolveHandle(invoker, m, name, type, callerId);
      // Relinks the site so later calls go straight to the member and skip resolution.
      m.setTarget(MethodHandles.explicitCastArguments(mh, type));
      // This first call is performed here by spreading the collected arguments into the resolved
      // handle.
      return mh.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable thr) {
      throw rethrow(thr);
    } 
  }

  /**
   * Rethrows any Throwable unchanged, like LinkageCell.pass.
   */
  private static <E extends Throwable> RuntimeException rethrow(Throwable e) throws E {
    throw (E)e;
  }

  private static String stringSite2(int n, long id) {
    // Same scheme as stringSite0, using slot 4.
    LinkageCell cell = LinkageCell.cells.get(4);
    if (cell == null)
      try {
        cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(4, null, e);
      }  
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(n, id);
    } catch (Throwable thr) {
      throw LinkageCell.pass(thr);
    } 
  }

  private static String stringSite3(int n, long id) {
    // Same scheme as stringSite0, using slot 5.
    LinkageCell cell = LinkageCell.cells.get(5);
    if (cell == null)
      try {
        cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(5, null, e);
      }  
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(n, id);
    } catch (Throwable thr) {
      throw LinkageCell.pass(thr);
    } 
  }

  private static String stringSite4(int n, long id) {
    // Same scheme as stringSite0, using slot 6.
    LinkageCell cell = LinkageCell.cells.get(6);
    if (cell == null)
      try {
        cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(6, null, e);
      }  
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(n, id);
    } catch (Throwable thr) {
      throw LinkageCell.pass(thr);
    } 
  }

  private static String stringSite5(int n, long id) {
    // Same scheme as stringSite0, using slot 7.
    LinkageCell cell = LinkageCell.cells.get(7);
    if (cell == null)
      try {
        cell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(7, null, e);
      }  
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(n, id);
    } catch (Throwable thr) {
      throw LinkageCell.pass(thr);
    } 
  }

  private static Class resolveClass(long id) {
    Class klass = null;
    int entry = decodeEntry(id);
    Object stored = valueCache[entry];
    // Unresolved entries are loaded by their decoded name, and the Class replaces the text so the
    // next call returns it directly.
    if (stored instanceof String) {
      try {
        klass = Class.forName(classNames[entry]);
        valueCache[entry] = klass;
      } catch (Exception ex) {
        // Only the text of the load failure is kept; the original exception is not attached as a
        // cause.
        throw new RuntimeException(ex.toString());
      } 
    } else {
      klass = (Class)stored;
    } 
    return klass;
  }
}
