/*
 * Binds float fields through accessors made by fieldLinkTyped, choosing which accessors to create
 * from a cached configuration value, and carries its own lazy linkage support. The name arguments
 * for those accessors come from string call sites that are linked once and memoized in
 * CallSiteLinkage slots. Members named by packed long values are unmasked by decodeCell into the
 * shared cache and names tables, then resolveClass, resolveMethod or resolveField swap each table
 * entry for the reflected object. resolveHandle turns that member into a MethodHandle, and
 * invokeLinked installs it on the MutableCallSite so each site resolves only once.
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

/**
 * The float accessors are instance state set in the constructor, while every lookup table and
 * linkage slot is static and shared by all instances.
 */
public class ReflectiveFloatBinding2 extends BaseLink {

  /**
   * Assigned on both constructor branches, so it is never left unset after construction.
   */
  public final FieldAccessor reader;

  /**
   * Per-slot lookup state: a String here is still masked, while a Class, Method or Field means the
   * slot has already been resolved and later lookups return it directly.
   */
  private static final Object[] cache = new Object[5];
  /**
   * Unmasked descriptor text per slot; a non-null entry tells decodeCell the slot is already
   * decoded.
   */
  private static final String[] names = new String[5];

  static {
    // This block has to sit after the two array initializers, because static initializers run in
    // textual order and the arrays would otherwise still be null when initTables writes into them.
    initTables();
  }

  /**
   * Assigned only on the older-configuration branch of the constructor; on the other branch it
   * stays null.
   */
  private FieldAccessor legacyAccessor;

  /**
   * Delegates to secondaryReader, which the constructor assigns unconditionally.
   */
  private float readSecondary(Object object) {
    return secondaryReader.getFloat(object);
  }

  /**
   * These static bridges take the instance as an explicit first argument and forward to the
   * private instance methods of the same role.
   */
  static void writeLegacyFor(ReflectiveFloatBinding2 link, Object object, float value) {
    link.writeLegacy(object, value);
  }
  static float readSecondaryFor(ReflectiveFloatBinding2 link, Object object) {
    return link.readSecondary(object);
  }
  static float readPrimaryFor(ReflectiveFloatBinding2 link, Object object) {
    return link.readPrimary(object);
  }
  static float readLegacyFor(ReflectiveFloatBinding2 link, Object object) {
    return link.readLegacy(object);
  }

  /**
   * Set last in the constructor, after the branch, so it exists whichever branch ran.
   */
  public final FieldAccessor secondaryReader;

  /**
   * Throws any Throwable, checked or not, without declaring it: T is inferred as an unchecked type
   * at the call site, so the cast never fails. It never returns, and callers write throw
   * rethrow(x) only so the compiler sees a terminating statement.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  /**
   * Each accessor name is fetched from a different string site (A to D) with its own id but the
   * same packed data value.
   */
  public ReflectiveFloatBinding2() {
    super(Settings.FLOAT_BINDING);
    // A cached value of 23 or more creates reader alone, using LinkFlags.enabled as the flag;
    // below that, both legacyAccessor and reader are created with the flag fixed to true.
    if (Config3.getCachedValue() >= 23) {
      this.reader =
          fieldLinkTyped(stringSiteA(3891, 330496355691742L), LinkFlags.enabled, float.class);
    } else {
      this.legacyAccessor =
          fieldLinkTyped(stringSiteB(3892, 330496355691742L), true, float.class);
      this.reader =
          fieldLinkTyped(stringSiteC(3893, 330496355691742L), true, float.class);
    }
    this.secondaryReader =
        fieldLinkTyped(stringSiteD(3894, 330496355691742L), true, float.class);
  }

  /**
   * Needs legacyAccessor, which is set only when the constructor took the branch for cached values
   * below 23.
   */
  private void writeLegacy(Object object, float value) {
    legacyAccessor.setFloat(object, (float) value);
  }


  /**
   * Seeds the tables: slot 1 gets both a names entry and a Class in cache, so decodeCell returns
   * it at once and resolveClass hands back that Class; the other slots hold String text still to
   * be unmasked.
   */
  private static void initTables() {
    ReflectiveFloatBinding2.names[1] = "java/lang/Integer";
    ReflectiveFloatBinding2.cache[0] = "=~/";
    ReflectiveFloatBinding2.cache[1] = int.class;
    ReflectiveFloatBinding2.cache[2] = "";
    ReflectiveFloatBinding2.cache[3] = "";
    ReflectiveFloatBinding2.cache[4] = "";
  }

