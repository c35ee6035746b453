/*
 * Reads an int through a field link and forwards calls through a method link, both built by the
 * base class from descriptors that two string call sites return. Member references live as encoded
 * text in the static cache and strings tables. decodeString maps a packed long key to a table
 * index and fills in the plain text. resolveClass, resolveField and resolveMethod then parse that
 * text and replace the cache slot with the reflective object they find. bootstrap and
 * invokeBootstrap create mutable call sites that resolve their real target through resolveHandle
 * on the first call and then rebind to it, so the static initializer must fill the tables before
 * any lookup runs.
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

public class ReflectiveBridge6 extends BaseLinker {

  public ReflectiveBridge6() {
    super(LinkTypes.OWNER);
    // Runs after the invoker field initializer, so stringSite0 (cell 0) is linked before
    // stringSite1 (cell 3); the flag and Integer.TYPE are passed unchanged to the base class's
    // fieldLinkTyped.
    delegate = fieldLinkTyped(stringSite1(3992, 312472296951317L), true, Integer.TYPE);
  }

  /**
   * Returns the int that delegate reads from value; convertVia is the static path into it.
   */
  private int computeIndex(Object value) {
    return delegate.getInt(value);
  }

  /**
   * Forwards to the link that the invoker field initializer set up before the constructor body
   * ran.
   */
  public Object invoke16(Object value) {
    return invoker.invoke(value);
  }

  /**
   * Becomes true once, when the static initializer finds needsInit returning true.
   */
  private static boolean initialized = false;
  /**
   * Each slot starts as encoded text and is replaced by the resolved Class, Field or Method on
   * first lookup; slot 1 already holds int.class, so resolveClass returns it without calling
   * Class.forName.
   */
  private static final java.lang.Object[] cache = new java.lang.Object[5];
  /**
   * A non-null entry marks a slot as decoded, which makes decodeString return early.
   */
  private static final java.lang.String[] strings = new java.lang.String[5];

  static {
    // The tables must be filled before any resolve call, because decodeString and the resolvers
    // index straight into them.
    initTables();
    if (needsInit()) {
      setInitialized(true);
    }
  }

  private static void initTables() {
    cache[0] = "$3$";
    cache[1] = int.class;
    // Setting this slot in advance means decodeString returns at its first check for index 1 and
    // never decodes it.
    strings[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  /**
   * First-call target installed by bootstrap. It resolves the real handle, rebinds the call site
   * so that later calls go straight to it, and then runs that handle once on the collected
   * arguments. For a site type (Object,long)Object, args has length 2, and asSpreader unpacks both
   * elements into the two parameters.
   */
  private static Object invokeBootstrap(java.lang.invoke.MethodHandles.Lookup caller, java.lang.invoke.MutableCallSite callSite, String name, java.lang.invoke.MethodType type, java.lang.Object[] args) {
    try {
      // asCollector boxed every argument, so the trailing long key arrives as a Long in the last
      // element.
      java.lang.invoke.MethodHandle mh = resolveHandle(caller, callSite, name, type, ((java.lang.Long)args[args.length - 1]).longValue());
      // setTarget needs a handle whose type equals the site's own type exactly, so the resolved
      // handle is cast to that type first.
      callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
      MethodHandle adjusted = mh.asSpreader(Object[].class, args.length);
      return (Object)adjusted.invoke(args);
    } catch (java.lang.Throwable thrown) {
      // Throws the original throwable unwrapped, including checked ones, without declaring them.
      throw rethrow(thrown);
    }
  }

  // Links the call site to invokeBootstrap, which resolves the real target on first call.
  private static CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup caller, java.lang.String name, java.lang.invoke.MethodType type) {
    java.lang.invoke.MutableCallSite callSite = new java.lang.invoke.MutableCallSite(type);
    try {
      // asCollector packs all type.parameterCount() call arguments into one Object[].
      // insertArguments fixes the four leading parameters of the invokeBootstrap handle, so the
      // handle that remains takes just the call arguments.
      java.lang.invoke.MethodHandle mh = MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, name, type);
      // Casting to the exact site type lets setTarget accept the handle.
      mh = MethodHandles.explicitCastArguments(mh, type);
      callSite.setTarget(mh);
    } catch (Exception e) {
      // The message keeps the site name and type so a failed link can be traced to its call site.
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
    return callSite;
  }

  private final FieldAccessor delegate;

  public static boolean isInitialized() {
    return initialized;
  }

  public static void setInitialized(boolean initialized) {
    ReflectiveBridge6.initialized = initialized;
  }

  /**
   * Expects text of the form owner, name and then one type id per parameter with the return type
   * last, each part ending in '\b'. Ids are base-36 keys that are resolved through resolveClass.
   * The result overwrites the cache slot, so each descriptor is parsed only once.
   */
  private static Method resolveMethod(long id) {
    int cacheIndex = decodeString((id));
    java.lang.Object ref = cache[cacheIndex];
    if (ref instanceof java.lang.String) {
      String strRef = strings[cacheIndex];
      int ownerEnd = strRef.indexOf('\b');
      long ownerId = java.lang.Long.parseLong(strRef.substring(0, ownerEnd), 36);
      java.lang.Class ownerClass = resolveClass(ownerId);
      int nameStart = ownerEnd + 1;
      int nameEnd = strRef.indexOf('\b', nameStart);
      String methodName = strRef.substring(nameStart, nameEnd);
      int paramCount = -1;
      int separator = nameEnd;
      // Counts the '\b' separators after the name. For "O\bn\bA\bB\bR\b" the loop stops with
      // paramCount 3, giving argumentCount 2 and return type R.
      do {
        paramCount++;
        separator++;
      } while ((separator = strRef.indexOf('\b', separator)) > -1);
      int argumentCount = paramCount - 1;
      java.lang.Class[] paramTypes = new Class[argumentCount];
      Class returnType = null;
      int offset = nameEnd + 1;
      // Every id is resolved in turn, and the one left in returnType after the loop is the last
      // one, the return type.
      for (int i = 0; i < paramCount; ++i) {
        int end = strRef.indexOf('\b', offset);
        long typeId = java.lang.Long.parseLong(strRef.substring(offset, end), 36);
        returnType = resolveClass(typeId);
        if (i < argumentCount) {
          paramTypes[i] = returnType;
        }
        offset = end + 1;
      }
      // First pass: declared methods of the owner and each superclass up to java.lang.Object. A
      // null superclass, as for an interface, switches to the class that a fixed key resolves to
      // and ends this pass.
      Class currentClass = ownerClass;
      while (true) {
        Method result = findDeclaredMethod(currentClass, methodName, returnType, argumentCount, paramTypes);
        if (result != null) {
          cache[cacheIndex] = result;
          return result;
        }
        String currentName = currentClass.getName();
        if (currentName.equals("java.lang.Object")) {
          break;
        }
        currentClass = currentClass.getSuperclass();
        if (currentClass == null) {
          currentClass = resolveClass(219894281974690L);
          break;
        }
      }
      // Second pass: the interfaces of each class in the same chain, searched depth first through
      // findMethod; here a null superclass is replaced and the walk goes on until a class named
      // java.lang.Object.
      currentClass = ownerClass;
      while (true) {
        Class[] interfaces = currentClass.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; ++i) {
            Class iface = interfaces[i];
            Method result = findMethod(iface, methodName, returnType, argumentCount, paramTypes);
            if (result != null) {
              cache[cacheIndex] = result;
              return result;
            }
          }
        }
        String currentName = currentClass.getName();
        if (currentName.equals("java.lang.Object")) {
          break;
        }
        currentClass = currentClass.getSuperclass();
        if (currentClass == null) {
          currentClass = resolveClass(219894281974690L);
        }
      }
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
      // The index is incremented inside the test, so commas go only between names: two parameters
      // give "A, B".
      for (int i = 0; i < argumentCount; ) {
        message.append(paramTypes[i].getName());
        if (++i < argumentCount) {
          message.append(", ");
        }
      }
      message.append(')');
      throw new RuntimeException(message.toString());
    }
    // Reached once the slot already holds a Method from an earlier call.
    return (Method)ref;
  }

  /**
   * Matches only when the name is equal and the return type and every parameter type are the
   * identical Class objects, so there is no widening or subtype match. It returns the first hit in
   * getDeclaredMethods order, which the JDK leaves unspecified.
   */
  private static Method findDeclaredMethod(Class ownerClass, String methodName, Class returnType, int argumentCount, Class[] paramTypes) {
    Method[] methods = ownerClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; ++i) {
      Method method = methods[i];
      if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
        Class[] methodTypes = method.getParameterTypes();
        if (methodTypes.length == argumentCount) {
          int j = 0;
          while (true) {
            if (j >= argumentCount) {
              return method;
            }
            if (methodTypes[j] != paramTypes[j]) {
              break;
            }
            j++;
          }
        }
      }
    }
    return null;
  }

  /**
   * Tries the class's own declared methods, then recurses into each superinterface depth first and
   * returns the first match.
   */
  private static Method findMethod(Class ownerClass, String methodName, Class returnType, int argumentCount, Class[] paramTypes) {
    Method result = findDeclaredMethod(ownerClass, methodName, returnType, argumentCount, paramTypes);
    if (result != null) {
      return result;
    }
    Class[] interfaces = ownerClass.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; ++i) {
        Class iface = interfaces[i];
        result = findMethod(iface, methodName, returnType, argumentCount, paramTypes);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * Loads the decoded name with Class.forName and caches the Class. On failure the cause is
   * reduced to its toString in a RuntimeException.
   */
  private static Class resolveClass(long id) {
    Class resolved = null;
    int cacheIndex = decodeString((id));
    java.lang.Object ref = cache[cacheIndex];
    try {
      if (ref instanceof java.lang.String) {
        Class result = java.lang.Class.forName(strings[cacheIndex]);
        cache[cacheIndex] = result;
        return result;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    resolved = (Class)ref;
    return resolved;
  }

  /**
   * Text holds owner id, field name and type id, separated by '\b'. The type id runs to the end of
   * the string, so unlike method text it needs no trailing separator.
   */
  private static Field resolveField(long id) {
    int cacheIndex = decodeString((id));
    java.lang.Object ref = cache[cacheIndex];
    if (ref instanceof java.lang.String) {
      String strRef = strings[cacheIndex];
      int ownerEnd = strRef.indexOf('\b');
      long ownerId = java.lang.Long.parseLong(strRef.substring(0, ownerEnd), 36);
      java.lang.Class ownerClass = resolveClass(ownerId);
      int nameStart = ownerEnd + 1;
      int nameEnd = strRef.indexOf('\b', nameStart);
      String fieldName = strRef.substring(nameStart, nameEnd);
      int typeStart = nameEnd + 1;
      long typeId = java.lang.Long.parseLong(strRef.substring(typeStart), 36);
      Class fieldType = resolveClass(typeId);
      Class currentClass = ownerClass;
      // For each class from the owner upward, its declared fields are searched, then its
      // interfaces recursively. Only after java.lang.Object's own fields have been checked does
      // the missing field raise an error.
      while (true) {
        Field result = findField(currentClass, fieldName, fieldType);
        if (result != null) {
          cache[cacheIndex] = result;
          return result;
        }
        Class[] interfaces = currentClass.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; ++i) {
            Class iface = interfaces[i];
            Field lookup = findFieldInHierarchy(iface, fieldName, fieldType);
            if (lookup != null) {
              cache[cacheIndex] = lookup;
              return lookup;
            }
          }
        }
        String currentName = currentClass.getName();
        if (currentName.equals("java.lang.Object")) {
          StringBuffer message = new StringBuffer();
          message.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
          throw new RuntimeException(message.toString());
        }
        currentClass = currentClass.getSuperclass();
        // A null superclass is replaced by the class from a fixed key so the walk can continue
        // toward java.lang.Object.
        if (currentClass == null) {
          currentClass = resolveClass(219894281974690L);
        }
      }
    }
    return (Field)ref;
  }

  /**
   * Needs an equal name and the identical type Class, and returns the first declared field that
   * matches.
   */
  private static Field findField(Class ownerClass, String fieldName, Class fieldType) {
    Field[] fields = ownerClass.getDeclaredFields();
    for (int i = 0; i < fields.length; ++i) {
      Field field = fields[i];
      if (field.getName().equals(fieldName) && field.getType() == fieldType) {
        return field;
      }
    }
    return null;
  }

  /**
   * Searches the given class, then each superinterface depth first.
   */
  private static Field findFieldInHierarchy(Class ownerClass, String fieldName, Class fieldType) {
    Field result = findField(ownerClass, fieldName, fieldType);
    if (result != null) {
      return result;
    }
    Class[] interfaces = ownerClass.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; ++i) {
        Class iface = interfaces[i];
        result = findFieldInHierarchy(iface, fieldName, fieldType);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  // The first character of the name selects the kind of handle: field getter/setter
  // (static or not), virtual, static or special method.
  private static java.lang.invoke.MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup caller, java.lang.invoke.MutableCallSite callSite, String name, java.lang.invoke.MethodType type, long id) {
    final char op = name.charAt(0);
    java.lang.invoke.MethodHandle mh = null;
    Field f = null;
    java.lang.reflect.Method m = null;
    try {
      // Codes 207, 212, 79 and 208 pick field access. For methods, 65 gives findVirtual, 248 gives
      // findStatic, and any other code gives findSpecial with the declaring class as the special
      // caller.
      if (!(op == 207 || op == 212 || op == 79 || op == 208)) {
        m = resolveMethod(id);
        Class clz = m.getDeclaringClass();
        String cname = m.getName();
        java.lang.invoke.MethodType mtype = java.lang.invoke.MethodType.methodType(m.getReturnType(), m.getParameterTypes());
        if (op == 65) {
          mh = caller.findVirtual(clz, cname, mtype);
        } else if (op == 248) {
          mh = caller.findStatic(clz, cname, mtype);
        } else {
          mh = caller.findSpecial(clz, cname, mtype, clz);
        }
      } else {
        f = resolveField(id);
        Class clz = f.getDeclaringClass();
        String fname = f.getName();
        Class ftype = f.getType();
        if (op == 207) {
          mh = caller.findGetter(clz, fname, ftype);
        } else if (op == 212) {
          mh = caller.findSetter(clz, fname, ftype);
        } else if (op == 79) {
          mh = caller.findStaticGetter(clz, fname, ftype);
        } else {
          mh = caller.findStaticSetter(clz, fname, ftype);
        }
      }
      // The call site passes the long key as its last argument, and the resolved member has no
      // such parameter. For type (Object,long)Object the long is therefore dropped at position 1
      // and ignored.
      mh = java.lang.invoke.MethodHandles.dropArguments(mh, type.parameterCount() - 1, java.lang.Long.TYPE);
      return mh;
    } catch (Exception e) {
      // The message names the member that was resolved when the failure happened: the field, else
      // the method, else " null ".
      StringBuilder message = new StringBuilder();
      message.append(e.getClass().getName()).append(" : ")
              .append(f != null ? f.toString() : m != null ? m.toString() : " null ")
              .append(" : ").append(e.toString());
      throw new RuntimeException(message.toString());
    }
  }

  /**
   * Instance field initializers run before the constructor body, so this link is built before
   * delegate.
   */
  private final ReflectiveInvoker3 invoker = methodLink(stringSite0(3991, 312472296951317L), true, LinkTypes.RESULT, new java.lang.Class[] {});

  /**
   * Holds the outcome of one lazy link step, either a value or a LinkageError. Slot 0 holds the
   * stringSite0 site, slot 1 the bootstrapHandle0 handle, slot 2 the bootstrapHandle1 handle and
   * slot 3 the stringSite1 site.
   */
  private static final class LinkageCell {
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(4);

    final Object value;

    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only fills an empty slot, so when threads race the first stored result wins
     * and every caller gets back that same cell.
     */
    static LinkageCell keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new LinkageCell(value, error));
      return cells.get(i);
    }

    /**
     * A cached failure is thrown again on every use instead of retrying the link.
     */
    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    /**
     * Rejects a result that is not a CallSite, or one whose target type differs from the requested
     * MethodType in args[2]. Errors pass through as they are, and any other throwable is wrapped
     * in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)made).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters and a Lookup first. The result is cast
     * through an identity handle for the Class in args[2], so a value of the wrong type fails
     * there.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        MethodHandle casting = MethodHandles.identity((Class<?>)args[2]);
        return casting.invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * A LinkageError cause is returned unchanged. Otherwise IncompatibleClassChangeError is the
     * default, and access, missing-method and missing-field exceptions map to their matching
     * Error. The new error's cause is the original cause, or the exception itself when it has
     * none.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError)
        return (LinkageError)e.getCause();
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        result = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException)
        result = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException)
        result = new NoSuchFieldError(e.getMessage());
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    /**
     * The unchecked cast to T lets any throwable escape without a throws clause. The declared
     * return type lets callers write throw pass(e) so the compiler sees the path end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T)e;
    }
  }

  /**
   * Looks up the bootstrap handle once; a failure is turned into a LinkageError and cached in slot
   * 1 as well.
   */
  private static MethodHandle bootstrapHandle0() {
    LinkageCell h = LinkageCell.cells.get(1);
    if (h == null)
      try {
        h = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ReflectiveBridge6.class, "", bootstrapType0()), null);
      } catch (ReflectiveOperationException e) {
        h = LinkageCell.keep(1, null, LinkageCell.failure(e));
      } catch (LinkageError e) {
        h = LinkageCell.keep(1, null, e);
      }
    return (MethodHandle)h.get();
  }

  private static MethodType bootstrapType0() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  /**
   * On first use it links a call site of type (int,long)String in slot 0. Each call then invokes
   * the site's target with the index and packed key.
   */
  private static String stringSite0(int index, long pos) {
    LinkageCell h = LinkageCell.cells.get(0);
    if (h == null)
      try {
        h = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError e) {
        h = LinkageCell.keep(0, null, e);
      }
    try {
      // invokeExact needs the exact symbolic type (int,long)String; the String cast and the
      // primitive arguments supply it.
      return (String)((CallSite)h.get()).getTarget().invokeExact(index, pos);
    } catch (Throwable e) {
      throw LinkageCell.pass(e);
    }
  }

  private static MethodType stringType() {
    return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
  }

  // Decodes the table entry selected by the packed key once and caches the plain text.
  private static int decodeString(long spos) {
    // Bits 46 and up select the table slot, and bits 42 to 47 pick the seed from the switch.
    int i = (int)(spos >>> 46);
    // Returns early when the text is already decoded, or when the slot holds a resolved object
    // rather than a String.
    if (strings[i] != null)
      return i;
    java.lang.Object k = cache[i];
    if (!(k instanceof java.lang.String))
      return i;
    int seed;
    switch ((int)(spos >>> 42 & 0x3fL)) {
    case 0:
      seed = 14;
      break;
    case 1:
      seed = 60;
      break;
    case 2:
      seed = 48;
      break;
    case 3:
      seed = 47;
      break;
    case 4:
      seed = 13;
      break;
    case 5:
      seed = 50;
      break;
    case 6:
      seed = 43;
      break;
    case 7:
      seed = 56;
      break;
    case 8:
      seed = 46;
      break;
    case 9:
      seed = 61;
      break;
    case 10:
      seed = 57;
      break;
    case 11:
      seed = 34;
      break;
    case 12:
      seed = 33;
      break;
    case 13:
      seed = 24;
      break;
    case 14:
      seed = 3;
      break;
    case 15:
      seed = 30;
      break;
    case 16:
      seed = 53;
      break;
    case 17:
      seed = 42;
      break;
    case 18:
      seed = 21;
      break;
    case 19:
      seed = 15;
      break;
    case 20:
      seed = 11;
      break;
    case 21:
      seed = 32;
      break;
    case 22:
      seed = 9;
      break;
    case 23:
      seed = 23;
      break;
    case 24:
      seed = 35;
      break;
    case 25:
      seed = 58;
      break;
    case 26:
      seed = 8;
      break;
    case 27:
      seed = 0;
      break;
    case 28:
      seed = 49;
      break;
    case 29:
      seed = 12;
      break;
    case 30:
      seed = 54;
      break;
    case 31:
      seed = 27;
      break;
    case 32:
      seed = 62;
      break;
    case 33:
      seed = 7;
      break;
    case 34:
      seed = 41;
      break;
    case 35:
      seed = 40;
      break;
    case 36:
      seed = 44;
      break;
    case 37:
      seed = 28;
      break;
    case 38:
      seed = 31;
      break;
    case 39:
      seed = 25;
      break;
    case 40:
      seed = 22;
      break;
    case 41:
      seed = 19;
      break;
    case 42:
      seed = 17;
      break;
    case 43:
      seed = 2;
      break;
    case 44:
      seed = 59;
      break;
    case 45:
      seed = 26;
      break;
    case 46:
      seed = 45;
      break;
    case 47:
      seed = 55;
      break;
    case 48:
      seed = 38;
      break;
    case 49:
      seed = 5;
      break;
    case 50:
      seed = 63;
      break;
    case 51:
      seed = 51;
      break;
    case 52:
      seed = 16;
      break;
    case 53:
      seed = 10;
      break;
    case 54:
      seed = 52;
      break;
    case 55:
      seed = 4;
      break;
    case 56:
      seed = 37;
      break;
    case 57:
      seed = 6;
      break;
    case 58:
      seed = 36;
      break;
    case 59:
      seed = 29;
      break;
    case 60:
      seed = 20;
      break;
    case 61:
      seed = 1;
      break;
    case 62:
      seed = 18;
      break;
    default:
      seed = 39;
      break;
    }
    int[] seeds = new int[6];
    for (int si = 0; si < 6; ++si) {
      // Reads six 7-bit fields from the low 42 bits: si 0 reads bits 35 to 41 and si 5 reads bits
      // 0 to 6. Each field minus the seed, wrapped mod 128, is one key, so a field of 5 with seed
      // 9 gives 124.
      int ch = (int)(spos >>> 7 * (5 - si) & 0x7fL);
      int v = ch - seed;
      if (v < 0)
        v += 128;
      seeds[si] = v;
    }
    char[] s = ((java.lang.String)k).toCharArray();
    // The six keys are XORed over the characters in turn; at the first zero key the loop stops and
    // the remaining characters stay unchanged.
    for (int i2 = 0; i2 < s.length; ++i2) {
      int key = seeds[i2 % seeds.length];
      if (key == 0)
        break;
      s[i2] ^= key;
    }
    strings[i] = new java.lang.String(s);
    return i;
  }

  /**
   * Lazily finds the handle with invokeBootstrap's shape and caches it, or the failure, in slot 2;
   * bootstrap binds its leading arguments.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle1() {
    LinkageCell h = LinkageCell.cells.get(2);
    if (h == null)
      try {
        h = LinkageCell.keep(2, MethodHandles.lookup().findStatic(ReflectiveBridge6.class, "", callSiteType()), null);
      } catch (ReflectiveOperationException e) {
        h = LinkageCell.keep(2, null, LinkageCell.failure(e));
      } catch (LinkageError e) {
        h = LinkageCell.keep(2, null, e);
      }
    return (MethodHandle)h.get();
  }

  /**
   * Must match invokeBootstrap's parameters, so insertArguments and asCollector in bootstrap line
   * up with it.
   */
  private static java.lang.invoke.MethodType callSiteType() {
    return MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class });
  }

  /**
   * Same as stringSite0 but kept in slot 3, so each method owns its own call site although both
   * use bootstrapHandle0.
   */
  private static String stringSite1(int index, long pos) {
    LinkageCell h = LinkageCell.cells.get(3);
    if (h == null)
      try {
        h = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError e) {
        h = LinkageCell.keep(3, null, e);
      }
    try {
      return (String)((CallSite)h.get()).getTarget().invokeExact(index, pos);
    } catch (Throwable e) {
      throw LinkageCell.pass(e);
    }
  }

  /**
   * Static access to the private computeIndex for a given instance.
   */
  static int convertVia(ReflectiveBridge6 box, java.lang.Object obj) {
    return box.computeIndex(obj);
  }

  /**
   * Uses the same unchecked-cast throw as LinkageCell.pass, so checked throwables leave
   * invokeBootstrap without being wrapped.
   */
  private static <T extends Throwable> RuntimeException rethrow(java.lang.Throwable throwable) throws T {
    java.lang.Throwable th = throwable;
    throw (T)th;
  }

  /**
   * Returns its argument unchanged, so the catch in needsInit throws the same exception again.
   */
  private static RenderException unwrap43(RenderException t) {
    return t;
  }

  /**
   * Returns the opposite of initialized: true until setInitialized(true) has run.
   */
  public static boolean needsInit() {
    boolean result = isInitialized();
    try {
      if (!result) {
        return true;
      }
      return false;
    } catch (RenderException t) {
      throw unwrap43(t);
    }
  }
}
