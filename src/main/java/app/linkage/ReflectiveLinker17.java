/*
 * Resolves classes, methods and fields from encoded descriptors and links them into method handles
 * for mutable call sites. A call site made by bootstrap first routes its call into
 * invokeBootstrap, which builds the handle through createHandle, retargets the site to it and runs
 * it once. Descriptors live in the shared cache and values arrays, indexed from the top bits of a
 * long id; decodeEntry must fill values before resolveClass, resolveMethod or resolveField parse
 * them, and each resolver then replaces the cached string with its result. The nested Linkage
 * cells hold lazily built call sites and handles, one result per slot.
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

public class ReflectiveLinker17 extends BaseLinker {
  /**
   * The static initializer gives this a two-slot array when it is still null; otherwise it changes
   * only through setStringTable.
   */
  private static String[] stringTable;
  /**
   * Each slot holds either a String, meaning not yet resolved, or the resolved Class, Method or
   * Field; resolvers overwrite the string in place so later lookups skip parsing.
   */
  private static final Object[] cache = new Object[5];
  /**
   * Read with a null argument by fetchPrimary.
   */
  private final FieldAccessor primary;
  /**
   * Decoded descriptor text per index; a non-null slot tells decodeEntry that decoding has already
   * happened.
   */
  private static final String[] values = new String[5];
  /**
   * Read with a null argument by fetchFallback.
   */
  private final FieldAccessor fallback;

  static {
    // Must run before any resolution, because the cache slots it fills are what decodeEntry reads.
    initStrings();
    if (getStringTable() == null) {
      setStringTable(new String[2]);
    }
  }

  /**
   * Decodes the entry, then, if the slot is still a string, loads the class named by the decoded
   * text and caches it; later calls return the cached Class directly. A loading failure becomes a
   * RuntimeException carrying only the exception's text.
   */
  private static Class resolveClass(long id) {
    int index = decodeEntry(id);
    Object entry = cache[index];
    Class type;
    try {
      if (entry instanceof String) {
        type = Class.forName(values[index]);
        cache[index] = type;
        return type;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    // The slot was already resolved, either earlier or by initStrings.
    type = (Class) entry;
    return type;
  }

  private Object fetchFallback() {
    return fallback.getObject(null);
  }

  /**
   * Matches a declared field by name and exact type, then searches the superinterfaces depth first
   * and returns the first hit, or null. Superclasses are walked by resolveField, not here.
   */
  private static Field findField(Class cls, String name, Class fieldType) {
    Field field = matchField(cls, name, fieldType);
    if (field != null) {
      return field;
    }
    Class[] interfaces = cls.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        Field found = findField(interfaces[i], name, fieldType);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * The first character of inName chooses the member kind, and id names the member to resolve. The
   * resulting handle gets one extra trailing long parameter so it can accept the call site's full
   * argument list.
   */
  private static MethodHandle createHandle(MethodHandles.Lookup bootstrap, MutableCallSite persistent, String inName, MethodType inType, long id) {
    char kind = inName.charAt(0);
    Field field = null;
    Method method = null;
    try {
      MethodHandle handle;
      // '\u00cc', 'E', 'y' and 's' select a field accessor; any other kind selects a method
      if (kind != '\u00cc' && kind != 'E' && kind != 'y' && kind != 's') {
        method = resolveMethod(id);
        Class owner = method.getDeclaringClass();
        String name = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == 'R') {
          handle = bootstrap.findVirtual(owner, name, methodType);
        } else if (kind == '\u00d2') {
          handle = bootstrap.findStatic(owner, name, methodType);
        } else {
          handle = bootstrap.findSpecial(owner, name, methodType, owner);
        }
      } else {
        field = resolveField(id);
        Class owner = field.getDeclaringClass();
        String name = field.getName();
        Class fieldType = field.getType();
        if (kind == '\u00cc') {
          handle = bootstrap.findGetter(owner, name, fieldType);
        } else if (kind == 'E') {
          handle = bootstrap.findSetter(owner, name, fieldType);
        } else if (kind == 'y') {
          handle = bootstrap.findStaticGetter(owner, name, fieldType);
        } else {
          handle = bootstrap.findStaticSetter(owner, name, fieldType);
        }
      }
      // the trailing long argument carries the member id and is ignored by the target
      return MethodHandles.dropArguments(handle, inType.parameterCount() - 1, long.class);
    } catch (Exception e) {
      // The message names the exception class, the member resolved so far, or " null " when
      // resolution itself failed, and the exception text.
      StringBuilder builder = new StringBuilder();
      builder.append(e.getClass().getName()).append(" : ")
          .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
          .append(" : ").append(e.toString());
      throw new RuntimeException(builder.toString());
    }
  }

  /**
   * A descriptor is separated by char 8: an owner id in base 36, the method name, then type ids in
   * base 36, each ending with a separator. The last type is the return type. Example: after the
   * name, "b\bc\b" gives two types, so there is one parameter of type b and the return type is c.
   */
  private static Method resolveMethod(long id) {
    int index = decodeEntry(id);
    Object entry = cache[index];
    if (entry instanceof String) {
      String descriptor = values[index];
      int start = descriptor.indexOf(8);
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
      start++;
      int nameEnd = descriptor.indexOf(8, start);
      String name = descriptor.substring(start, nameEnd);
      // Counts the separators after the name, which equals the number of types. With no types,
      // paramCount becomes -1 and creating the array throws.
      int typeCount = -1;
      int cursor = nameEnd;
      do {
        typeCount++;
        cursor++;
      } while ((cursor = descriptor.indexOf(8, cursor)) > -1);
      int paramCount;
      Class[] params = new Class[paramCount = typeCount - 1];
      // the last listed type is the return type, the ones before it are the parameters
      Class returnType = null;
      int from = nameEnd + 1;
      for (int t = 0; t < typeCount; t++) {
        int to = descriptor.indexOf(8, from);
        // Every parsed type passes through returnType, so after the loop it holds the last one.
        returnType = resolveClass(Long.parseLong(descriptor.substring(from, to), 36));
        if (t < paramCount) {
          params[t] = returnType;
        }
        from = to + 1;
      }
      // First walk: declared methods of the owner and each superclass, up to and including
      // java.lang.Object.
      Class current = owner;
      while (true) {
        Method found = matchMethod(current, name, returnType, paramCount, params);
        if (found != null) {
          cache[index] = found;
          return found;
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        // The walk ends once there is no superclass, for example when the owner is an interface.
        if ((current = current.getSuperclass()) == null) {
          resolveClass(224703279796251L);
          break;
        }
      }
      // Second walk: the interfaces of the owner and of each superclass, each searched depth first
      // through its own superinterfaces.
      Class searched = owner;
      while (true) {
        Class[] interfaces;
        if ((interfaces = searched.getInterfaces()) != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Method found = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, params);
            if (found != null) {
              cache[index] = found;
              return found;
            }
          }
        }
        if (searched.getName().equals("java.lang.Object")) {
          break;
        }
        // A class with no superclass continues from the class resolved from a fixed entry id; this
        // walk ends only at a class named java.lang.Object.
        if ((searched = searched.getSuperclass()) == null) {
          searched = resolveClass(224703279796251L);
        }
      }
      // Both walks failed, so the error lists the owner, return type, name and parameter types
      // separated by commas.
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
          .append(name).append('(');
      int i = 0;
      while (i < paramCount) {
        buffer.append(params[i].getName());
        if (++i < paramCount) {
          buffer.append(", ");
        }
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    }
    return (Method) entry;
  }

  /**
   * Runs on the first call through a site made by bootstrap. The last argument is the boxed member
   * id. After retargeting, later calls go straight to the handle, while this first call is
   * finished by spreading args into the new handle.
   */
  private static Object invokeBootstrap(MethodHandles.Lookup bootstrap, MutableCallSite callSite, String inName, MethodType inType, Object[] args) {
    try {
      MethodHandle handle = createHandle(bootstrap, callSite, inName,
          inType, ((Long) args[args.length - 1]).longValue());
      // explicitCastArguments converts the handle to the site's exact type with cast-like
      // conversions, including boxing and unboxing.
      callSite.setTarget(MethodHandles.explicitCastArguments(handle, inType));
      return (Object) handle.asSpreader(Object[].class, args.length)
          .invoke(args);
    } catch (Throwable err) {
      // The original Throwable propagates unchanged, checked ones included, without being wrapped.
      throw rethrow(err);
    }
  }

  public static void setStringTable(String[] table) {
    ReflectiveLinker17.stringTable = table;
  }

  /**
   * Method counterpart of findField: declared methods first, then superinterfaces depth first,
   * returning the first match or null.
   */
  private static Method findMethodInHierarchy(Class cls, String name, Class returnType, int paramCount, Class[] params) {
    Method method = matchMethod(cls, name, returnType, paramCount, params);
    if (method != null) {
      return method;
    }
    Class[] interfaces = cls.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        Method found = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, params);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Static bridge to the private fetchFallback.
   */
  static Object fetchFallbackOf(ReflectiveLinker17 linker) {
    return linker.fetchFallback();
  }

  /**
   * The value from Config3 chooses which string sites and type refs build the accessors. Example:
   * 30 is at least 23 but below 35, so primary comes from site 0 with CURRENT and fallback from
   * site 2 with LEGACY. At 35 or more both use CURRENT; below 23, sites 3 and 4 are used.
   */
  public ReflectiveLinker17() {
    super(TypeRefs.OWNER);
    if (Config3.getCachedValue() >= 23) {
      try {
        primary = fieldLinkTyped(stringSite0(9113, 325437685994467L), true, TypeRefs.CURRENT);
        if (Config3.getCachedValue() >= 35) {
          fallback = fieldLinkTyped(stringSite1(9114, 325437685994467L), true, TypeRefs.CURRENT);
          return;
        }
      } catch (RenderException failure) {
        // Only failures from the first branch's try block are passed on here, and they are passed
        // unchanged.
        throw asLinkFailure(failure);
      }
      fallback = fieldLinkTyped(stringSite2(9115, 325437685994467L), true, TypeRefs.LEGACY);
    } else {
      primary = fieldLinkTyped(stringSite3(9116, 325437685994467L), true, TypeRefs.CURRENT);
      fallback = fieldLinkTyped(stringSite4(9117, 325437685994467L), true, TypeRefs.LEGACY);
    }
  }

  // Lazily decodes the encoded descriptor whose index is packed into the upper bits of id.
  private static int decodeEntry(long id) {
    // The top 18 bits give the slot index, which must be below the length of cache, which is 5.
    int index = (int) (id >>> 46);
    if (values[index] != null) {
      return index;
    }
    Object entry = cache[index];
    // A slot that is no longer a string was already resolved, so there is nothing to decode.
    if (!(entry instanceof String)) {
      return index;
    }
    int shift;
    // Bits 42 to 47 select an offset from this table; the value 63 falls to the default.
    switch ((int) (id >>> 42 & 0x3fL)) {
      case 0: shift = 9; break;
      case 1: shift = 14; break;
      case 2: shift = 47; break;
      case 3: shift = 19; break;
      case 4: shift = 52; break;
      case 5: shift = 29; break;
      case 6: shift = 21; break;
      case 7: shift = 55; break;
      case 8: shift = 23; break;
      case 9: shift = 59; break;
      case 10: shift = 45; break;
      case 11: shift = 42; break;
      case 12: shift = 35; break;
      case 13: shift = 26; break;
      case 14: shift = 4; break;
      case 15: shift = 27; break;
      case 16: shift = 32; break;
      case 17: shift = 24; break;
      case 18: shift = 0; break;
      case 19: shift = 61; break;
      case 20: shift = 31; break;
      case 21: shift = 34; break;
      case 22: shift = 3; break;
      case 23: shift = 63; break;
      case 24: shift = 10; break;
      case 25: shift = 16; break;
      case 26: shift = 54; break;
      case 27: shift = 17; break;
      case 28: shift = 60; break;
      case 29: shift = 46; break;
      case 30: shift = 30; break;
      case 31: shift = 43; break;
      case 32: shift = 56; break;
      case 33: shift = 41; break;
      case 34: shift = 15; break;
      case 35: shift = 58; break;
      case 36: shift = 39; break;
      case 37: shift = 50; break;
      case 38: shift = 7; break;
      case 39: shift = 1; break;
      case 40: shift = 37; break;
      case 41: shift = 28; break;
      case 42: shift = 18; break;
      case 43: shift = 5; break;
      case 44: shift = 48; break;
      case 45: shift = 25; break;
      case 46: shift = 36; break;
      case 47: shift = 40; break;
      case 48: shift = 6; break;
      case 49: shift = 13; break;
      case 50: shift = 53; break;
      case 51: shift = 8; break;
      case 52: shift = 2; break;
      case 53: shift = 38; break;
      case 54: shift = 51; break;
      case 55: shift = 44; break;
      case 56: shift = 33; break;
      case 57: shift = 57; break;
      case 58: shift = 12; break;
      case 59: shift = 22; break;
      case 60: shift = 62; break;
      case 61: shift = 20; break;
      case 62: shift = 49; break;
      default: shift = 11; break;
    }
    int offset = shift;
    int[] keys = new int[6];
    for (int k = 0; k < 6; k++) {
      // Six 7-bit groups from the low 42 bits, most significant first, each reduced by the offset
      // and wrapped into 0 to 127. Example: a group of 5 with offset 9 gives -4, which becomes
      // 124.
      int key = (int) (id >>> 7 * (5 - k) & 0x7fL) - offset;
      if (key < 0) {
        key += 128;
      }
      keys[k] = key;
    }
    char[] chars = ((String) entry).toCharArray();
    // Keys repeat every six characters, so character 7 uses keys[1]. A zero key stops decoding,
    // and the remaining characters stay as stored.
    for (int k = 0; k < chars.length; k++) {
      int key = keys[k % keys.length];
      if (key == 0) {
        break;
      }
      chars[k] ^= key;
    }
    // cache keeps the encoded string, so the resolvers still see a String until they replace it
    // with their result.
    values[index] = new String(chars);
    return index;
  }

  /**
   * The descriptor holds the owner id, name and type id, separated by char 8, and the type id runs
   * to the end with no trailing separator. Each class is searched for declared fields, then its
   * interfaces, then the walk moves to its superclass.
   */
  private static Field resolveField(long id) {
    int index = decodeEntry(id);
    Object entry = cache[index];
    if (entry instanceof String) {
      String descriptor = values[index];
      int start = descriptor.indexOf(8);
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
      start++;
      int nameEnd = descriptor.indexOf(8, start);
      String name = descriptor.substring(start, nameEnd);
      nameEnd++;
      Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
      Class current = owner;
      while (true) {
        Field field = matchField(current, name, fieldType);
        if (field != null) {
          cache[index] = field;
          return field;
        }
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Field found = findField(interfaces[i], name, fieldType);
            if (found != null) {
              cache[index] = found;
              return found;
            }
          }
        }
        // java.lang.Object's own fields and interfaces have been searched by the time this check
        // runs, so reaching it means no match.
        if (current.getName().equals("java.lang.Object")) {
          StringBuffer buffer = new StringBuffer();
          buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
              .append(' ').append(name);
          throw new RuntimeException(buffer.toString());
        }
        current = current.getSuperclass();
        // A class with no superclass continues from the class resolved from a fixed entry id.
        if (current == null) {
          current = resolveClass(224703279796251L);
        }
      }
    }
    return (Field) entry;
  }

  /**
   * The type must be identical (==), so a subtype or a boxed counterpart does not match.
   */
  private static Field matchField(Class cls, String name, Class fieldType) {
    for (Field field : cls.getDeclaredFields()) {
      if (field.getName().equals(name) && field.getType() == fieldType) {
        return field;
      }
    }
    return null;
  }

  /**
   * Requires the same name, an identical return type, the same parameter count and identical
   * parameter types in order. The first match among the declared methods is returned.
   */
  private static Method matchMethod(Class cls, String name, Class returnType, int paramCount, Class[] params) {
    for (Method method : cls.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length == paramCount) {
          int i = 0;
          while (true) {
            if (i >= paramCount) {
              return method;
            }
            if (parameterTypes[i] != params[i]) {
              break;
            }
            i++;
          }
        }
      }
    }
    return null;
  }

  /**
   * Static bridge to the private fetchPrimary.
   */
  static Object fetchPrimaryOf(ReflectiveLinker17 linker) {
    return linker.fetchPrimary();
  }

  /**
   * Slot 0 holds an encoded descriptor. Slot 1 is already resolved to int.class, and because
   * values[1] is set, decodeEntry returns at once for it. Slots 2 to 4 start as strings, so they
   * count as not yet resolved.
   */
  private static void initStrings() {
    Object[] cache = ReflectiveLinker17.cache;
    cache[0] = "{^?";
    cache[1] = int.class;
    values[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  /**
   * The site's first target is invokeBootstrap with lookup, site, name and type bound in front and
   * the call's arguments collected into an Object[]. The first call therefore links the site and
   * replaces this target.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle()
          .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
      return site;
    } catch (Exception e) {
      // The message carries the name and type, and the original exception is kept as the cause.
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
          .append(type.toString()).toString(), e);
    }
  }

  private Object fetchPrimary() {
    return primary.getObject(null);
  }

  public static String[] getStringTable() {
    return stringTable;
  }

  /**
   * Returns its argument so the constructor can throw it in a single statement.
   */
  private static RenderException asLinkFailure(RenderException failure) {
    return failure;
  }

  /**
   * T is inferred as an unchecked type at the call site, so any Throwable is thrown unwrapped; the
   * return type only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Links cell 0 on first use and caches either the call site or the LinkageError, so later calls
   * reuse the site or rethrow the same error. The target is invoked with the exact type (int,
   * long)String.
   */
  private static String stringSite0(int code, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Handle to a static method of type bootstrapType, cached in cell 1; reflective lookup failures
   * are cached as LinkageErrors through failure.
   */
  private static MethodHandle stringBootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveLinker17.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType stringSiteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Same as stringSite0, using cell 2.
   */
  private static String stringSite1(int code, long key) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Same as stringSite0, using cell 3.
   */
  private static String stringSite2(int code, long key) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Same as stringSite0, using cell 4.
   */
  private static String stringSite3(int code, long key) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Same as stringSite0, using cell 5.
   */
  private static String stringSite4(int code, long key) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cached in cell 6 and used by bootstrap as each site's first target.
   */
  private static MethodHandle invokeBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(ReflectiveLinker17.class, "", invokeBootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(6, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(6, null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Matches invokeBootstrap's signature: (Lookup, MutableCallSite, String, MethodType,
   * Object[])Object.
   */
  private static MethodType invokeBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
        Object[].class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * A one-time result holding either a value or the LinkageError raised while producing it.
   */
  private static final class Linkage {
    /**
     * Slots 0 to 6 are the cells used by the string sites and the two handle getters.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets the first writer win a race, and the stored entry is returned, so all
     * threads share one result even when their own was discarded.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is thrown again on every call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target type
     * equals the requested type in arguments[2]. Errors pass through, and anything else is wrapped
     * in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires at least two parameters, with a Lookup first, and converts the bootstrap's result
     * to the class in arguments[2] through an identity handle; a failed conversion is wrapped in
     * BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the exception maps to IllegalAccessError,
     * NoSuchMethodError, NoSuchFieldError or, by default, IncompatibleClassChangeError, with its
     * cause, or itself when it has none, attached.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Same unwrapped rethrow as the outer rethrow.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
