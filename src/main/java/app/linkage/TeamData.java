/*
 * Resolves classes, fields and methods at runtime from masked text descriptors, and links them
 * into mutable call sites through java.lang.invoke. The bootstrap method gives each call site a
 * first target that gathers the call's arguments and hands them to linkAndInvoke. On that first
 * call, linkAndInvoke reads the trailing long key, turns it into a direct method or field handle
 * through resolveMethod or resolveField, installs that handle as the site's new target, and
 * invokes it. The cache and decoded arrays are shared by every lookup and are indexed by the value
 * decode takes from each key. LinkageCell keeps the helper handles and the string-lookup call site
 * in three atomic slots, so each is built only once.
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
 * Every member is static except the constructor-built accessor and the two methods that read it.
 */
public class TeamData extends app.linkage.BaseLinker {
  // encoded descriptors, replaced by the resolved class, field or method once linked
  private static final Object[]  cache = new Object[5];
  // decoded descriptors
  private static final String[]  decoded = new String[5];

  /**
   * Assigned once in the constructor from the string returned by lookupString; getValue reads
   * through it.
   */
  private final app.linkage.FieldAccessor fieldAccessor;

  static {
    // The slots must be filled before any key is decoded, because decode only unmasks an entry
    // whose cache slot still holds a String.
    initCaches();
  }

  /**
   * Returns the first field declared directly on cls whose name is equal and whose type is the
   * very same Class object, or null; inherited fields are not examined here.
   */
  private static Field findDeclaredField(java.lang.Class cls, java.lang.String name, java.lang.Class type) {
    java.lang.reflect.Field[] fields = cls.getDeclaredFields();
    for(java.lang.reflect.Field field : fields)
    {
      if(field.getName().equals(name)) if(field.getType() == type) return field;
    }
    return null;
  }

  /**
   * Looks only at methods declared directly on cls and needs the return type and each of the first
   * paramCount parameter types to be identical Class objects. paramTypes must therefore hold at
   * least paramCount entries, and overloads that differ only by parameter type are told apart by
   * that exact check.
   */
  private static Method findDeclaredMethod(java.lang.Class cls, java.lang.String name, java.lang.Class returnType, int paramCount, java.lang.Class[] paramTypes) {
    java.lang.reflect.Method[] methods = cls.getDeclaredMethods();
    for(java.lang.reflect.Method method : methods)
    {
      if(method.getName().equals(name)) if(method.getReturnType() == returnType)
      {
        java.lang.Class[] parameterTypes = method.getParameterTypes();
        if(parameterTypes.length == paramCount) {
          boolean matches = true;
          for(int i = 0; i < paramCount; i++) {
            if(parameterTypes[ i ]  != paramTypes[ i ]) {
              matches = false;
              break;
            }
          }
          if(matches) return method;
        }
      }
    }
    return null;
  }

  /**
   * Tries cls itself, then searches each interface depth-first, so a field from the first listed
   * interface branch wins over one from a later branch.
   */
  private static Field searchField(java.lang.Class cls, java.lang.String name, java.lang.Class type) {
    java.lang.reflect.Field field = findDeclaredField(cls, name, type);
    if(field != null) return field;
    java.lang.Class[] interfaces = cls.getInterfaces();
    if(interfaces != null) {
      for(int i = 0; i < interfaces.length; i++) {
        field = searchField(interfaces[ i ] , name, type);
        if(field != null) return field;
      }
    }
    return null;
  }

  /**
   * Same depth-first order as searchField: cls first, then each super-interface tree in
   * declaration order.
   */
  private static Method searchMethod(java.lang.Class cls, java.lang.String name, java.lang.Class returnType, int paramCount, java.lang.Class[] paramTypes) {
    java.lang.reflect.Method method = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
    if(method != null) return method;
    java.lang.Class[] interfaces = cls.getInterfaces();
    if(interfaces != null) {
      for(int i = 0; i < interfaces.length; i++) {
        method = searchMethod(interfaces[ i ] , name, returnType, paramCount, paramTypes);
        if(method != null) return method;
      }
    }
    return null;
  }

