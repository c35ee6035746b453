/*
 * Links calls at run time through mutable call sites, each of which first routes through
 * linkAndInvoke and is then rebound to a resolved field accessor or method handle. The long key
 * passed as the last argument of each call selects an entry in the shared static tables;
 * decodeEntry XOR-decodes that entry's text on demand. resolveClass, resolveField and
 * resolveMethod parse the decoded text and overwrite the entry with the resulting Class, Field or
 * Method, so later lookups skip decoding and reflection. The nested CallSiteLinkage keeps, per
 * slot, either a created handle or call site or the LinkageError met while creating it. Instances
 * build two invokers during construction and expose them through apply and invokeOn.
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
 * All resolution state below is static, so every instance shares the same tables and cached
 * handles.
 */
public class DynamicCallLinker extends BaseLinker {

  // Cached entries: encoded strings until resolved to a Class, Field or Method
  private static final Object[] entries = new Object[5];
  /**
   * Parallel to entries: slot i holds the decoded text of entries[i], and null means not yet
   * decoded. Both arrays have five slots, so any key must carry an index from 0 to 4.
   */
  private static final String[] decodedNames = new String[5];

static {
      // Runs during class initialization, so the tables are filled before any static lookup can
      // read them.
      initTables();
  }

  /**
   * Turns a resolved Field or Method into a handle through the caller's lookup, so access checks
   * are those of the calling class. The first character of rawKey picks the kind of handle.
   */
  private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String rawKey, MethodType type, long key) {
    char tag = rawKey.charAt(0);
    Field field = null;
    Method method = null;
    MethodHandle mh = null;
    try {
      // The four field tags choose instance getter, instance setter, static getter and static
      // setter, in that order.
      if (tag == 'q' || tag == 233 || tag == 232 || tag == 255) {
        field = resolveField(key);
        Class owner = field.getDeclaringClass();
        String name = field.getName();
        Class valueType = field.getType();
        if (tag == 'q') mh = caller.findGetter(owner, name, valueType);
        else if (tag == 233) mh = caller.findSetter(owner, name, valueType);
        else if (tag == 232) mh = caller.findStaticGetter(owner, name, valueType);
        else mh = caller.findStaticSetter(owner, name, valueType);
      } else {
        method = resolveMethod(key);
        Class owner = method.getDeclaringClass();
        String name = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        // Any method tag other than 'z' or 162 falls to findSpecial, with the owner itself passed
        // as the special caller.
        if (tag == 'z') mh = caller.findVirtual(owner, name, methodType);
        else if (tag == 162) mh = caller.findStatic(owner, name, methodType);
        else mh = caller.findSpecial(owner, name, methodType, owner);
      }
      // The call site's last parameter is the long key, which the target member does not take. For
      // a site of type (Object,long)Object, parameterCount() - 1 is 1, so the long at position 1
      // is dropped.
      return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
    } catch (Exception e) {
      // Any lookup failure becomes an unchecked exception whose text names the exception class,
      // the member being linked if one was found, and the original message.
      StringBuilder msg = new StringBuilder();
      msg.append(e.getClass().getName());
      msg.append(" : ");
      msg.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
      msg.append(" : ");
      msg.append(e.toString());
      throw new RuntimeException(msg.toString());
    }
  }

  /**
   * Its parameters (Lookup, String, MethodType) returning CallSite match bootstrapType(). The
   * returned site starts with a target that links on first use.
   */
  private static CallSite bootstrap(MethodHandles.Lookup caller, String rawKey, MethodType type) {
    MutableCallSite cs = new MutableCallSite(type);
    try {
      // asCollector packs all of the site's arguments into one Object[], and insertArguments binds
      // the first four linkAndInvoke parameters. The result therefore takes exactly the site's
      // arguments.
      MethodHandle mh = MethodHandles.insertArguments(linkAndInvokeHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, cs, rawKey, type);
      // explicitCastArguments adapts the all-Object handle to the site's exact types, boxing and
      // unboxing primitives as needed.
      cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
    } catch (Exception e) {
      throw new RuntimeException("" + " : " + rawKey + " : " + type.toString(), e);
    }
    return cs;
  }

  /**
   * Runs on the first call through a site: it resolves the target, rebinds the site, then
   * completes this call with the same arguments.
   */
  private static Object linkAndInvoke(MethodHandles.Lookup caller, MutableCallSite cs, String rawKey, MethodType type, Object[] args) {
    try {
      // The key is always the last site argument and arrives boxed as a Long because of the
      // collector built in bootstrap.
      MethodHandle resolved = resolveHandle(caller, cs, rawKey, type, ((Long) args[args.length - 1]).longValue());
      // After this, later calls on the site go straight to the resolved handle and no longer pass
      // through here.
      cs.setTarget(MethodHandles.explicitCastArguments(resolved, type));
      // All arguments, key included, are spread back out; the resolved handle drops the key
      // itself.
      return resolved.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable t) {
      // Sends any Throwable, checked ones included, to the caller unwrapped.
      throw rethrow(t);
    }
  }

  // XOR-decodes the table string selected by the key and caches the result
  private static int decodeEntry(long key) {
    // The top 18 bits of the key select the table slot.
    int index = (int) (key >>> 46);
    if (decodedNames[index] != null)
      return index;
    Object v = entries[index];
    // A slot already replaced by a Class, Field or Method needs no decoding.
    if (!(v instanceof String))
      return index;
    // Bits 42 to 47 pick one of 64 seeds from the switch below; only the value 63 reaches the
    // default.
    int mask = (int) ((key >>> 42) & 63);
    int seed = 0;
    switch (mask) {
    case 0: seed = 20; break;
    case 1: seed = 8; break;
    case 2: seed = 6; break;
    case 3: seed = 63; break;
    case 4: seed = 28; break;
    case 5: seed = 21; break;
    case 6: seed = 49; break;
    case 7: seed = 41; break;
    case 8: seed = 54; break;
    case 9: seed = 18; break;
    case 10: seed = 16; break;
    case 11: seed = 3; break;
    case 12: seed = 12; break;
    case 13: seed = 29; break;
    case 14: seed = 26; break;
    case 15: seed = 57; break;
    case 16: seed = 40; break;
    case 17: seed = 55; break;
    case 18: seed = 13; break;
    case 19: seed = 37; break;
    case 20: seed = 32; break;
    case 21: seed = 53; break;
    case 22: seed = 60; break;
    case 23: seed = 45; break;
    case 24: seed = 56; break;
    case 25: seed = 4; break;
    case 26: seed = 52; break;
    case 27: seed = 51; break;
    case 28: seed = 46; break;
    case 29: seed = 58; break;
    case 30: seed = 48; break;
    case 31: seed = 35; break;
    case 32: seed = 43; break;
    case 33: seed = 10; break;
    case 34: seed = 30; break;
    case 35: seed = 50; break;
    case 36: seed = 24; break;
    case 37: seed = 59; break;
    case 38: seed = 0; break;
    case 39: seed = 39; break;
    case 40: seed = 47; break;
    case 41: seed = 27; break;
    case 42: seed = 38; break;
    case 43: seed = 23; break;
    case 44: seed = 42; break;
    case 45: seed = 62; break;
    case 46: seed = 15; break;
    case 47: seed = 9; break;
    case 48: seed = 22; break;
    case 49: seed = 44; break;
    case 50: seed = 31; break;
    case 51: seed = 33; break;
    case 52: seed = 19; break;
    case 53: seed = 2; break;
    case 54: seed = 34; break;
    case 55: seed = 61; break;
    case 56: seed = 14; break;
    case 57: seed = 11; break;
    case 58: seed = 7; break;
    case 59: seed = 1; break;
    case 60: seed = 17; break;
    case 61: seed = 36; break;
    case 62: seed = 25; break;
    default: seed = 5; break;
    }
    int[] keyBytes = new int[6];
    for (int i = 0; i < 6; i++) {
      // Each of the six 7-bit groups in the low 42 bits (i = 0 takes bits 35 to 41, i = 5 takes
      // bits 0 to 6) has the seed subtracted modulo 128. For example, group 10 with seed 20 gives
      // -10, then 118.
      int part = (int) ((key >>> (7 * (5 - i))) & 127) - seed;
      if (part < 0) part += 128;
      keyBytes[i] = part;
    }
    char[] decoded = ((String) v).toCharArray();
    for (int i = 0; i < decoded.length; i++) {
      // The six values repeat cyclically, so for an 8-character string, character 6 uses
      // keyBytes[0].
      int keyPart = keyBytes[i % keyBytes.length];
      // A zero key value ends decoding, and the remaining characters are kept unchanged.
      if (keyPart == 0)
        break;
      decoded[i] ^= keyPart;
    }
    // Only the decoded text is cached; entries[index] keeps its encoded string until a resolver
    // replaces it.
    decodedNames[index] = new String(decoded);
    return index;
  }

  /**
   * Returns the Class cached in the slot, or loads it by its decoded name and caches it on first
   * use.
   */
  private static Class resolveClass(long key) {
    Class cls = null;
    int entryIndex = decodeEntry(key);
    Object entry = entries[entryIndex];
    try {
      if (entry instanceof String) {
        cls = Class.forName((String) decodedNames[entryIndex]);
        entries[entryIndex] = cls;
        return cls;
      }
    }
    catch (Exception e) {
      // Load failures keep only the exception's text, not its stack or cause.
      throw new RuntimeException(e.toString());
    }
    // Reached when the slot already holds a Class, for example slot 1, which initTables fills with
    // int.class.
    cls = (Class) entry;
    return cls;
  }

  /**
   * Assigned in the constructor body, after the superclass constructor and the field initializers
   * have run.
   */
  private ReflectiveInvoker3 floatLink;
  /**
   * Field initializers run right after super(Settings.LINK_OPTIONS), so this invoker is built
   * before floatLink.
   */
  private ReflectiveInvoker3 tripleFloatLink = methodLink(stringSite0(3242, 340298256481811L), false, void.class, float.class, float.class, float.class);

  public DynamicCallLinker() {
    super(Settings.LINK_OPTIONS);
    floatLink = methodLink(stringSite1(3243, 340298256481811L), true, Settings.OBJECT_TYPE, float.class);
  }

  /**
   * Passes the receiver and one float to the invoker made in the constructor.
   */
  public Object apply(Object obj, float X) {
    return floatLink.invokeFloat(obj, X);
  }

  /**
   * Searches the declared methods of cls, then each interface recursively, depth first in
   * getInterfaces order. Superclasses are not visited here.
   */
  private static Method findMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
    Method m = null;
    m = matchMethod(cls, name, returnType, paramCount, paramTypes);
    if (m != null)
      return m;
    Class[] ifaces = cls.getInterfaces();
    if (ifaces != null)
      for (int i = 0; i < ifaces.length; i++) {
        m = findMethod(ifaces[i], name, returnType, paramCount, paramTypes);
        if (m != null)
          return m;
      }
    return null;
  }

  /**
   * Types must be identical Class objects, with no subtype or boxing match. The first match in
   * getDeclaredMethods order wins.
   */
  private static Method matchMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
    Method[] ms = cls.getDeclaredMethods();
    for (Method m : ms) {
      if (m.getName().equals(name) && m.getReturnType() == returnType) {
        Class[] methodParams = m.getParameterTypes();
        if (methodParams.length == paramCount) {
          boolean match = true;
          for (int i = 0; i < paramCount; i++) {
            if (methodParams[i] != paramTypes[i]) {
              match = false;
              break;
            }
          }
          if (match)
            return m;
        }
      }
    }
    return null;
  }

  /**
   * Static entry point that forwards three floats to the instance's three-float invoker.
   */
  static Object invokeOn(DynamicCallLinker instance, float x, float y, float z) {
    return instance.invokeTarget(x, y, z);
  }

  private Object invokeTarget(float x, float y, float z) {
    // The floats are boxed into an argument array in x, y, z order.
    return tripleFloatLink.invokeConstructorOrSelf(new Object[] { Float.valueOf(x), Float.valueOf(y), Float.valueOf(z) });
  }

  /**
   * Matches only fields declared directly on cls with the exact name and the identical type.
   */
  private static Field findDeclaredField(Class cls, String name, Class type) {
    Field[] fs = cls.getDeclaredFields();
    for (Field f : fs) {
      if (f.getName().equals(name) && f.getType() == type)
        return f;
    }
    return null;
  }

  /**
   * Decoded text has the form classKey, char 8, name, char 8, typeKey, where both keys are base-36
   * longs resolved through resolveClass. The Field found is cached in the slot.
   */
  private static Field resolveField(long key) {
    Field resolved = null;
    int entryIndex = decodeEntry(key);
    Object entry = entries[entryIndex];
    int lastIndex = 0;
    if (entry instanceof String) {
      String typeInfo = decodedNames[entryIndex];
      // indexOf takes char code 8, so that character separates the parts.
      int lastIndex2 = typeInfo.indexOf(8);
      lastIndex2++;
      Class cls = resolveClass(Long.parseLong(typeInfo.substring(lastIndex, lastIndex2 - 1), 36));
      int lastIndex0 = lastIndex2;
      lastIndex2 = typeInfo.indexOf(8, lastIndex0);
      String name = typeInfo.substring(lastIndex0, lastIndex2);
      lastIndex2++;
      // The type key runs to the end of the string, so this part needs no trailing separator.
      Class type = resolveClass(Long.parseLong(typeInfo.substring(lastIndex2), 36));
      Class cls0 = cls;
      // Climbs from the declaring class: declared fields first, then that class's interfaces, then
      // the superclass.
      while (true) {
        resolved = findDeclaredField(cls0, name, type);
        if (resolved != null) {
          entries[entryIndex] = resolved;
          return resolved;
        }
        Class[] ifaces = cls0.getInterfaces();
        if (ifaces != null) {
          for (int i = 0; i < ifaces.length; i++) {
            resolved = findField(ifaces[i], name, type);
            if (resolved != null) {
              entries[entryIndex] = resolved;
              return resolved;
            }
          }
        }
        // Stops at java.lang.Object and reports the starting class, the type and the name.
        if (cls0.getName().equals("java.lang.Object")) {
          StringBuffer msg = new StringBuffer();
          msg.append("NoSuchFieldException in ");
          msg.append(cls.getName());
          msg.append(' ');
          msg.append(type.getName());
          msg.append(' ');
          msg.append(name);
          throw new RuntimeException(msg.toString());
        }
        cls0 = cls0.getSuperclass();
        if (cls0 == null) {
          // A class with no superclass, such as an interface, continues the search from the class
          // resolved from this fixed key.
          cls0 = resolveClass(250729896126148L);
        }
      }
    }
    // The slot already held a resolved Field.
    return (Field) entry;
  }

  /**
   * Called once from the static initializer; slots 0 and 2 to 4 get encoded text for decodeEntry.
   */
  private static void initTables() {
    entries[0] = "";
    entries[1] = int.class;
    // Giving slot 1 decoded text makes decodeEntry return at once, and the Class already stored
    // there lets resolveClass return int.class without loading anything.
    decodedNames[1] = "java/lang/Integer";
    entries[2] = "";
    entries[3] = "";
    entries[4] = "";
  }

  /**
   * Same depth-first interface search as findMethod, but for fields.
   */
  private static Field findField(Class cls, String name, Class type) {
    Field field = null;
    field = findDeclaredField(cls, name, type);
    if (field != null)
      return field;
    Class[] ifaces = cls.getInterfaces();
    if (ifaces != null)
      for (int i = 0; i < ifaces.length; i++) {
        field = findField(ifaces[i], name, type);
        if (field != null)
          return field;
      }
    return null;
  }

  /**
   * Decoded text is classKey, char 8, name, char 8, then one or more base-36 type keys, each
   * followed by char 8. At least the return type must be present, or the parameter array size
   * becomes negative.
   */
  private static Method resolveMethod(long key) {
    Method resolved = null;
    int entryIndex = decodeEntry(key);
    Object entry = entries[entryIndex];
    int lastIndex = 0;
    if (entry instanceof String) {
      String typeInfo = decodedNames[entryIndex];
      int lastIndex2 = typeInfo.indexOf(8);
      lastIndex2++;
      Class cls = resolveClass(Long.parseLong(typeInfo.substring(lastIndex, lastIndex2 - 1), 36));
      int lastIndex0 = lastIndex2;
      lastIndex2 = typeInfo.indexOf(8, lastIndex0);
      String name = typeInfo.substring(lastIndex0, lastIndex2);
      int typesStart = lastIndex2 + 1;
      int paramCount = -1;
      lastIndex2++;
      // Counts the types after the name. For "A", char 8, "B", char 8, "R", char 8, three
      // separators are found before indexOf returns -1, so paramCount ends at 3 and two parameter
      // slots are made.
      while (true) {
        paramCount++;
        lastIndex2 = typeInfo.indexOf(8, lastIndex2);
        if (lastIndex2 <= -1)
          break;
        lastIndex2++;
      }
      // the last listed type is the return type, the rest are parameters
      Class[] paramTypes = new Class[paramCount - 1];
      lastIndex = typesStart;
      Class returnType = null;
      // Each type is read up to its own separator; the final value left in returnType is the last
      // type listed.
      for (int lastIndex1, i = 0; i < paramCount; i++) {
        lastIndex1 = typeInfo.indexOf(8, lastIndex);
        returnType = resolveClass(Long.parseLong(typeInfo.substring(lastIndex, lastIndex1), 36));
        if (i < paramCount - 1)
          paramTypes[i] = returnType;
        lastIndex = lastIndex1;
        lastIndex++;
      }
      Class cls0 = cls;
      // First pass: matches declared methods only, walking up the superclass chain to
      // java.lang.Object.
      while (true) {
        resolved = matchMethod(cls0, name, returnType, paramCount - 1, paramTypes);
        if (resolved != null) {
          entries[entryIndex] = resolved;
          return resolved;
        }
        if (cls0.getName().equals("java.lang.Object"))
          break;
        cls0 = cls0.getSuperclass();
        if (cls0 == null) {
          cls0 = resolveClass(250729896126148L);
          // With no superclass, the fallback class is resolved but the first pass ends without
          // searching it.
          break;
        }
      }
      Class cls1 = cls;
      // Second pass: searches the interfaces of the class and of each superclass, using the
      // depth-first findMethod.
      while (true) {
        Class[] ifaces = cls1.getInterfaces();
        if (ifaces != null) {
          for (int i = 0; i < ifaces.length; i++) {
            resolved = findMethod(ifaces[i], name, returnType, paramCount - 1, paramTypes);
            if (resolved != null) {
              entries[entryIndex] = resolved;
              return resolved;
            }
          }
        }
        if (cls1.getName().equals("java.lang.Object"))
          break;
        cls1 = cls1.getSuperclass();
        if (cls1 == null)
          cls1 = resolveClass(250729896126148L);
      }
      // Neither pass matched, so the error message lists the class, the return type, the name and
      // the parameter types.
      StringBuffer msg = new StringBuffer();
      msg.append("NoSuchMethodException in ");
      msg.append(cls.getName());
      msg.append(' ');
      msg.append(returnType.getName());
      msg.append(' ');
      msg.append(name);
      msg.append('(');
      for (int i = 0; i < paramCount - 1; i++) {
        msg.append(paramTypes[i].getName());
        if (i + 1 < paramCount - 1)
          msg.append(", ");
      }
      msg.append(')');
      throw new RuntimeException(msg.toString());
    }
    return (Method) entry;
  }
  
  /**
   * Generic erasure makes the cast unchecked, so checked exceptions leave undeclared. The
   * RuntimeException return type lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
      throw (T) error;
  }  
  
  /**
   * Lazily links the call site cached in slot 0 and calls it with the location and key; a stored
   * linkage error is thrown again on every call.
   */
  private static String stringSite0(int loc, long typeId) {
    CallSiteLinkage callSite = CallSiteLinkage.callSiteLinkages.get(0);
    if (callSite == null) {
      try {
        Object cs = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        callSite = CallSiteLinkage.keep(0, cs, null);
      } catch (LinkageError e) {
        callSite = CallSiteLinkage.keep(0, null, e);
      }
    }
    try {
      // invokeExact requires the exact (int,long)String type, which the String cast and the int
      // and long arguments supply to match stringSiteType().
      return (String) ((CallSite) callSite.get()).getTarget().invokeExact(loc, typeId);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }  
  
  /**
   * Holds either a linked value or the LinkageError met while linking it; get() returns the first
   * or throws the second.
   */
  private static final class CallSiteLinkage {
    /**
     * Slot 0 holds the stringSite0 call site, 1 the bootstrap handle, 2 the linkAndInvoke handle
     * and 3 the stringSite1 call site.
     */
    static final AtomicReferenceArray<DynamicCallLinker.CallSiteLinkage> callSiteLinkages = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static DynamicCallLinker.CallSiteLinkage keep(int callSiteLocation, Object result, LinkageError error) {
      DynamicCallLinker.CallSiteLinkage callSiteLinkage = new DynamicCallLinker.CallSiteLinkage(result, error);
      // compareAndSet lets only the first writer store a result. Racing threads then read back the
      // same stored object, so all of them share one outcome.
      callSiteLinkages.compareAndSet(callSiteLocation, null, callSiteLinkage);
      return callSiteLinkages.get(callSiteLocation);
    }

    Object get() {
      if (error != null) throw error;
      else return value;
    }

    /**
     * Invokes the bootstrap handle and accepts only a CallSite whose target type equals the
     * requested type in arguments[2]. Errors pass through unchanged; other throwables become
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }    
    }

    /**
     * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
     * parameters. It converts the result to the class in arguments[2] through an identity handle,
     * which casts or unboxes it.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object result = bootstrap.invokeWithArguments(arguments);
        Class<?> type = (Class<?>) arguments[2];
        MethodHandle identity = MethodHandles.identity(type);
        Object casted = identity.invoke(result);
        return casted;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }    
    }

    /**
     * Maps a reflective exception to the matching LinkageError subtype, falling back to
     * IncompatibleClassChangeError. A LinkageError cause is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // The cause is the original cause if one exists, otherwise the reflective exception itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * Same unchecked-cast throw as rethrow, for use inside this nested class.
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }

  /**
   * Looks up, once, a static method of this class whose type is bootstrapType(), the same
   * signature as bootstrap, and caches it or its lookup failure in slot 1.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage callSite = CallSiteLinkage.callSiteLinkages.get(1);
    if (callSite == null) {
      try {
        MethodHandle mh = MethodHandles.lookup().findStatic(DynamicCallLinker.class, "", bootstrapType());
        callSite = CallSiteLinkage.keep(1, mh, null);
      } catch (ReflectiveOperationException e) {
        callSite = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        callSite = CallSiteLinkage.keep(1, null, e);
      }
    }
    return (MethodHandle) callSite.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] classes = new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
    };
    return MethodType.methodType(CallSite.class, classes);
  }  

  private static MethodType stringSiteType() {
    Class<?>[] classes = new Class<?>[] {
        int.class,
        long.class,
    };
    return MethodType.methodType(String.class, classes);
  }

  /**
   * Looks up, once, a static method whose type matches linkAndInvoke's parameters and caches it in
   * slot 2; bootstrap binds its first four arguments.
   */
  private static MethodHandle linkAndInvokeHandle() {
    CallSiteLinkage callSite = CallSiteLinkage.callSiteLinkages.get(2);
    if (callSite == null) {
      try {
        MethodHandle mh = MethodHandles.lookup().findStatic(DynamicCallLinker.class, "", linkAndInvokeType());
        callSite = CallSiteLinkage.keep(2, mh, null);
      } catch (ReflectiveOperationException e) {
        callSite = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        callSite = CallSiteLinkage.keep(2, null, e);
      }
    }
    return (MethodHandle) callSite.get();
  }

  /**
   * Lookup, call site, raw key, site type and collected arguments, returning Object; this must
   * stay in step with linkAndInvoke's parameter list.
   */
  private static MethodType linkAndInvokeType() {
    Class<?>[] classes = new Class<?>[] {
        MethodHandles.Lookup.class,
        MutableCallSite.class,
        String.class,
        MethodType.class,
        Object[].class,
    };
    return MethodType.methodType(Object.class, classes);
  }

  /**
   * Same as stringSite0, but with its own call site kept in slot 3, so the two sites are linked
   * and cached separately.
   */
  private static String stringSite1(int loc, long typeId) {
    CallSiteLinkage callSite = CallSiteLinkage.callSiteLinkages.get(3);
    if (callSite == null) {
      try {
        Object cs = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        callSite = CallSiteLinkage.keep(3, cs, null);
      } catch (LinkageError e) {
        callSite = CallSiteLinkage.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) callSite.get()).getTarget().invokeExact(loc, typeId);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

}