  // Decodes the XOR-masked descriptor of the cell selected by the packed value.
  private static int decodeCell(long packed) {
    // The top 18 bits pick the slot, and a slot outside the five table entries makes the array
    // access throw.
    int id = (int) (packed >>> 46);
    if (names[id] != null) {
      return id;
    }
    // Slots already resolved to a reflected object have no text left to unmask.
    if (!(cache[id] instanceof String)) {
      return id;
    }

    String text = (String) cache[id];

    int shift;
    // Bits 42 to 47 give a selector from 0 to 63 that is mapped to a shift amount; selector 63
    // falls through to the default of 3.
    switch ((int) ((packed >>> 42) & 0x3fL)) {
      case 0:
        shift = 40;
        break;

      case 1:
        shift = 60;
        break;

      case 2:
        shift = 33;
        break;

      case 3:
        shift = 48;
        break;

      case 4:
        shift = 59;
        break;

      case 5:
        shift = 1;
        break;

      case 6:
        shift = 55;
        break;

      case 7:
        shift = 8;
        break;

      case 8:
        shift = 18;
        break;

      case 9:
        shift = 51;
        break;

      case 10:
        shift = 58;
        break;

      case 11:
        shift = 11;
        break;

      case 12:
        shift = 31;
        break;

      case 13:
        shift = 30;
        break;

      case 14:
        shift = 46;
        break;

      case 15:
        shift = 42;
        break;

      case 16:
        shift = 36;
        break;

      case 17:
        shift = 6;
        break;

      case 18:
        shift = 50;
        break;

      case 19:
        shift = 14;
        break;

      case 20:
        shift = 15;
        break;

      case 21:
        shift = 35;
        break;

      case 22:
        shift = 16;
        break;

      case 23:
        shift = 24;
        break;

      case 24:
        shift = 54;
        break;

      case 25:
        shift = 61;
        break;

      case 26:
        shift = 10;
        break;

      case 27:
        shift = 38;
        break;

      case 28:
        shift = 22;
        break;

      case 29:
        shift = 5;
        break;

      case 30:
        shift = 37;
        break;

      case 31:
        shift = 63;
        break;

      case 32:
        shift = 53;
        break;

      case 33:
        shift = 7;
        break;

      case 34:
        shift = 21;
        break;

      case 35:
        shift = 29;
        break;

      case 36:
        shift = 49;
        break;

      case 37:
        shift = 12;
        break;

      case 38:
        shift = 57;
        break;

      case 39:
        shift = 52;
        break;

      case 40:
        shift = 19;
        break;

      case 41:
        shift = 25;
        break;

      case 42:
        shift = 34;
        break;

      case 43:
        shift = 27;
        break;

      case 44:
        shift = 28;
        break;

      case 45:
        shift = 17;
        break;

      case 46:
        shift = 44;
        break;

      case 47:
        shift = 39;
        break;

      case 48:
        shift = 47;
        break;

      case 49:
        shift = 0;
        break;

      case 50:
        shift = 13;
        break;

      case 51:
        shift = 45;
        break;

      case 52:
        shift = 41;
        break;

      case 53:
        shift = 9;
        break;

      case 54:
        shift = 4;
        break;

      case 55:
        shift = 2;
        break;

      case 56:
        shift = 20;
        break;

      case 57:
        shift = 26;
        break;

      case 58:
        shift = 56;
        break;

      case 59:
        shift = 62;
        break;

      case 60:
        shift = 23;
        break;

      case 61:
        shift = 43;
        break;

      case 62:
        shift = 32;
        break;

      default:
        shift = 3;
        break;
    }

    // The low 42 bits split into six 7-bit groups, most significant first, so key[0] comes from
    // bits 35 to 41 and key[5] from bits 0 to 6.
    int[] key = new int[6];
    for (int i = 0; i < key.length; ++i) {
      // Subtracting the shift can go negative; for example a group of 10 with shift 40 gives -30.
      key[i] = (int) (((packed >>> (7 * (key.length - 1 - i))) & 0x7fL) - shift);
      // Adding 0x80 wraps into 0 to 127, so the -30 above becomes 98. Since the shift is at most
      // 63, one addition always suffices.
      if (key[i] < 0) {
        key[i] += 0x80;
      }
    }

    // Each character is XORed with the key entries in turn, cycling every six characters.
    char[] buffer = text.toCharArray();
    for (int i = 0; i < buffer.length; ++i) {
      int mask = key[i % key.length];
      // A zero key entry ends unmasking, leaving that character and all later ones as they are.
      if (mask == 0) {
        break;
      }
      buffer[i] ^= mask;
    }
    // Caching the result here lets later calls for the same slot return early at the names check.
    names[id] = new String(buffer);

    return id;
  }

