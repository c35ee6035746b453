/*
 * Resolves classes, fields and methods at run time from a small table of enciphered symbol
 * strings, and links call sites to them through method handles. A long key carries a table slot in
 * its top bits and the cipher key for that slot in its lower bits; decodeSlot deciphers a slot's
 * text into symbols once, and resolveClass, resolveField and resolveMethod parse that text and
 * cache the reflective result in resolvedCache. bootstrap builds a MutableCallSite whose first
 * call runs invokeLinked, which picks a lookup kind from the first character of the site name,
 * installs the resulting handle as the site's new target and then performs the call. The bootstrap
 * and link handles and the siteCall site are created lazily and kept in CallSiteLinker cells, so
 * each is looked up once and a failure is stored and rethrown on later use.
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

public class IndyAccessor extends BaseLinker {
  /**
   * Per slot, either the still-enciphered String, meaning unresolved, or the resolved Class, Field
   * or Method that later lookups return directly.
   */
  private static final Object[] resolvedCache = new Object[5];

  /**
   * Deciphered text per slot, written by decodeSlot; a null entry means the slot has not been
   * deciphered yet.
   */
  private static final String[] symbols = new String[5];

  static {
    initTables();
  }

  /**
   * Runs on every construction, after the BaseLinker constructor, so each instance gets its own
   * accessor; siteCall supplies the String passed on to fieldLinkTyped.
   */
  public FieldAccessor accessor =
      fieldLinkTyped(
          siteCall(2634, 288847919409736L),
          true,
          int.class);

  public IndyAccessor() {
    super(Constants.INDY_ACCESSOR);
  }

  /**
   * Checks only fields declared on c itself, matching the name exactly and the type by identity,
   * so a field whose type is a subtype or a boxed form does not match; returns the first hit or
   * null.
   */
  private static Field findDeclaredField(Class c, String name, Class expectedType) {
    for (Field field : c.getDeclaredFields())
      if (field.getName().equals(name) && field.getType() == expectedType) return field;
    return null;
  }

  /**
   * Slot text has the form declarerKey, '\b', field name, '\b', typeKey, where both keys are
   * base-36 longs that resolveClass resolves. The search checks the declarer's own fields, then
   * its interfaces depth-first, then moves up the superclass chain through java.lang.Object, and
   * caches the first match in the slot.
   */
  private static Field resolveField(long encodedIndex) {
    int index = decodeSlot(encodedIndex);
    Object link = resolvedCache[index];
    // After the first success the slot holds a Field, so this parsing runs only until a field is
    // found; a failed lookup leaves the String in place and the next call parses again.
    if (link instanceof String) {
      String target = symbols[index];
      int separatorIndex = target.indexOf('\b');
      Class declarer = resolveClass(Long.parseLong(target.substring(0, separatorIndex), 36));
      int offset = separatorIndex + 1;
      int nsep = target.indexOf('\b', offset);

      String fieldName = target.substring(offset, nsep);
      int res = nsep + 1;
      Class type = resolveClass(Long.parseLong(target.substring(res), 36));

      Class current = declarer;
      while (true) {
        Field field = findDeclaredField(current, fieldName, type);
        if (field != null) {
          resolvedCache[index] = field;
          return field;
        }

        Class[] interfaces = current.getInterfaces();
        if (interfaces != null)
          for (int i = 0; i < interfaces.length; ++i) {
            Field ff = findFieldInHierarchy(interfaces[i], fieldName, type);
            if (ff != null) {
              resolvedCache[index] = ff;
              return ff;
            }
          }

        // Object is the last class checked; for an interface, getSuperclass returns null and the
        // walk continues from the class that this fixed key resolves to.
        if (current.getName().equals("java.lang.Object")) break;
        current = current.getSuperclass();
        if (current == null)
        current = resolveClass(239397943181006L);
      }
      StringBuffer message = new StringBuffer();
      message
          .append("NoSuchFieldException in ")
          .append(declarer.getName())
          .append(' ')
          .append(type.getName())
          .append(' ')
          .append(fieldName);
      // Thrown as an unchecked exception; resolveHandle catches it and wraps it with its own
      // message.
      throw new RuntimeException(message.toString());
    }
    return (Field) link;
  }

  /**
   * On first use loads the deciphered name with Class.forName and caches the Class in the slot.
   * Any failure becomes a RuntimeException carrying only the original exception's text, with no
   * cause attached. Slot 1 already holds int.class, so it is returned without loading.
   */
  private static Class resolveClass(long x) {
    int index = decodeSlot(x);
    Object value = resolvedCache[index];
    Class jdkType;

    try {
      if (value instanceof String) {
        jdkType = Class.forName(IndyAccessor.symbols[index]);
        resolvedCache[index] = jdkType;
        return jdkType;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    return (Class) value;
  }

  /**
   * Reads an int from myThis through the per-instance accessor; write is its counterpart.
   */
  public int count(Object myThis) {
    return accessor.getInt(myThis);
  }

  /**
   * Target of every site made by bootstrap until its first call. The site's trailing argument is
   * the boxed long key, which is unboxed here. The site is retargeted before this call runs, so
   * later calls go straight to the member; explicitCastArguments adapts the handle's boxing and
   * return type to the site type.
   */
  private static Object invokeLinked(
      MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
    try {
      MethodHandle target =
          resolveHandle(lookup, callSite, name, type, (long) args[args.length - 1]);
      callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
      // asSpreader feeds the collected array back as separate arguments, including the key, which
      // the dropped parameter in the handle absorbs.
      return target.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable t) {
      // rethrow passes any Throwable through unchanged and unwrapped, including checked ones.
      throw rethrow(t);
    }
  }

  /**
   * Four characters select field access (getter, setter, static getter, static setter); any other
   * first character is a method call, where 'Õ' selects findVirtual, 'ó' findStatic and every
   * other character findSpecial with the owner as the special caller.
   */
  private static MethodHandle resolveHandle(
      MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long x) {
    Field field = null;
    Method method = null;
    try {
      MethodHandle target;
      // The first character of the name selects the kind of member access.
      switch (name.charAt(0)) {
        // Although written first, default matches only when no case label below does.
        default: // method invocation
          {
            method = resolveMethod(x);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType =
                MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            switch (name.charAt(0)) {
              case 'Õ':
                target = lookup.findVirtual(owner, methodName, methodType);
                break;
              case 'ó':
                target = lookup.findStatic(owner, methodName, methodType);
                break;
              default:
                target = lookup.findSpecial(owner, methodName, methodType, owner);
            }
            break;
          }
        case '¢': // getfield
        case 'à': // putfield
        case '£': // getstatic
        case 'y': // putstatic
          {
            field = resolveField(x);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            switch (name.charAt(0)) {
              case '¢':
                target = lookup.findGetter(owner, fieldName, fieldType);
                break;
              case 'à':
                target = lookup.findSetter(owner, fieldName, fieldType);
                break;
              case '£':
                target = lookup.findStaticGetter(owner, fieldName, fieldType);
                break;
              default:
                target = lookup.findStaticSetter(owner, fieldName, fieldType);
                break;
            }
            break;
          }
      }
      // Adds an ignored long at the last parameter position so the handle matches the site type.
      // Example: a getter of type (Owner)int gains a long at index 1 and becomes (Owner,long)int.
      return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
    } catch (Exception e) {
      final StringBuilder sb = new StringBuilder();
      sb.append(e.getClass().getName())
          .append(" : ")
          .append((field != null) ? field.toString() : (method != null) ? method.toString() : " null ")
          .append(" : ")
          .append(e.toString());
      throw new RuntimeException(sb.toString());
    }
  }

  /**
   * Walks declared fields of c and then its superinterfaces depth-first, but never superclasses;
   * resolveField handles the class chain.
   */
  private static Field findFieldInHierarchy(Class c, String name, Class expectedType) {
    Field f = findDeclaredField(c, name, expectedType);
    if (f != null) return f;
    Class[] interfaces = c.getInterfaces();
    if (interfaces != null)
      for (int i = 0; i < interfaces.length; ++i) {
        Field ff = findFieldInHierarchy(interfaces[i], name, expectedType);
        if (ff != null) return ff;
      }
    return null;
  }

  /**
   * Same depth-first interface walk as findFieldInHierarchy, matching methods by exact return
   * type, arity and parameter types.
   */
  private static Method findMethodInHierarchy(
      Class c, String name, Class returnType, int arity, Class[] paramTypes) {
    Method m = findDeclaredMethod(c, name, returnType, arity, paramTypes);
    if (m != null) return m;

    Class[] interfaces = c.getInterfaces();
    if (interfaces != null)
      for (int i = 0; i < interfaces.length; ++i) {
        Method mm = findMethodInHierarchy(interfaces[i], name, returnType, arity, paramTypes);
        if (mm != null) return mm;
      }

    return null;
  }

  /**
   * Stores value into myThis through the same accessor that count reads from.
   */
  public void write(Object myThis, int value) {
    accessor.setInt(myThis, value);
  }

  /**
   * The site starts pointing at invokeLinked with lookup, site, name and type bound in front and
   * all site arguments gathered into one Object[]. Example: site type (Object,long)int gives a
   * collector over two Object slots, and explicitCastArguments then boxes the long and unboxes the
   * Object result to int.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite callSite = new MutableCallSite(type);
    try {
      MethodHandle target = linkHandle();
      target = target.asCollector(Object[].class, type.parameterCount());
      target = MethodHandles.insertArguments(target, 0, lookup, callSite, name, type);
      callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
    }
    catch (Exception e) {
      throw new RuntimeException(
          "" + " : " + name + " : " + type.toString(), e);
    }
    return callSite;
  }

  /**
   * Fills the linkage tables with their initial entries.
   */
  private static void initTables() {
    // Every slot except 1 starts as a String, marking it unresolved; slot 1 is pre-resolved to
    // int.class and has its symbols entry set, so decodeSlot returns early for it.
    resolvedCache[0] = "";
    resolvedCache[1] = int.class;
    symbols[1] = "java/lang/Integer";
    resolvedCache[2] = "";
    resolvedCache[3] = "";
    resolvedCache[4] = "";
  }

  /**
   * All of name, return type and each parameter type are compared by identity; paramTypes must
   * hold at least arity entries. The loop stops at the first mismatch, so i reaches arity only
   * when every parameter matched; arity 0 matches at once.
   */
  private static Method findDeclaredMethod(
      Class c, String name, Class returnType, int arity, Class[] paramTypes) {
    for (Method method : c.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class[] methodParamTypes = method.getParameterTypes();
        if (methodParamTypes.length == arity) {
          int i = 0;
          while (i < arity && methodParamTypes[i] == paramTypes[i]) ++i;
          if (i >= arity) return method;
        }
      }
    }
    return null;
  }

  // Takes the slot index from the top bits and, on first use, deciphers the slot's symbol
  // with a key derived from the remaining bits.
  private static int decodeSlot(long encodedIndex) {
    // An unsigned shift by 46 leaves the top 18 bits as the slot, e.g. a key of 3L << 46 selects
    // slot 3.
    int index = (int) (encodedIndex >>> 46);
    // Deciphering is done at most once per slot; later calls return here.
    if (symbols[index] != null) return index;

    Object link = resolvedCache[index];
    // A slot already holding a resolved member needs no text.
    if (!(link instanceof String)) return index;

    // Bits 42 to 47 give a 6-bit choice in 0 to 63 that selects the seed; choice 63 falls to the
    // default branch.
    int keyChoice = (int) ((encodedIndex >>> 42) & ((1 << 6) - 1));
    int keySeed = 0;
    switch (keyChoice) {
      case 0:
        keySeed = 0x30;
        break;
      case 1:
        keySeed = 0x21;
        break;
      case 2:
        keySeed = 20;
        break;
      case 3:
        keySeed = 2;
        break;
      case 4:
        keySeed = 0x2f;
        break;
      case 5:
        keySeed = 31;
        break;
      case 6:
        keySeed = 4;
        break;
      case 7:
        keySeed = 63;
        break;
      case 8:
        keySeed = 0x22;
        break;
      case 9:
        keySeed = 0x18;
        break;
      case 10:
        keySeed = 0x39;
        break;
      case 11:
        keySeed = 0x1e;
        break;
      case 12:
        keySeed = 19;
        break;
      case 13:
        keySeed = 9;
        break;
      case 14:
        keySeed = 0x2c;
        break;
      case 15:
        keySeed = 0x38;
        break;
      case 16:
        keySeed = 0x23;
        break;
      case 17:
        keySeed = 0x28;
        break;
      case 18:
        keySeed = 3;
        break;
      case 19:
        keySeed = 0x19;
        break;
      case 20:
        keySeed = 0x37;
        break;
      case 21:
        keySeed = 0x1c;
        break;
      case 22:
        keySeed = 0x31;
        break;
      case 23:
        keySeed = 12;
        break;
      case 24:
        keySeed = 16;
        break;
      case 25:
        keySeed = 0x33;
        break;
      case 26:
        keySeed = 17;
        break;
      case 27:
        keySeed = 0x2e;
        break;
      case 28:
        keySeed = 0x34;
        break;
      case 29:
        keySeed = 0x2d;
        break;
      case 30:
        keySeed = 0x3d;
        break;
      case 31:
        keySeed = 0x35;
        break;
      case 32:
        keySeed = 11;
        break;
      case 33:
        keySeed = 0x32;
        break;
      case 34:
        keySeed = 7;
        break;
      case 35:
        keySeed = 0x1a;
        break;
      case 36:
        keySeed = 18;
        break;
      case 37:
        keySeed = 23;
        break;
      case 38:
        keySeed = 0x3e;
        break;
      case 39:
        keySeed = 0x3c;
        break;
      case 40:
        keySeed = 1;
        break;
      case 41:
        keySeed = 15;
        break;
      case 42:
        keySeed = 0x26;
        break;
      case 43:
        keySeed = 8;
        break;
      case 44:
        keySeed = 0x20;
        break;
      case 45:
        keySeed = 14;
        break;
      case 46:
        keySeed = 0x29;
        break;
      case 47:
        keySeed = 0;
        break;
      case 48:
        keySeed = 6;
        break;
      case 49:
        keySeed = 0x3b;
        break;
      case 50:
        keySeed = 5;
        break;
      case 51:
        keySeed = 13;
        break;
      case 52:
        keySeed = 0x36;
        break;
      case 53:
        keySeed = 21;
        break;
      case 54:
        keySeed = 0x3a;
        break;
      case 55:
        keySeed = 27;
        break;
      case 56:
        keySeed = 0x2b;
        break;
      case 57:
        keySeed = 10;
        break;
      case 58:
        keySeed = 0x1d;
        break;
      case 59:
        keySeed = 37;
        break;
      case 60:
        keySeed = 0x2a;
        break;
      case 61:
        keySeed = 0x24;
        break;
      case 62:
        keySeed = 0x27;
        break;
      default:
        keySeed = 22;
        break;
    }

    // Bits 0 to 41 split into six 7-bit groups, highest first, each reduced by the seed modulo
    // 128. Example: group value 5 with seed 10 gives -5, which wraps to 123.
    int key[] = new int[6];
    for (int i = 0; i < 6; ++i) {
      int v = (int) ((encodedIndex >>> (7 * (5 - i))) & ((1 << 7) - 1)) - keySeed;
      if (v < 0) v += 128;
      key[i] = v;
    }

    char[] ca = ((String) link).toCharArray();
    // XORs each char with the key entries in turn, so char 7 uses key[1]; a zero key entry stops
    // the loop and leaves the remaining chars as they are.
    for (int i = 0; i < ca.length; ++i) {
      final int xorValue = key[(i % key.length)];
      if (xorValue == 0) break;
      ca[i] ^= xorValue;
    }
    symbols[index] = new String(ca);

    return index;
  }

  /**
   * Slot text is declarerKey, '\b', name, '\b', then one base-36 type key followed by '\b' for
   * each parameter and finally the return type. arity counts the separators after the name, which
   * is one more than the parameter count. Example: two parameters give three separators, arity 3,
   * formalTypes of length 2, and the third key as return type.
   */
  private static Method resolveMethod(long encodedIndex) {
    int index = decodeSlot(encodedIndex);

    Object link = resolvedCache[index];
    if (link instanceof String) {
      String target = symbols[index];

      int separatorIndex = target.indexOf(8);
      Class declarer = resolveClass(Long.parseLong(target.substring(0, separatorIndex), 36));
      int offset = separatorIndex + 1;
      int nsep = target.indexOf(8, offset);

      String methodName = target.substring(offset, nsep);
      int res = nsep;
      int arity = -1;
      do {
        ++arity;
        ++res;
      } while ((res = target.indexOf(8, res)) > -1);

      // Needs at least one separator after the name; each type key must also end with '\b',
      // because the loop reads up to the next separator.
      Class[] formalTypes = new Class[arity - 1];
      Class returnType = null;
      offset = res = nsep + 1;
      // Each key resolves into returnType, and all but the last are copied into formalTypes, so
      // after the loop returnType holds the final key's class.
      for (int i = 0; i < arity; ++i) {
        offset = target.indexOf(8, res);
        returnType = resolveClass(Long.parseLong(target.substring(res, offset), 36));
        if (i < (arity - 1)) formalTypes[i] = returnType;
        res = offset + 1;
      }

      // First pass checks only declared methods along the superclass chain, so a class method wins
      // over an interface method with the same signature.
      Class current = declarer;
      while (true) {
        Method method = findDeclaredMethod(current, methodName, returnType, arity - 1, formalTypes);
        if (method != null) {
          resolvedCache[index] = method;
          return method;
        }
        if (current.getName().equals("java.lang.Object")) break;
        current = current.getSuperclass();
        // For an interface declarer the fallback class is resolved here but not searched; this
        // pass just ends.
        if (current == null) {
          resolveClass(239397943181006L);
          break;
        }
      }
      // Second pass walks each class in the chain and searches its interfaces depth-first,
      // continuing from the fallback class when the superclass is null.
      current = declarer;
      while (true) {
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null)
          for (int i = 0; i < interfaces.length; ++i) {
            Method m = findMethodInHierarchy(interfaces[i], methodName, returnType, arity - 1, formalTypes);
            if (m != null) {
              resolvedCache[index] = m;
              return m;
            }
          }
        if (current.getName().equals("java.lang.Object")) break;
        current = current.getSuperclass();
        if (current == null) current = resolveClass(239397943181006L);
      }

      StringBuffer message = new StringBuffer();
      message
          .append("NoSuchMethodException in ")
          .append(declarer.getName())
          .append(' ')
          .append(returnType.getName())
          .append(' ')
          .append(methodName)
          .append('(');
      for (int i = 0; i < arity - 1; ++i) {
        message.append(formalTypes[i].getName());
        if ((i + 1) < (arity - 1)) message.append(", ");
      }
      message.append(')');
      throw new RuntimeException(message.toString());
    }
    return (Method) link;
  }

  /**
   * T is inferred as RuntimeException at each call, so checked exceptions escape without being
   * declared; callers write throw rethrow(t), and the method never returns normally.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Cell 0 holds a call site created once by bootstrapHandle with type (int,long)String;
   * invokeExact needs exactly that type, hence the int and long arguments and the String cast. A
   * LinkageError during creation is stored, and every later call rethrows it.
   */
  private static String siteCall(int index, long key) {
    CallSiteLinker linked = CallSiteLinker.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteCallType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  /**
   * Cell 1 caches the static bootstrap handle; a reflective failure is turned into the matching
   * LinkageError before storing.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinker linked = CallSiteLinker.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(IndyAccessor.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, params);
  }

  private static MethodType siteCallType() {
    Class<?>[] params = {int.class, long.class};
    return MethodType.methodType(String.class, params);
  }

  /**
   * Cell 2 caches the handle whose type, from linkType, matches invokeLinked's parameters and
   * Object result.
   */
  private static MethodHandle linkHandle() {
    CallSiteLinker linked = CallSiteLinker.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(2, MethodHandles.lookup().findStatic(IndyAccessor.class, "", linkType()), null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinker.keep(2, null, CallSiteLinker.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType linkType() {
    Class<?>[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(Object.class, params);
  }

  /**
   * Holds either a value or a LinkageError for one of three cells: 0 for the siteCall site, 1 for
   * the bootstrap handle and 2 for the link handle.
   */
  private static final class CallSiteLinker {
    final Object value;
    final LinkageError error;
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first stored result when threads race, and the method returns
     * whatever the slot then holds, which may be another thread's result.
     */
    static CallSiteLinker keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
      return cells.get(slot);
    }

    /**
     * Throws the same stored error instance on each call instead of retrying.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * args are lookup, name and type; the result must be a CallSite whose target type equals
     * args[2]. Errors pass through unchanged and any other Throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        CallSite callSite = (CallSite) site;
        Object expected = args[2];
        if (!callSite.getTarget().type().equals(expected)) throw new WrongMethodTypeException();
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a bootstrap taking at least two parameters with a Lookup first; its result goes
     * through an identity handle of the class in args[2], so a value that does not fit that type
     * fails and is wrapped.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Returns a LinkageError cause as is; otherwise maps the three reflective cases to their error
     * counterparts and falls back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();

      LinkageError le = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException)
        le = new IllegalAccessError(error.getMessage());
      if (error instanceof NoSuchMethodException)
        le = new NoSuchMethodError(error.getMessage());
      if (error instanceof NoSuchFieldException)
        le = new NoSuchFieldError(error.getMessage());

      // The new error has no cause yet, so initCause succeeds; the original cause is preferred
      // over the wrapper.
      le.initCause((error.getCause() != null) ? error.getCause() : error);
      return le;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