  /**
   * Builds the site with the requested type, but its first target only gathers arguments for
   * linkAndInvoke, so no member is resolved until the site is first called.
   */
  private static CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type) {
    java.lang.invoke.MutableCallSite site = new java.lang.invoke.MutableCallSite(type);
    try {
      java.lang.invoke.MethodHandle target;
      // asCollector packs every call-site argument into one Object[]. The four bindTo calls then
      // fill linkAndInvoke's leading Lookup, MutableCallSite, String and MethodType parameters in
      // that order, which leaves only the array parameter open.
      target = linkHandle()
          .asCollector(Object[].class, type.parameterCount())
          .bindTo(lookup)
          .bindTo(site)
          .bindTo(name)
          .bindTo(type);

      // explicitCastArguments turns the Object-typed collector back into exactly the site's type,
      // which a call site requires of its target.
      site.setTarget(MethodHandles.explicitCastArguments(target, type));

      return site;
    }
    catch(Exception exception)
    {
      // Any failure while building the site is rethrown as a RuntimeException that names the site
      // and its type and keeps the original as its cause.
      throw buildBootstrapException(lookup, name, type, exception);
    }
  }

  private static MethodHandle createHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, java.lang.String kind, java.lang.invoke.MethodType type, long key) {
    char opcode = kind.charAt(0);
    java.lang.reflect.Field field = null;
    java.lang.reflect.Method method = null;
    try
    {
      java.lang.invoke.MethodHandle foundHandle;
      if (!(opcode == 't' || opcode == '\u00c4' || opcode == '\u00cb' || opcode == 'L')) // method operation
      {
        method = resolveMethod(key);

        java.lang.Class<?> owner = method.getDeclaringClass();
        java.lang.String name = method.getName();
        // The handle's type is rebuilt from the reflected method, so it matches the resolved
        // member rather than the call site; explicitCastArguments in linkAndInvoke reconciles the
        // two.
        java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.methodType(method.getReturnType(), method.getParameterTypes());

        if (opcode == 'b') {
          foundHandle = lookup.findVirtual(owner, name, methodType);
        }
        else if (opcode == 'e') {
          foundHandle = lookup.findStatic(owner, name, methodType);
        }
        else {
          // findSpecial with the owner as special caller binds to that exact implementation and
          // does no virtual dispatch.
          foundHandle = lookup.findSpecial(owner, name, methodType, owner);
        }
      }
      else {
        // The field and method locals stay null unless set, so buildLinkException can report
        // whichever member had been resolved when a later step failed.
        field = resolveField(key);

        java.lang.Class<?> owner = field.getDeclaringClass();
        java.lang.String name = field.getName();
        java.lang.Class<?> fieldType = field.getType();

        if (opcode == 't') {
          foundHandle = lookup.findGetter(owner, name, fieldType);
        }
        else if (opcode == '\u00c4') {
          foundHandle = lookup.findSetter(owner, name, fieldType);
        }
        else if (opcode == '\u00cb') {
          foundHandle = lookup.findStaticGetter(owner, name, fieldType);
        }
        else {
          foundHandle = lookup.findStaticSetter(owner, name, fieldType);
        }
      }

      // the trailing long argument carries the linkage key and is not passed on
      return MethodHandles.dropArguments(foundHandle, type.parameterCount() - 1, long.class);
    }
    catch(Exception exception)
    {
      // Only the message is carried over and no cause is attached, so the original stack trace is
      // lost.
      throw buildLinkException(exception, field, method);
    }
  }

  /**
   * The two Constants.TEAM_DATA arguments are passed straight through; their meaning lies in
   * BaseLinker and staticFieldLink.
   */
  public TeamData() {
    super(Constants.TEAM_DATA);

    // lookupString runs through the shared call site in LinkageCell slot 0, so the first TeamData
    // built also triggers that site's bootstrap.
    fieldAccessor = staticFieldLink(lookupString(8012, 305657330160781L), true, Constants.TEAM_DATA);
  }

  private Object getValue() {
    // The accessor is called with a null argument and its result is returned unchanged.
    return fieldAccessor.getObject(null);
  }

  /**
   * Package-level static route to the private getValue of a given instance; a null teamData throws
   * NullPointerException.
   */
  static Object accessValue(TeamData teamData) {
    return teamData.getValue();
  }

  /**
   * Once a lookup succeeds, the Method replaces the String in the cache slot, so later calls for
   * the same key skip parsing and searching and return at the final cast.
   */
  private static Method resolveMethod(long key) {
    int index = decode(key);
    Object entry = cache[ index ] ;
    if (entry instanceof String) {
      // descriptor parts are separated by '\b': owner, name, parameter types, return type
      String descriptor = decoded[ index ] ;
      int nameStart = descriptor.indexOf(8);
      // The owner part is a base-36 number that is itself a key, resolved through resolveClass and
      // therefore through decode and the cache again.
      Class<?> owner = resolveClass(java.lang.Long.parseLong(descriptor.substring(0, nameStart), 36));

      nameStart++;
      int nameEnd = descriptor.indexOf(8, nameStart);

      String name = descriptor.substring(nameStart, nameEnd);

      // Counts the '\b' separators after the name. Every type part ends with one, including the
      // last. For example, owner\bname\bA\bB\bR\b has three separators after the name, so count is
      // 3 and paramCount is 2.
      int count = -1;
      int position = nameEnd;
      do {
        count++;
        position++;
      } while ((position = descriptor.indexOf(8, position)) > -1);

      // The final type part is the return type, so there is one fewer parameter than there are
      // type parts; owner\bname\bR\b gives count 1 and no parameters.
      int paramCount = count - 1;
      Class<?>[] paramTypes = new Class<?>[paramCount];

      Class<?> returnType = null;

      int start = nameEnd + 1;
      for(int i = 0; i < count; i++) {
        int end = descriptor.indexOf(8, start);
        // returnType is overwritten for each part, so after the loop it holds the last part, the
        // return type.
        returnType = resolveClass(java.lang.Long.parseLong(descriptor.substring(start, end), 36));

        if (i < paramCount)
          paramTypes[ i ] = returnType;

        start = end + 1;
      }

      Class<?> cls = owner;
      // First pass: declared methods on owner and each superclass, up to java.lang.Object.
      // Interfaces come in a second pass, so a class method always beats an interface method.
      while(true) {
        java.lang.reflect.Method found = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
        if(found != null) {
          cache[ index ]  = found;
          return found;
        }
        if(cls.getName().equals("java.lang.Object")) break;
        cls = cls.getSuperclass();
        // getSuperclass returns null for an interface or primitive owner; the class resolved from
        // the fixed key is looked up, and the loop ends.
        if(cls == null) {
          resolveClass(232969337970327l);
          break;
        }
      }

      Class<?> interfaceOwner = owner;
      // Second pass: for owner and each superclass, every interface tree is searched depth-first.
      // A null superclass is replaced by the class from the fixed key, and the walk goes on until
      // a class named java.lang.Object is reached.
      while(true) {
        Class<?>[] interfaces = interfaceOwner.getInterfaces();
        if(interfaces != null) {
          for(int i = 0; i < interfaces.length; i++) {
            java.lang.reflect.Method found = searchMethod(interfaces[ i ] , name, returnType, paramCount, paramTypes);
            if(found  != null) {
              cache[ index ]  = found ;
              return found ;
            }
          }
        }
        if(interfaceOwner.getName().equals("java.lang.Object")) break;
        interfaceOwner = interfaceOwner.getSuperclass();
        if(interfaceOwner == null) {
          interfaceOwner = resolveClass(232969337970327l);
        }
      }

      // The message lists owner, return type, name and parameter type names. It is a plain
      // RuntimeException, not the checked NoSuchMethodException named in the text.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException");
      sb.append(" in ");
      sb.append(owner.getName());
      sb.append(' ');
      sb.append(returnType.getName());
      sb.append(' ');
      sb.append(name);
      sb.append('(');
      for(int i = 0; i < paramCount; i++) {
        sb.append(paramTypes[ i ] .getName());
        if(i + 1 < paramCount)
          sb.append(", ");
      }
      sb.append(')');
      throw new java.lang.RuntimeException(sb.toString());
    }

    return ((Method)entry);
  }

  /**
   * Works like resolveMethod, but here the type part is the rest of the string after the name,
   * with no trailing separator.
   */
  private static Field resolveField(long key) {
    int index = decode(key);
    Object entry = cache[ index ] ;
    if (entry instanceof String) {
      // descriptor parts are separated by '\b': owner, name, field type
      String descriptor = decoded[ index ] ;
      int nameStart = descriptor.indexOf(8);
      Class<?> owner = resolveClass(java.lang.Long.parseLong(descriptor.substring(0, nameStart), 36));

      nameStart++;
      int nameEnd = descriptor.indexOf(8, nameStart);

      String name = descriptor.substring(nameStart, nameEnd);

      int typeStart = nameEnd + 1;

      Class<?> type = resolveClass(java.lang.Long.parseLong(descriptor.substring(typeStart), 36));

      Class<?> cls = owner;
      // Unlike resolveMethod, each level checks its own declared fields and then its interfaces
      // before moving to the superclass, so a class's interface field beats a superclass field.
      while(true) {
        java.lang.reflect.Field foundField;
        foundField = findDeclaredField(cls, name, type);
        if(foundField != null) {
          cache[ index ]  = foundField ;
          return foundField ;
        }
        Class<?>[] interfaces = cls.getInterfaces();
        if(interfaces != null) {
          for(int i = 0; i < interfaces.length; i++) {
            foundField = searchField(interfaces[ i ] , name, type);
            if(foundField != null) {
              cache[ index ]  = foundField ;
              return foundField ;
            }
          }
        }
        if(cls.getName().equals("java.lang.Object")) break;
        cls = cls.getSuperclass();
        // A null superclass is replaced by the class from the fixed key, and the loop goes on
        // until a class named java.lang.Object is reached.
        if(cls == null) {
          cls = resolveClass(232969337970327l);
        }
      }
      StringBuffer sb;
      sb = new StringBuffer();
      sb.append("NoSuchFieldException");
      sb.append(" in ");
      sb.append(owner.getName())
          .append(' ')
          .append(type.getName())
          .append(' ')
          .append(name);

      throw new RuntimeException(sb.toString());
    }
    // Reached only when the slot already holds a resolved entry; a slot holding a Class or Method
    // would fail this cast.
    return (java.lang.reflect.Field)entry;
  }

  private static RuntimeException buildLinkException(Exception exception, Field field, Method method) {
    StringBuilder message = new StringBuilder();
    // Message format: exception class name, then the field, else the method, else " null ", then
    // the exception's own toString.
    message.append(exception.getClass().getName())
        .append(" : ")
        .append( ( field != null ? field.toString() : (method  != null ? method.toString() : " null ") ) )
        .append(" : ").append(exception.toString());

    return new java.lang.RuntimeException(message.toString());
  }

  private static RuntimeException buildBootstrapException(MethodHandles.Lookup lookup,
                                                          String name,
                                                          MethodType type,
                                                          Exception exception) {
    StringBuilder message = new StringBuilder();
    // The message holds only the site name and type; the original exception goes in as the cause.
    message.append("")
        .append(" : ")
        .append(name)
        .append(" : ")
        .append(type.toString());
    return new java.lang.RuntimeException(message.toString(), exception);
  }

  /**
   * Slot 1 already holds int.class with a decoded name set, so decode returns at once for it and
   * resolveClass hands back int.class without calling Class.forName.
   */
  private static void initCaches() {
    cache[0] = "";
    cache[1] = int.class;
    decoded[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  // decodes the XOR-masked descriptor at the key's index and returns that index
  private static int decode(long l) {
    // The index is the key's top 18 bits, and the mask selector is the six bits starting at bit
    // 42. A slot that has been decoded once returns at once, so each descriptor is unmasked only
    // one time.
    int var = (int) (l >>> 46);
    if(decoded[ var ]  != null) return var;
    Object v = cache[ var ]  ;
    if(v instanceof String) {
      int v2 = (int)(l >>> 42 & 63);

      int mask = 23;
      // Selector values 0 to 62 each pick a fixed mask; 63 falls to the default.
      switch(v2) {
        default:
          mask = 23;
          break;
        case 0:
          mask = 52;
          break;
        case 1:
          mask = 7;
          break;
        case 2:
          mask = 45;
          break;
        case 3:
          mask = 4;
          break;
        case 4:
          mask = 0;
          break;
        case 5:
          mask = 15;
          break;
        case 6:
          mask = 28;
          break;
        case 7:
          mask = 49;
          break;
        case 8:
          mask = 17;
          break;
        case 9:
          mask = 8;
          break;
        case 10:
          mask = 20;
          break;
        case 11:
          mask = 27;
          break;
        case 12:
          mask = 5;
          break;
        case 13:
          mask = 35;
          break;
        case 14:
          mask = 63;
          break;
        case 15:
          mask = 38;
          break;
        case 16:
          mask = 18;
          break;
        case 17:
          mask = 37;
          break;
        case 18:
          mask = 33;
          break;
        case 19:
          mask = 47;
          break;
        case 20:
          mask = 55;
          break;
        case 21:
          mask = 31;
          break;
        case 22:
          mask = 48;
          break;
        case 23:
          mask = 57;
          break;
        case 24:
          mask = 16;
          break;
        case 25:
          mask = 9;
          break;
        case 26:
          mask = 3;
          break;
        case 27:
          mask = 58;
          break;
        case 28:
          mask = 2;
          break;
        case 29:
          mask = 32;
          break;
        case 30:
          mask = 1;
          break;
        case 31:
          mask = 26;
          break;
        case 32:
          mask = 43;
          break;
        case 33:
          mask = 29;
          break;
        case 34:
          mask = 62;
          break;
        case 35:
          mask = 24;
          break;
        case 36:
          mask = 60;
          break;
        case 37:
          mask = 14;
          break;
        case 38:
          mask = 53;
          break;
        case 39:
          mask = 36;
          break;
        case 40:
          mask = 42;
          break;
        case 41:
          mask = 50;
          break;
        case 42:
          mask = 40;
          break;
        case 43:
          mask = 19;
          break;
        case 44:
          mask = 56;
          break;
        case 45:
          mask = 44;
          break;
        case 46:
          mask = 59;
          break;
        case 47:
          mask = 11;
          break;
        case 48:
          mask = 6;
          break;
        case 49:
          mask = 39;
          break;
        case 50:
          mask = 30;
          break;
        case 51:
          mask = 25;
          break;
        case 52:
          mask = 13;
          break;
        case 53:
          mask = 12;
          break;
        case 54:
          mask = 41;
          break;
        case 55:
          mask = 10;
          break;
        case 56:
          mask = 34;
          break;
        case 57:
          mask = 21;
          break;
        case 58:
          mask = 22;
          break;
        case 59:
          mask = 51;
          break;
        case 60:
          mask = 61;
          break;
        case 61:
          mask = 46;
          break;
        case 62:
          mask = 54;
          break;
      }

      int[] k = new int[6];
      for(int v1 = 0; v1 < 6; v1++) {
        // Takes the key's low 42 bits as six 7-bit groups, highest first, and subtracts the mask
        // modulo 128. For example, a group of 10 with mask 23 gives -13, which wraps to 115.
        k[ v1 ]  = (int)(l >>> (7 * (5 - v1)) & 127) - mask;
        if(k[ v1 ]  < 0) k[ v1 ]  += 128;
      }

      char[] buffer = ((String)v).toCharArray();
      for(int v1 = 0; v1 < buffer.length; v1++) {
        int km = k[v1 % k.length];
        // The six keys repeat over the text. Masking stops at the first zero key, and every later
        // character is left as stored.
        if(km == 0) break;
        buffer[v1] ^= km;
      }
      // The result goes only into decoded; the cache slot keeps its String so that the resolve
      // methods can still tell the entry is unresolved.
      decoded[var] = new String(buffer);
    }
    return var;
  }

  private static Class<?> resolveClass(long value) {
    java.lang.Class<?> c = null;
    int var = decode(value);
    Object c1 = cache[ var ]  ;
    try
    {
      if(c1 instanceof String)
      {
        String e2 = decoded[ var ]  ;
        // Class.forName initializes the class with this class's loader, so a missing class becomes
        // a RuntimeException that holds only the original toString.
        c = java.lang.Class.forName(e2 );
        cache[ var ]  = c;
        return (java.lang.Class<?>)c;
      }
    }
    catch(Exception e4)
    {
      throw new RuntimeException(e4.toString());
    }
    // Reached when the slot is already resolved; it returns the cached Class, or throws
    // ClassCastException if the slot holds a field or method.
    return (java.lang.Class<?>)c1;
  }

  private static Object linkAndInvoke(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, java.lang.String kind, java.lang.invoke.MethodType type, Object[] args) {
    try {
      // The call-site type always ends with the long key, so it is the last collected argument; it
      // is unboxed from the Long that asCollector produced.
      MethodHandle h = createHandle(lookup, site, kind, type,  (Long) args[ args.length - 1]);

      // Replaces the collecting target, so every later call through this site goes straight to the
      // resolved member and never comes back here.
      site.setTarget(MethodHandles.explicitCastArguments(h, type));

      // This first call still needs a result, so the collected array is spread back out; h accepts
      // the trailing key because createHandle added a dropped long parameter.
      return  h.asSpreader(Object[].class, args.length).invoke(args);
    }
    catch(Throwable e) {
      // Any Throwable from linking or from the target itself leaves unchanged, checked exceptions
      // included, and is not wrapped.
      throw rethrow(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
    throw (T) th;
  }

  private static String lookupString(int id, long key) {
    // Slot 0 holds the call site of type (int,long)String, built once through bootstrapHandle. A
    // LinkageError during the build is stored too, so every later call rethrows that same error.
    LinkageCell c = LinkageCell.cells.get(0);
    if(c == null) {
      try {
        c = LinkageCell.keep(0,  LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupStringType()), null);
      } catch (LinkageError e) {
        c = LinkageCell.keep(0, null, e);
      }
    }
    try
    {
      // invokeExact needs the exact (int,long)String shape, which is why the arguments keep their
      // int and long types and the result is cast to String.
      return (java.lang.String)((java.lang.invoke.CallSite)c.get()).getTarget().invokeExact(id, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // lookup & resolve bootstrap method
    LinkageCell c = LinkageCell.cells.get(1);
    if(c == null) {
      try {
        MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();

        c = LinkageCell.keep(1,  lookup.findStatic(TeamData.class, "", bootstrapType()), null);

      } catch (ReflectiveOperationException e) {
        c = LinkageCell.keep(1, null,  LinkageCell.failure(e));
      } catch (LinkageError e) {
        c = LinkageCell.keep(1, null, e);
      }
    }
    return (MethodHandle) c.get();
  }

  private static MethodType bootstrapType() {
    // Matches the (Lookup, String, MethodType) CallSite signature that bootstrap declares.
    Class<?>[] paramTypes = new java.lang.Class<?>[3];
    paramTypes[0] = java.lang.invoke.MethodHandles.Lookup.class;
    paramTypes[1] = java.lang.String.class;
    paramTypes[2] = java.lang.invoke.MethodType.class;
    return MethodType.methodType(java.lang.invoke.CallSite.class, paramTypes);
  }

  private static MethodType lookupStringType() {
    Class<?>[] paramTypes = new Class<?>[2];
    paramTypes[0] = int.class;
    paramTypes[1] = long.class;
    return MethodType.methodType(String.class, paramTypes);
  }

  private static MethodHandle linkHandle() {
    // lookup & resolve helper method
    LinkageCell c = LinkageCell.cells.get(2);
    if(c == null) {
      try {
        MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();

        c = LinkageCell.keep(2,  lookup.findStatic(TeamData.class, "", linkType()), null);


      } catch (ReflectiveOperationException e) {
        c = LinkageCell.keep(2, null,  LinkageCell.failure(e));
      } catch (LinkageError e) {
        c = LinkageCell.keep(2, null, e);
      }
    }
    return (MethodHandle) c.get();
  }

  private static MethodType linkType() {
    // Matches linkAndInvoke's parameters; bootstrap binds the first four and collects call
    // arguments into the fifth.
    Class<?>[] paramTypes = new Class<?>[5];
    paramTypes[0] = java.lang.invoke.MethodHandles.Lookup.class;
    paramTypes[1] = java.lang.invoke.MutableCallSite.class;
    paramTypes[2] = java.lang.String.class;
    paramTypes[3] = java.lang.invoke.MethodType.class;
    paramTypes[4] = Object[].class;
    return MethodType.methodType(Object.class, paramTypes);
  }

  /**
   * Holds either a value or an error for one slot; get either returns the value or throws the
   * error, so a failed link stays failed.
   */
  private static final class LinkageCell {
    /* linkage cache */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
    /* final state - [ value | error ] */
    final Object value;
    final LinkageError error;

    LinkageCell(Object val, LinkageError error) {
      value = val;
      this.error = error;
    }

    static LinkageCell keep(int id, Object val, LinkageError error) {
      // compareAndSet keeps only the first cell stored for a slot; a caller that loses a race gets
      // the winner's cell back rather than its own.
      cells.compareAndSet(id, null, new LinkageCell(val, error));
      return cells.get(id);
    }


    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    static Object site(MethodHandle h, Object... args) {
      try {
        // args[2] is the requested MethodType, so the produced CallSite must have exactly that
        // target type. Errors pass through as they are, and other throwables become
        // BootstrapMethodError.
        Object o = h.invokeWithArguments(args);
        if (!(o instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite) o).getTarget().type()
            .equals(args[2]))
          throw new WrongMethodTypeException();
        return o;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle h, Object... args) {
      try {
        // Needs a handle whose first parameter is a Lookup and that has at least two parameters.
        // Its result goes through identity of the class in args[2], and a failed conversion
        // surfaces as BootstrapMethodError.
        if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(h.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // An existing LinkageError cause is returned as it is. Otherwise the later instanceof checks
      // override the earlier ones, and IncompatibleClassChangeError is kept only when none match.
      if (e.getCause() instanceof LinkageError)
        return (LinkageError) e.getCause();
      LinkageError l = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        l = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException)
        l = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException)
        l = new NoSuchFieldError(e.getMessage());
      // Keeps the original cause if there is one, otherwise the exception itself, so the
      // reflective detail stays reachable.
      l.initCause(e.getCause() == null ? e : e.getCause());
      return l;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

}