  /**
   * Loads the class by its unmasked name on first use and stores the Class over the String, so
   * Class.forName runs at most once per slot.
   */
  private static Class resolveClass(long packed) {
    int id = decodeCell(packed);
    Object entry = cache[id];
    try {
      if (entry instanceof String) {
        Class resolved = Class.forName(names[id]);
        cache[id] = resolved;
        return resolved;
      }
    } catch (Exception throwable) {
      // Any loading failure becomes an unchecked RuntimeException carrying only the original
      // exception's text.
      throw new RuntimeException(throwable.toString());
    }
    return (Class) entry;
  }

  /**
   * The descriptor is fields separated by the character with code 8: a base-36 packed owner class,
   * the method name, then packed types, each followed by a separator, where the last type is the
   * return type.
   */
  private static Method resolveMethod(long packed) {
    int id = decodeCell(packed);
    Object entry = cache[id];
    if (!(entry instanceof String)) {
      return (Method) entry;
    }

    Class ownerClass;
    Method resolved;
    Class[] paramTypes;
    Class scan;
    Class[] ifaces;
    StringBuffer message;
    String descriptor = names[id];
    int cursor = 0;
    // Resolving the owner recurses through decodeCell and resolveClass for its own slot.
    int next = descriptor.indexOf(8, cursor);
    long packedClass0 = Long.parseLong(descriptor.substring(cursor, next), 36);
    ownerClass = resolveClass(packedClass0);
    cursor = ++ next;

    next = descriptor.indexOf(8, cursor);
    String name0 = descriptor.substring(cursor, next);
    // Counts the separators after the name's separator, which equals the number of type entries.
    // With two parameters and a return type this gives 3.
    int paramCount = -1;
    cursor = next;
    do {
      ++ paramCount;
      ++ cursor;
    } while ((cursor = descriptor.indexOf(8, cursor)) > -1);

    // One entry fewer than the count, because the last type is the return type; in the example the
    // array holds 2.
    paramTypes = new Class[paramCount - 1];
    Class returnClass = null;
    cursor = next + 1;

    // Every entry is resolved, and returnClass ends up holding the last one, the return type.
    for (int i0 = 0; i0 < paramCount; ++ i0) {
      int next2 = descriptor.indexOf(8, cursor);
      long packedClass1 = Long.parseLong(descriptor.substring(cursor, next2), 36);
      returnClass = resolveClass(packedClass1);
      if (i0 < paramTypes.length) {
        paramTypes[i0] = returnClass;
      }
      cursor = next2 + 1;
    }

    // First pass: methods declared directly on the owner and each superclass up to Object.
    scan = ownerClass;
    do {
      if ((resolved = findDeclaredMethod(scan, name0, returnClass, paramCount - 1, paramTypes)) != null) {
        cache[id] = resolved;
        return resolved;
      }
      if (scan.getName().equals("java.lang.Object")) {
        break;
      }
      if ((scan = scan.getSuperclass()) == null) {
        resolveClass(280101170584284L);
        break;
      }
    } while (true);

    // Second pass: the interfaces of each class in that chain, searched recursively through
    // findMethod, which covers methods declared only on interfaces.
    scan = ownerClass;
    do {
      if ((ifaces = scan.getInterfaces()) != null) {
        for (int i1 = 0; i1 < ifaces.length; i1++) {
          if ((resolved = findMethod(ifaces[i1], name0, returnClass, paramCount - 1, paramTypes)) != null) {
            cache[id] = resolved;
            return resolved;
          }
        }
      }
      if (scan.getName().equals("java.lang.Object")) {
        break;
      }
      if ((scan = scan.getSuperclass()) == null) {
        scan = resolveClass(280101170584284L);
      }
    } while (true);

    // When neither pass matches, the message lists owner, return type, name and parameter type
    // names before the exception is thrown.
    message = new StringBuffer();
    message.append("NoSuchMethodException").append(" in ").append(ownerClass.getName()).append(' ').append(returnClass.getName()).append(' ').append(name0).append('(');
    for (int i1 = 0; i1 < paramTypes.length; ++i1) {
      message.append(paramTypes[i1].getName());
      if (i1 + 1 < paramTypes.length) {
        message.append(", ");
      }
    }

    message.append(')');
    throw new RuntimeException(message.toString());
  }

