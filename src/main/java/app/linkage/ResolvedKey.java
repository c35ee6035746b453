/*
 * Holds a key of two numbers, major and minor, whose enabled flag and equality depend on outside
 * checks, and links its own indirect calls at run time. toString gets its text from two call sites
 * that CallSiteLinker makes once and keeps. Member calls go through MutableCallSites whose first
 * call resolves a Field or Method from a numeric key and then rebinds the site to a direct handle.
 * A key's high bits pick a slot shared by linkCache and resolvedNames. resolveIndex decodes that
 * slot's text once, and the resolve methods replace the slot's String entry with the loaded
 * member.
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
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ResolvedKey
{
  /**
   * Fixed in the constructor: true when major is 0 or when ClassFilter2.byId(major).isAllowed()
   * returned true.
   */
  private boolean enabled;
  int major;
  int minor;
  /**
   * Per slot, a String while unresolved, then the Class, Field or Method it resolved to; the
   * instanceof String check in each resolve method tells the two apart.
   */
  private static final Object[] linkCache = new Object[5];
  /**
   * Per slot, the text decoded by resolveIndex, or null until then; slots run 0 to 4, so a key
   * whose top bits give 5 or more throws ArrayIndexOutOfBoundsException.
   */
  private static final String[] resolvedNames = new String[5];

  static
  {
    initTables();
  }

  /**
   * Returns text for a site id and key by calling the call site kept in cell 0. On first use that
   * site is made by running textBootstrap's handle with this class's lookup and the (int, long) to
   * String type.
   */
  private static String textSiteA(int siteId, long key) {
    CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(0);
    if (linked == null)
      try {
        linked = CallSiteLinker.keep(0, CallSiteLinker.site(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
      }
      catch (LinkageError linkageError)
      {
        // A linkage failure is stored in place of the site, so every later call rethrows the same
        // error instead of retrying.
        linked = CallSiteLinker.keep(0, null, linkageError);
      }
    try {
      // invokeExact needs the exact (int, long) to String shape, which site checked against the
      // target's type when the site was made; any throwable passes through unchanged via pass.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, key);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static MethodType textSiteType() {
    return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
  }

  private static MethodType invokeBootstrapType() {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }

  private static MethodType textBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  /**
   * Lazily looks up, in cell 1, a static method of this class with bootstrapCallSite's type; a
   * reflective failure is turned into the matching LinkageError by failure and kept, so it is
   * thrown on every call.
   */
  private static MethodHandle textBootstrap() {
    CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ResolvedKey.class, "", textBootstrapType()), null);
      }
      catch (ReflectiveOperationException reflectiveException)
      {
        linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectiveException));
      }
      catch (LinkageError linkageError)
      {
        linked = CallSiteLinker.keep(1, null, linkageError);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Same as textBootstrap, but uses cell 3 and a static method with bootstrapInvoke's type.
   */
  private static MethodHandle invokeBootstrap()
  {
    CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(3, MethodHandles.lookup().findStatic(ResolvedKey.class, "", invokeBootstrapType()), null);
      }
      catch (ReflectiveOperationException reflectiveException)
      {
        linked = CallSiteLinker.keep(3, null, CallSiteLinker.failure(reflectiveException));
      }
      catch (LinkageError linkageError)
      {
        linked = CallSiteLinker.keep(3, null, linkageError);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static HookException unwrap(HookException hookException) {
    return hookException;
  }

  // Links the call site on first use; the last argument is the key of the member to bind.
  private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments)
  {
    try
    {
      // The key is taken from the last argument, so every site linked here must end with a long
      // parameter.
      MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[(arguments.length - 1)]).longValue());
      // The site is rebound to the resolved handle, cast to the site's type, so later calls go
      // straight to the member. This first call is then finished by spreading the collected
      // arguments, key included, into the same handle, whose ignored long parameter takes the key.
      MethodHandle target = MethodHandles.explicitCastArguments(handle, type);
      site.setTarget(target);
      return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    }
    catch (Throwable thrown) {
      // Any failure is rethrown as is, checked or not, through rethrow.
      throw rethrow(thrown);
    }
  }

  /**
   * Makes a site of the given type whose first target is the invokeBootstrap handle. Lookup, the
   * site itself, name and type are bound in front, and all call arguments are gathered into one
   * Object[]. The site must exist before its target is built, because the target holds it.
   */
  private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type)
  {
    MutableCallSite site = new MutableCallSite(type);
    try {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrap()
          .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
      return site;
    } catch (Exception exception) {
      // Failures are wrapped with the name and type, so the site that broke can be identified.
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
          .append(type.toString()).toString(), exception);
    }
  }

  /**
   * Turns a key into a Class: resolveIndex decodes the slot's name, Class.forName loads it, and
   * the slot keeps the Class, so loading happens once per slot.
   */
  private static Class resolveClass(long key)
  {
    Object unusedEntry = null;
    int slot = resolveIndex(key);
    Object cached = linkCache[slot];
    try {
      if ((cached instanceof String)) {
        Class loaded = Class.forName(resolvedNames[slot]);
        linkCache[slot] = loaded;
        return loaded;
      }
    } catch (Exception exception) {
      // Loader errors become a RuntimeException carrying only the original exception's text.
      throw new RuntimeException(exception.toString()); }
    return (Class)cached;
  }

  /**
   * Turns a key into a Field and caches it in the key's slot, the same way resolveClass caches a
   * Class.
   */
  private static Field resolveField(long key)
  {
    int slot = resolveIndex(key);
    Object cached = linkCache[slot];
    if ((cached instanceof String)) {
      // The decoded text is the owner key, a backspace, the field name, a backspace and the type
      // key, with both keys in base 36. For 1z, backspace, size, backspace, 2, the owner key is 71
      // and the type key is 2, and each is resolved through resolveClass.
      String descriptor = resolvedNames[slot];
      int start = descriptor.indexOf('\b');
      Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
      int end = descriptor.indexOf('\b', ++start);
      String fieldName = descriptor.substring(start, end);
      Class fieldType = resolveClass(Long.parseLong(descriptor.substring(++end), 36));

      // Searches each class from the owner upward: first its own declared fields, then each
      // interface it directly implements, together with their superinterfaces.
      Class searchClass = ownerClass;
      while (true) {
        Field declaredField = findDeclaredField(searchClass, fieldName, fieldType);
        if (declaredField != null) {
          linkCache[slot] = declaredField;
          return declaredField;
        }
        Class[] interfaces = searchClass.getInterfaces();
        Field interfaceField;
        if (interfaces != null) {
          for (int n = 0; n < interfaces.length; n++) {
            interfaceField = findField(interfaces[n], fieldName, fieldType);
            if (interfaceField != null) {
              linkCache[slot] = interfaceField;
              return interfaceField;
            }
          }
        }
        // Stops after java.lang.Object has been searched; a null superclass, as for an interface
        // owner, continues from the class that a fixed key resolves to.
        if (searchClass.getName().equals("java.lang.Object")) {
          break;
        }
        searchClass = searchClass.getSuperclass(); if (searchClass == null)
          searchClass = resolveClass(230144161552475L);
      }
      // With no match, the failure names the owner, the type and the field name.
      StringBuffer message = new StringBuffer();
      message.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);

      throw new RuntimeException(message.toString());
    }
    return (Field)cached;
  }

  /**
   * Turns a key into a Method the same way resolveField does, except that a list of types follows
   * the name.
   */
  private static Method resolveMethod(long key)
  {
    int slot = resolveIndex(key);
    Object cached = linkCache[slot];
    if ((cached instanceof String)) {
      String descriptor = resolvedNames[slot];
      int start = descriptor.indexOf('\b');
      Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
      int end = descriptor.indexOf('\b', ++start);
      String methodName = descriptor.substring(start, end);

      // The type entries after the name are the parameter types followed by the return type.
      Class returnType = null;
      // Counts the separators after the name, which equals the number of types because each type
      // ends with one. For two parameters and a return type, the loop runs four times and leaves
      // typeCount at 3.
      int typeCount = -1;
      int pos = end;
      do {
        typeCount++;
        pos++;
      } while ((pos = descriptor.indexOf('\b', pos)) > -1);

      // All types but the last become parameters, and the last one parsed is kept as the return
      // type; with only a return type, paramTypes is empty.
      Class[] paramTypes = new Class[typeCount - 1];
      pos = end;
      pos++;
      for (int t = 0; t < typeCount; t++) {
        int next = descriptor.indexOf('\b', pos);
        returnType = resolveClass(Long.parseLong(descriptor.substring(pos, next), 36));
        if (t < typeCount - 1) {
          paramTypes[t] = returnType;
        }
        pos = next + 1;
      }

      // The first pass walks the superclass chain for a declared method with the same name, return
      // type and parameter types, stopping at java.lang.Object or at a null superclass.
      Class searchClass = ownerClass;
      while (true) {
        Method declaredMethod = findDeclaredMethod(searchClass, methodName, returnType, paramTypes.length, paramTypes);
        if (declaredMethod != null) {
          linkCache[slot] = declaredMethod;
          return declaredMethod;
        }
        if (searchClass.getName().equals("java.lang.Object")) {
          break;
        }
        searchClass = searchClass.getSuperclass(); if (searchClass == null) {
          resolveClass(230144161552475L);
          break;
        }
      }
      // The second pass walks the chain again from the owner and searches each directly
      // implemented interface and its superinterfaces; a null superclass continues from the class
      // that a fixed key resolves to.
      Class interfaceOwner = ownerClass;
      while (true) {
        Class[] interfaces = interfaceOwner.getInterfaces();
        Method interfaceMethod;
        if (interfaces != null) {
          for (int t = 0; t < interfaces.length; t++) {
            interfaceMethod = findMethod(interfaces[t], methodName, returnType, paramTypes.length, paramTypes);
            if (interfaceMethod != null) {
              linkCache[slot] = interfaceMethod;
              return interfaceMethod;
            }
          }
        }
        if (interfaceOwner.getName().equals("java.lang.Object")) {
          break;
        }
        interfaceOwner = interfaceOwner.getSuperclass(); if (interfaceOwner == null)
          interfaceOwner = resolveClass(230144161552475L);
      }
      // The failure message lists the owner, return type and name, then the parameter types
      // separated by commas.
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

      for (int t = 0; t < paramTypes.length; t++) {
        message.append(paramTypes[t].getName());
        if (t + 1 < paramTypes.length) {
          message.append(", ");
        }
      }
      message.append(')');

      throw new RuntimeException(message.toString());
    }
    return (Method)cached;
  }

  /**
   * Depth-first search of a type and its superinterfaces. The type's own declared methods win over
   * those reached through interfaces, and earlier interfaces win over later ones.
   */
  private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes)
  {
    Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
    if (method != null) {
      return method;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
        if (method != null) {
          return method;
        }
      }
    }
    return null;
  }

  /**
   * Searches in the same depth-first order as findMethod, but for fields.
   */
  private static Field findField(Class owner, String name, Class type)
  {
    Field field = findDeclaredField(owner, name, type);
    if (field != null) {
      return field;
    }
    Class[] interfaces = owner.getInterfaces();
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

  // The first character of the name selects the member kind: field getter or setter,
  // static field getter or setter, or a virtual, static or special method.
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key)
  {
    char kind = name.charAt(0);
    Object owner = null;
    Field field = null;
    Method method = null;
    try {
      MethodHandle handle;
      // The four field kinds resolve the key to a Field and build an instance or static getter or
      // setter for it; every other kind resolves a Method.
      if ((kind == 'À') || (kind == 'p') || (kind == 'Ò') || (kind == 'I')) {
        field = resolveField(key);
        owner = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if (kind == 'À')
          handle = lookup.findGetter((Class)owner, fieldName, fieldType);
        else if (kind == 'p')
          handle = lookup.findSetter((Class)owner, fieldName, fieldType);
        else if (kind == 'Ò')
          handle = lookup.findStaticGetter((Class)owner, fieldName, fieldType);
        else
          handle = lookup.findStaticSetter((Class)owner, fieldName, fieldType);
      }
      else {
        method = resolveMethod(key);
        owner = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

        if (kind == 'Ç')
          handle = lookup.findVirtual((Class)owner, methodName, methodType);
        else if (kind == 'M')
          handle = lookup.findStatic((Class)owner, methodName, methodType);
        else {
          // Any kind other than the two above is linked with findSpecial, using the declaring
          // class as the special caller.
          handle = lookup.findSpecial((Class)owner, methodName, methodType, (Class)owner);
        }
      }
      // Inserts an ignored long at the site's last parameter position, so the handle accepts the
      // key that every site passes last.
      MethodHandle dropped = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
      return dropped;
    } catch (Exception exception) {
      // Errors become a RuntimeException naming the exception class, the resolved member if one
      // was found, and the message.
      throw new RuntimeException(
        new StringBuilder().append(exception.getClass().getName()).append(" : ").append(field != null ? field
        .toString() : method != null ? method
        .toString() :
        " null ").append(" : ").append(exception.toString()).toString());
    }
  }

  /**
   * Matches on exact name and identical type, not a subtype, so a field with the right name but
   * another type is skipped.
   */
  private static Field findDeclaredField(Class owner, String name, Class type)
  {
    Field[] fields = owner.getDeclaredFields();
    for (Field field : fields)
      if ((field.getName().equals(name)) && (field.getType() == type))
      {
        return field;
      }
    return null;
  }

  /**
   * Returns the first declared method, in getDeclaredMethods order, whose name, return type and
   * every parameter type are identical to those asked for.
   */
  private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes)
  {
    Method[] methods = owner.getDeclaredMethods();
    for (Method method : methods) {
      if ((!method.getName().equals(name)) || (method.getReturnType() != returnType))
      {
        continue;
      }
      Class[] declaredTypes = method.getParameterTypes();
      if (declaredTypes.length != paramCount) {
        continue;
      }
      int mismatch = 0;
      for (int k = 0; k < paramCount; k++) if (declaredTypes[k] != paramTypes[k])
        {
          mismatch = 1;
          break;
        }
      if (mismatch == 0)
        return method;
    }
    return null;
  }

  /**
   * Throws the given throwable unchecked. The cast to T is erased, so checked exceptions pass
   * through without a throws clause, and the method never returns.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  // Entry 1 is preset to int; the other entries start out unresolved.
  private static void initTables()
  {
    Object[] cache = linkCache;
    cache[0] = "";
    cache[1] = Integer.TYPE;
    resolvedNames[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  // Decodes the name stored in the slot selected by the key and caches it.
  private static int resolveIndex(long key) {
    // The bits from 46 upward choose the slot, and the six bits from 42 choose a base below.
    int slot = (int)(key >>> 46);
    // Decodes at most once per slot; a slot already holding decoded text, or whose entry is no
    // longer a String, is returned as is.
    if (resolvedNames[slot] != null) {
      return slot;
    }
    Object encoded = linkCache[slot];
    if (!(encoded instanceof String))
    {
      return slot;
    }

    int offset = 0;
    // Maps the six-bit selector to a base between 0 and 63; selector 63 is the only value that
    // falls to the default.
    switch ((int)(key >>> 42 & 0x3F)) {
    case 0:
      offset = 59; break;
    case 1:
      offset = 25; break;
    case 2:
      offset = 55; break;
    case 3:
      offset = 11; break;
    case 4:
      offset = 10; break;
    case 5:
      offset = 0; break;
    case 6:
      offset = 51; break;
    case 7:
      offset = 8; break;
    case 8:
      offset = 50; break;
    case 9:
      offset = 46; break;
    case 10:
      offset = 4; break;
    case 11:
      offset = 54; break;
    case 12:
      offset = 38; break;
    case 13:
      offset = 34; break;
    case 14:
      offset = 28; break;
    case 15:
      offset = 19; break;
    case 16:
      offset = 2; break;
    case 17:
      offset = 22; break;
    case 18:
      offset = 58; break;
    case 19:
      offset = 18; break;
    case 20:
      offset = 39; break;
    case 21:
      offset = 27; break;
    case 22:
      offset = 17; break;
    case 23:
      offset = 47; break;
    case 24:
      offset = 53; break;
    case 25:
      offset = 13; break;
    case 26:
      offset = 32; break;
    case 27:
      offset = 36; break;
    case 28:
      offset = 42; break;
    case 29:
      offset = 41; break;
    case 30:
      offset = 35; break;
    case 31:
      offset = 12; break;
    case 32:
      offset = 40; break;
    case 33:
      offset = 26; break;
    case 34:
      offset = 7; break;
    case 35:
      offset = 23; break;
    case 36:
      offset = 30; break;
    case 37:
      offset = 33; break;
    case 38:
      offset = 9; break;
    case 39:
      offset = 45; break;
    case 40:
      offset = 24; break;
    case 41:
      offset = 48; break;
    case 42:
      offset = 21; break;
    case 43:
      offset = 5; break;
    case 44:
      offset = 3; break;
    case 45:
      offset = 56; break;
    case 46:
      offset = 16; break;
    case 47:
      offset = 20; break;
    case 48:
      offset = 1; break;
    case 49:
      offset = 49; break;
    case 50:
      offset = 14; break;
    case 51:
      offset = 57; break;
    case 52:
      offset = 63; break;
    case 53:
      offset = 60; break;
    case 54:
      offset = 29; break;
    case 55:
      offset = 44; break;
    case 56:
      offset = 37; break;
    case 57:
      offset = 31; break;
    case 58:
      offset = 6; break;
    case 59:
      offset = 62; break;
    case 60:
      offset = 52; break;
    case 61:
      offset = 61; break;
    case 62:
      offset = 15; break;
    default:
      offset = 43;
    }

    int base = offset;
    int[] masks = new int[6];
    for (int m = 0; m < masks.length; m++) {
      // Six 7-bit fields from the key's low 42 bits, highest first, form the masks. Each has the
      // base subtracted and is wrapped into 0 to 127: a field of 5 with a base of 59 gives -54,
      // plus 128, so 74.
      int value = (int)(key >>> 7 * (5 - m) & 0x7F) - base;
      if (value < 0) {
        value += 128;
      }
      masks[m] = value;
    }

    // Each character is XORed with the masks in turn, cycling every six characters. Decoding stops
    // at the first position whose mask is 0, which leaves the rest of the text unchanged.
    char[] chars = ((String)encoded).toCharArray();
    for (int m = 0; m < chars.length; m++) {
      int mask = masks[(m % masks.length)];
      if (mask == 0) {
        break;
      }
      chars[m] = ((char)(chars[m] ^ mask));
    }
    // Only the decoded text is stored here; linkCache keeps its String until resolveClass,
    // resolveField or resolveMethod replaces it with what they load.
    resolvedNames[slot] = new String(chars);
    return slot;
  }

  /**
   * The third argument is ignored.
   */
  ResolvedKey(int major, int minor, Object access)
  {
    this(major, minor);
  }

  private ResolvedKey(int major, int minor)
  {
    this.major = major;
    this.minor = minor;
    boolean allowed = true;
    // A major of 0 is enabled without calling ClassFilter2; any other major takes the answer of
    // isAllowed for its id.
    try { if ((major != 0) &&
        (!ClassFilter2.byId(major).isAllowed()))
        allowed = false;
      else
        allowed = true; } catch (HookException hookException) {
      throw unwrap(hookException);
    }
    enabled = allowed;
  }

  boolean isEnabled()
  {
    return enabled;
  }

  /** No item stands for the key: air, or a block the game has no item for. */
  boolean isEmpty()
  {
    // A zero major counts as empty even though the constructor marks it enabled.
    return major == 0 || !enabled;
  }

  @Override
  public int hashCode()
  {
    // Hashes both numbers, so keys with equal major and minor always give equal hashes.
    return Objects.hash(new Object[] { Integer.valueOf(major), Integer.valueOf(minor) });
  }

  @Override
  public boolean equals(Object other)
  {
    try {
      if (this == other) return true;
    } catch (HookException hookException) { throw unwrap(hookException); }
    // Only objects of exactly this class compare equal; subclasses do not.
    try { if ((other == null) || (getClass() != other.getClass())) {
        return false; }
    }
    catch (HookException hookException) { throw unwrap(hookException); }
    ResolvedKey that = (ResolvedKey)other;

    try {
      // When GameVersion.current() is 35 or more, keys with the same major are equal whatever
      // their minor; below that, both numbers must match.
      if ((GameVersion.current() >= 35)) {
        return
          major == that.major;
      }
    } catch (HookException hookException) { throw unwrap(hookException); }
    try { if (major != that.major)
        return false;
      if (minor != that.minor) return false; return true; } catch (HookException hookException) {
      throw unwrap(hookException);
    }
  }

  @Override
  public String toString()
  {
    // Joins the two call-site strings with major and minor and ends with a closing brace; both
    // sites get the same key but different site ids.
    return textSiteA(8116, 321982716529648L) + major + textSiteB(8117, 321982716529648L) + minor + '}';
  }

  /**
   * Same as textSiteA, but keeps its site in cell 2.
   */
  private static String textSiteB(int siteId, long key)
  {
    CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(2);
    if (linked == null)
      try {
        linked = CallSiteLinker.keep(2, CallSiteLinker.site(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
      }
      catch (LinkageError linkageError)
      {
        linked = CallSiteLinker.keep(2, null, linkageError);
      }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, key);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  /**
   * Holds one lazily linked value or the LinkageError raised while linking it. The first result
   * stored in a cell, value or error, is the one every caller sees.
   */
  private static final class CallSiteLinker
  {
    /**
     * Cells 0 and 2 hold the two text call sites, cell 1 the text bootstrap handle and cell 3 the
     * invoke bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(4);
    final Object value;
    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet keeps whichever entry was stored first, so racing threads all read back the
      // same entry, even when their own entry was discarded.
      cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
      return (CallSiteLinker)cells.get(cell);
    }

    /**
     * Rethrows the stored error on each call, so a failed link fails the same way every time.
     */
    Object get()
    {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Same unchecked rethrow as ResolvedKey.rethrow; it lets throwables from invokeExact escape
     * unchanged.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      throw (T) thrown;
    }

    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to their Error counterparts and anything
     * else to IncompatibleClassChangeError, with the original cause, or the exception itself,
     * attached.
     */
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        linkageError = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        linkageError = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        linkageError = new NoSuchFieldError(thrown.getMessage());
      }
      linkageError.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
      return linkageError;
    }

    /**
     * Needs a bootstrap that takes at least two parameters, the first a Lookup. It calls the
     * bootstrap with the arguments and casts the result to the class given as the third argument.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try {
        if ((bootstrap.type().parameterCount() < 2) ||
          (bootstrap
          .type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap
          .invokeWithArguments(arguments));
      } catch (Error linkError) {
        // Errors pass through; anything else is wrapped in BootstrapMethodError.
        throw linkError; } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Calls the bootstrap with the arguments and accepts the result only if it is a CallSite whose
     * target type equals the third argument, the expected MethodType.
     */
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }

        return made; } catch (Error linkError) {
        throw linkError; } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
  }
}