  /**
   * Depth-first: the class's own declared methods, then each interface in declaration order with
   * its superinterfaces, returning the first match or null.
   */
  private static Method findMethod(Class ownerClass, String name, Class returnClass, int paramCount, Class[] paramTypes) {
    Method resolved = findDeclaredMethod(ownerClass, name, returnClass, paramCount, paramTypes);
    if (resolved != null) {
      return resolved;
    }

    Class[] ifaces;
    if ((ifaces = ownerClass.getInterfaces()) != null) {
      for (int i = 0; i < ifaces.length; ++i) {
        if ((resolved = findMethod(ifaces[i], name, returnClass, paramCount, paramTypes)) != null) {
          return resolved;
        }
      }
    }
    return null;
  }

  /**
   * Matching is exact: same name, identical return Class and identical parameter Classes, so a
   * subtype or supertype in any position does not match.
   */
  private static Method findDeclaredMethod(Class ownerClass, String name, Class returnClass, int paramCount, Class[] paramTypes) {
    Method[] candidates = ownerClass.getDeclaredMethods();
    label6: for (int i = 0; i < candidates.length; i++) {
      Method candidate = candidates[i];
      if (candidate.getName().equals(name)
          && candidate.getReturnType() == returnClass
          && candidate.getParameterTypes().length == paramCount) {
        Class[] declared = candidate.getParameterTypes();
        for (int p = 0; p < paramCount; p++) {
          if (declared[p] != paramTypes[p]) {
            // The labeled continue abandons this candidate at its first differing parameter and
            // moves on to the next declared method.
            continue label6;
          }
        }
        return candidate;
      }
    }
    return null;
  }

  // The first character of the call-site name selects the kind of member handle.
  private static MethodHandle resolveHandle(
      MethodHandles.Lookup lookup, MutableCallSite callSite, String text, MethodType callSiteType, long encoded) {
    MethodHandle result;
    Field field = null;
    Method method = null;
    // L, ù, Ç and o select field getter, setter, static getter and static setter; A selects a
    // virtual method, ê a static method, and any other character a special invocation.
    int tag = text.charAt(0);
    try {
      if (tag == 'L'
          || tag == '\u00f9'
          || tag == '\u00c7'
          || tag == 'o') {
        field = resolveField(encoded);
        Class<?> owner = field.getDeclaringClass();
        String name = field.getName();
        Class fieldType = field.getType();
        // Both lookups and the later handle work through the given Lookup, so access is checked
        // against the caller that supplied it.
        if (tag == 'L') {
          result = lookup.findGetter(owner, name, fieldType);
        } else if (tag == '\u00f9') {
          result = lookup.findSetter(owner, name, fieldType);
        } else if (tag == '\u00c7') {
          result = lookup.findStaticGetter(owner, name, fieldType);
        } else {
          result = lookup.findStaticSetter(owner, name, fieldType);
        }
      } else {
        method = resolveMethod(encoded);
        Class<?> owner = method.getDeclaringClass();
        String name = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (tag == 'A') {
          result = lookup.findVirtual(owner, name, methodType);
        } else if (tag == '\u00ea') {
          result = lookup.findStatic(owner, name, methodType);
        } else {
          // The owner is also passed as the special caller, so the handle invokes the owner's own
          // implementation without virtual dispatch.
          result = lookup.findSpecial(owner, name, methodType, owner);
        }
      }
      // The call site's last argument is the packed long; dropping a long parameter at that
      // position makes the handle accept it and ignore it, matching the call site's arity.
      return MethodHandles.dropArguments(result, callSiteType.parameterCount() - 1, long.class);
    } catch (Exception error) {
      // The error text names the exception class, the member if one was resolved, or null
      // otherwise, and the original message.
      throw new RuntimeException(
          new StringBuilder()
              .append(error.getClass().getName())
              .append(" : ")
              .append(
                  (field != null) ? field.toString() : ((method != null) ? method.toString() : " null "))
              .append(" : ")
              .append(error.toString())
              .toString());
    }
  }

  /**
   * The descriptor is owner, separator, field name, separator, field type; unlike method
   * descriptors, the type runs to the end of the string with no trailing separator.
   */
  private static Field resolveField(long packed) {
    Class ownerClass;
    int id = decodeCell(packed);
    Object entry = cache[id];
    if (!(entry instanceof String)) {
      return (Field) entry;
    }

    String descriptor = names[id];
    int cursor = 0;

    int next = descriptor.indexOf(8, cursor);
    long packedClass0 = Long.parseLong(descriptor.substring(cursor, next), 36);
    ownerClass = resolveClass(packedClass0);
    cursor = ++ next;

    next = descriptor.indexOf(8, cursor);
    String fieldName = descriptor.substring(cursor, next);

    cursor = next + 1;
    // Parsing the rest of the string in base 36 gives the packed value for the field type's slot.
    long packedClass1 = Long.parseLong(descriptor.substring(cursor), 36);
    Class fieldClass = resolveClass(packedClass1);

    Class scan = ownerClass;
    do {
      Field resolved;
      // For each class in the chain, its own declared fields come first, then its interfaces
      // searched recursively, and only then the superclass.
      if ((resolved = findDeclaredField(scan, fieldName, fieldClass)) != null) {
        cache[id] = resolved;
        return resolved;
      }

      Class[] ifaces;
      if ((ifaces = scan.getInterfaces()) != null) {
        for (int i = 0; i < ifaces.length; i++) {
          if ((resolved = findField(ifaces[i], fieldName, fieldClass)) != null) {
            cache[id] = resolved;
            return resolved;
          }
        }
      }

      // Object itself is searched before this check, so the exception is raised only once the
      // whole chain, Object included, has no match.
      if (scan.getName().equals("java.lang.Object")) {
        StringBuffer message = new StringBuffer();
        message.append("NoSuchFieldException").append(" in ").append(ownerClass.getName()).append(' ').append(fieldClass.getName()).append(' ').append(fieldName);
        throw new RuntimeException(message.toString());
      }

      if ((scan = scan.getSuperclass()) == null) {
        scan = resolveClass(280101170584284L);
      }
    } while (true);
  }

  /**
   * Same depth-first search as findMethod, but over fields: the class's own fields, then each
   * interface recursively.
   */
  private static Field findField(Class ownerClass, String name, Class fieldClass) {
    Field resolved = findDeclaredField(ownerClass, name, fieldClass);
    if (resolved != null) {
      return resolved;
    }

    Class[] ifaces = ownerClass.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; ++i) {
        if ((resolved = findField(ifaces[i], name, fieldClass)) != null) {
          return resolved;
        }
      }
    }
    return null;
  }

  /**
   * A field matches only when its name and its exact type Class are both equal, with no widening.
   */
  private static Field findDeclaredField(Class ownerClass, String name, Class fieldClass) {
    Field[] fields = ownerClass.getDeclaredFields();

    for (int i = 0; i < fields.length; i++) {
      Field field = fields[i];
      if (field.getName().equals(name)
          && field.getType() == fieldClass) {
        return field;
      }
    }
    return null;
  }

  /**
   * Memoizes the outcome of one lazy link per slot: slot 0 holds the handle from bootstrapHandle,
   * slot 2 the string bootstrap handle, and slots 1, 3, 4 and 5 the call sites of stringSiteA to
   * stringSiteD.
   */
  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells =
        new AtomicReferenceArray<>(6);

    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet from null keeps only the first result stored; a thread that loses a race reads
     * back and uses the winner's result, so every caller of a slot sees one outcome.
     */
    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, (CallSiteLinkage) null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is rethrown on every later access, so a failed link fails the same way again
     * without retrying.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Expects arguments ordered as lookup, name and type, runs the bootstrap, and accepts only a
     * CallSite whose target type equals the requested type.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      Object callSite;
      try {
        callSite = bootstrap.invokeWithArguments(arguments);
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object value = bootstrap.invokeWithArguments(arguments);
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Turns a reflective lookup failure into the matching linkage error: a LinkageError already
     * present as the cause is returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException source) {
      LinkageError error;
      if (source.getCause() instanceof LinkageError) {
        return (LinkageError) source.getCause();
      }

      // Starts from IncompatibleClassChangeError and replaces it if a later check matches, so the
      // most specific error class of the source wins.
      error = new IncompatibleClassChangeError(source.getMessage());
      if (source instanceof IllegalAccessException) {
        error = new IllegalAccessError(source.getMessage());
      }
      if (source instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(source.getMessage());
      }
      if (source instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(source.getMessage());
      }
      // The new error's cause is the source's cause if it has one, otherwise the source itself.
      error.initCause(source.getCause() == null ? source : source.getCause());
      return error;
    }

    /**
     * Same unchecked throw as rethrow, used to pass exceptions from invokeExact out of the string
     * site methods.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }

  /**
   * Finds, once, a static method of this class whose type comes from bootstrapType, keeping either
   * the handle or the lookup failure in slot 0.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linkage = (CallSiteLinkage.cells).get(0);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(ReflectiveFloatBinding2.class,
          "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(0, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * The type (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the same
   * shape as invokeLinked.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[5];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = MutableCallSite.class;
    parameters[2] = String.class;
    parameters[3] = MethodType.class;
    parameters[4] = Object[].class;
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Links slot 1 on first use through stringBootstrap and then invokes its target; the int and
   * long arguments and String cast match stringSiteType exactly, as invokeExact requires.
   */
  private static String stringSiteA(int id, long data) {
    CallSiteLinkage linkage = (CallSiteLinkage.cells).get(1);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(1,
            CallSiteLinkage.site(
            stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(1, null, error);
      }
    }
    try {
      // Any failure from the target is rethrown as it is, without wrapping.
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, data);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  /**
   * Finds, once, a static method of this class with type (Lookup, String, MethodType) returning
   * CallSite, keeping the handle or the failure in slot 2.
   */
  private static MethodHandle stringBootstrap() {
    CallSiteLinkage linkage = (CallSiteLinkage.cells).get(2);
    if (linkage == null) {
      try {
        linkage =
            CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveFloatBinding2.class,
            "", stringBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType stringBootstrapType() {
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * The (int, long) to String type shared by all four string sites and checked by site against the
   * target.
   */
  private static MethodType stringSiteType() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = int.class;
    parameters[1] = long.class;
    return MethodType.methodType(String.class, parameters);
  }

  private static String stringSiteB(int id, long data) {
    CallSiteLinkage linkage = (CallSiteLinkage.cells).get(3);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(3,
            CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, data);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSiteC(int id, long data) {
    CallSiteLinkage linkage = (CallSiteLinkage.cells).get(4);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(4,
            CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, data);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSiteD(int id, long data) {
    CallSiteLinkage linkage = (CallSiteLinkage.cells).get(5);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(5,
            CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, data);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  /**
   * Builds an unlinked MutableCallSite whose first call goes through the handle from
   * bootstrapHandle, with lookup, call site, name and type fixed in front of the call's own
   * arguments.
   */
  private static CallSite bootstrap(

      MethodHandles.Lookup lookup, String text, MethodType callSiteType) {
    MutableCallSite callSite = new MutableCallSite(callSiteType);
    MethodHandle bootstrapTarget;
    try {
      // asCollector gathers the call's arguments into one Object[], insertArguments fixes the four
      // leading values, and explicitCastArguments adapts the result to the call site's exact type.
      bootstrapTarget =
          MethodHandles.explicitCastArguments(
              MethodHandles.insertArguments(
                  bootstrapHandle()
                      .asCollector(
                          Object[].class, callSiteType.parameterCount()),
                  0,
                  lookup,
                  callSite,
                  text,
                  callSiteType),
              callSiteType);
      callSite.setTarget(bootstrapTarget);
      return callSite;
    } catch (Exception error) {
      throw new RuntimeException("" + " : " + text + " : " + callSiteType.toString(), error);
    }
  }

  /**
   * Runs on a site's first call: reads the packed long that the call passes last, resolves the
   * member handle, and relinks the site so later calls go straight to the member.
   */
  private static Object invokeLinked(
      MethodHandles.Lookup lookup,
      MutableCallSite callSite,
      String text,
      MethodType callSiteType,
      Object[] arguments) {
    long packedTail;
    MethodHandle handle;
    try {
      // The packed value must be the final argument, since resolveHandle drops that same trailing
      // long from the member handle.
      packedTail = ((Long) arguments[arguments.length - 1]).longValue();
      handle = resolveHandle(lookup, callSite, text, callSiteType, packedTail);
      // After setTarget, later calls through this site skip this method and the reflective lookup.
      callSite.setTarget(MethodHandles.explicitCastArguments(handle, callSiteType));
      // The first call is still completed here by spreading the collected arguments into the new
      // handle and returning its result.
      return handle
          .asSpreader(Object[].class, arguments.length)
          .invoke(arguments);

    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * Goes through reader, which every constructor branch assigns.
   */
  private float readPrimary(Object object) {
    return reader.getFloat(object);
  }

  /**
   * Relies on legacyAccessor, which only the branch for cached values below 23 assigns.
   */
  private float readLegacy(Object object) {
    return legacyAccessor.getFloat(object);
  }
}
