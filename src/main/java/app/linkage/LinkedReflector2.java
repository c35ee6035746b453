/*
 * Links members of other classes through numeric tokens and exposes them through accessor objects.
 * The constructor gets member names from four call sites of type (int, long) to String. Each site
 * is built lazily, and the names go to fieldLinkTyped and methodLink. Some links are skipped
 * depending on Config3.getCachedValue(). A second path, bootstrap with invokeHandle, lets a
 * MutableCallSite resolve its real target on its first call from the long token passed as its last
 * argument, then rebind itself. Tokens select a slot in the shared cache and symbols tables:
 * decodeSlot fills a slot's spec text once, and resolveClass, resolveField and resolveMethod then
 * replace that slot's String entry with the resolved Class, Field or Method.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class LinkedReflector2 extends BaseLinker {

  /**
   * cache and symbols are parallel five-slot tables indexed by decodeSlot. A String in cache marks
   * an unresolved slot, and symbols holds that slot's decoded text once decodeSlot has run. mapper
   * and flags stay null unless Config3.getCachedValue() is at least 35, and collector stays null
   * unless it is above 15.
   */
  private static final Object[] cache = new Object[5]; private static final String[] symbols = new String[5]; private final ReflectiveInvoker3 indexer; private FieldAccessor mapper; private ReflectiveInvoker3 collector; private FieldAccessor flags;

  /**
   * Holds either a resolved value or the LinkageError raised while resolving it, so a failed
   * lookup is replayed on every later use instead of being retried.
   */
  private static final class LinkCell {
    /**
     * Cell 0 holds bootstrapHandle0's handle and cell 2 holds bootstrapHandle1's. Cells 1, 3, 4
     * and 5 hold the call sites of invokeSite0 to invokeSite3.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<LinkCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<LinkCell>(6);
    final Object value; final LinkageError error;
    LinkCell(Object value, LinkageError error) { this.value = value; this.error = error; }
    /**
     * compareAndSet from null lets the first store win. A racing caller gets back the winner's
     * cell rather than its own, so all callers see the same value or error.
     */
    static LinkCell keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new LinkCell(value, error)); return cells.get(index); }
    Object get() { if (error != null) throw error; return value; }
    /**
     * Runs a bootstrap handle with lookup, name and type, and accepts only a CallSite whose target
     * type equals arguments[2], the requested MethodType. Errors pass through unchanged, and any
     * other Throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle accept, Object... arguments) {
      try {
        Object result = accept.invokeWithArguments(arguments);
        if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
        if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
        return result;
      } catch (Error e) { throw e; } catch (Throwable th) { throw new BootstrapMethodError(th); }
    }
    /**
     * Requires a handle with at least two parameters, the first a Lookup. Its result then goes
     * through an identity handle for the class in arguments[2], which casts it to that class.
     * Failures are wrapped as in site.
     */
    static Object constant(MethodHandle accept, Object... arguments) {
      try {
        if (accept.type().parameterCount() < 2 || accept.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        java.lang.invoke.MethodHandle identity = java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]);
        return identity.invoke(accept.invokeWithArguments(arguments));
      } catch (Error e) { throw e; } catch (Throwable th) { throw new BootstrapMethodError(th); }
    }
    /**
     * Maps reflective exceptions to a LinkageError. A LinkageError cause is returned as is.
     * IllegalAccessException, NoSuchMethodException and NoSuchFieldException become their matching
     * Error, and anything else becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException th) {
      if (th.getCause() instanceof LinkageError) return (LinkageError) th.getCause();
      LinkageError error = new IncompatibleClassChangeError(th.getMessage());
      if (th instanceof IllegalAccessException) error = new IllegalAccessError(th.getMessage());
      if (th instanceof NoSuchMethodException) error = new NoSuchMethodError(th.getMessage());
      if (th instanceof NoSuchFieldException) error = new NoSuchFieldError(th.getMessage());
      // The new error's cause is the original's cause when there is one, otherwise the exception
      // itself.
      error.initCause(th.getCause() != null ? th.getCause() : th);
      return error;
    }
    /**
     * Throws any Throwable without declaring it, because the cast to T is erased. The
     * RuntimeException return type only lets callers write throw pass(th).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
  }

	/**
	 * flags is set only when Config3.getCachedValue() was at least 35 at construction; otherwise
	 * this throws NullPointerException.
	 */
	private void setFlag(Object params, boolean value) {
    flags.setBoolean(params, value);
    }
  /**
   * Uses mapper, which has the same threshold of 35 as flags; the value is returned as a raw Map.
   */
  private Map lookupMap(Object params) { return (Map) mapper.getObject(params); }
	/**
	 * Calls the linked method through indexer with offset as its only argument. indexer is set
	 * whenever the constructor completes.
	 */
	private Object readIndexed(Object params, int offset) {
    return indexer.invokeObjectResult(params, offset);
    }
  /**
   * collector is null unless Config3.getCachedValue() was above 15 at construction.
   */
  private Object readCollection(Object params) {
    return collector.invokeObjectResult(params);
    }
  /**
   * Reads the linked boolean field; it needs flags to be linked, like setFlag.
   */
  private boolean test(Object params) { return flags.getBoolean(params); }

  static {
    initTables();
  }

  /**
   * Slot 1 already holds the int class and has its symbols entry set, so resolveClass returns it
   * without Class.forName and decodeSlot returns early for it. The String entries in slots 0, 2, 3
   * and 4 mark those slots for decoding on first use.
   */
  private static void initTables() {
    cache[0] = "";
    cache[1] = java.lang.Integer.TYPE;
    symbols[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  /**
   * Returns the exception unchanged so the constructor can write throw passThrough(t).
   */
  private static RenderException passThrough(RenderException exception) {
    return exception;
  }

  // Bootstrap: links the call site to a collector that resolves the real target on first call
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    // The site starts on a target that collects every call argument into an Object[] after the
    // fixed lookup, call site, name and type. This way invokeHandle sees all of them on the first
    // call and can relink.
    MutableCallSite callsite = new MutableCallSite(type);
    try {
      MethodHandle target = MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, type.parameterCount()), 0, lookup, callsite, name, type);
      // explicitCastArguments adapts the collector, which returns Object, to the site's exact
      // type.
      callsite.setTarget(MethodHandles.explicitCastArguments(target, type));
      return callsite;
    } catch (java.lang.Exception e) {
      // Any failure while building the target becomes a RuntimeException whose message names the
      // site and its type.
      throw new java.lang.RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
    }
  }

                                                                                                /**
                                                                                                 * bootstrapHandle0 looks up, once, a static method
                                                                                                 * of this class shaped like bootstrapType0, and
                                                                                                 * caches either the handle or the LinkageError in
                                                                                                 * cell 0. invokeHandle is the first-call path of a
                                                                                                 * bootstrapped site.
                                                                                                 */
                                                                                                private static MethodHandle bootstrapHandle0() { LinkCell cell = LinkCell.cells.get(0); if (cell == null) { try { cell = LinkCell.keep(0, MethodHandles.lookup().findStatic(LinkedReflector2.class, "", bootstrapType0()), null); } catch (ReflectiveOperationException error) { cell = LinkCell.keep(0, null, LinkCell.failure(error)); } catch (LinkageError error) { cell = LinkCell.keep(0, null, error); } } return (MethodHandle) cell.get(); } private static MethodType bootstrapType0() { Class<?>[] parameters = { MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class }; return MethodType.methodType(Object.class, parameters); } private static Object invokeHandle(MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite callsite, String name, java.lang.invoke.MethodType type, Object[] args) {
    try {
      // The site's last argument is the long token. resolveHandle turns it into a handle that also
      // accepts that long, so the whole argument list can be passed on unchanged.
      java.lang.invoke.MethodHandle result = resolveHandle(lookup, callsite, name, type, ((java.lang.Long) args[args.length - 1]).longValue());

      // Rebinding before the call makes later calls go straight to the resolved handle and skip
      // this method.
      callsite.setTarget(MethodHandles.explicitCastArguments(result, type));

      // asSpreader spreads the collected array back into positional arguments for this first call.
      return (Object) result.asSpreader(Object[].class, args.length).invoke(args);

    } catch (Throwable th) {
      // Failures from resolving or invoking are rethrown as they are, checked ones included.
      throw rethrowUnchecked(th);
    }
  }

                                                                                                /**
                                                                                                 * Each invokeSiteN builds its call site once through
                                                                                                 * LinkCell.site with bootstrapHandle1 and siteType,
                                                                                                 * and caches it in its own cell. It then calls the
                                                                                                 * target with invokeExact, which needs exactly the
                                                                                                 * type (int, long) to String. The bootstrap handle
                                                                                                 * itself is shared through cell 2.
                                                                                                 */
                                                                                                private static String invokeSite0(int arg0, long arg1) { LinkCell cell = LinkCell.cells.get(1); if (cell == null) { try { cell = LinkCell.keep(1, LinkCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { cell = LinkCell.keep(1, null, error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1); } catch (Throwable th) { throw LinkCell.pass(th); } } private static MethodHandle bootstrapHandle1() { LinkCell cell = LinkCell.cells.get(2); if (cell == null) { try { cell = LinkCell.keep(2, MethodHandles.lookup().findStatic(LinkedReflector2.class, "", bootstrapType1()), null); } catch (ReflectiveOperationException error) { cell = LinkCell.keep(2, null, LinkCell.failure(error)); } catch (LinkageError error) { cell = LinkCell.keep(2, null, error); } } return (MethodHandle) cell.get(); } private static MethodType bootstrapType1() { Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class }; return MethodType.methodType(CallSite.class, parameters); } private static MethodType siteType() { Class<?>[] parameters = { Integer.TYPE, java.lang.Long.TYPE }; return MethodType.methodType(String.class, parameters); }  private static String invokeSite1(int arg0, long arg1) { LinkCell cell = LinkCell.cells.get(3); if (cell == null) { try { cell = LinkCell.keep(3, LinkCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { cell = LinkCell.keep(3, null, error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1); } catch (Throwable th) { throw LinkCell.pass(th); } }
 /**
  * Same steps as invokeSite0, using cell 4.
  */
 private static String invokeSite2(int arg0, long arg1) { LinkCell cell = LinkCell.cells.get(4); if (cell == null) { try { cell = LinkCell.keep(4, LinkCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { cell = LinkCell.keep(4, null, error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1); } catch (Throwable th) { throw LinkCell.pass(th); } }
 /**
  * Same steps as invokeSite0, using cell 5.
  */
 private static String invokeSite3(int arg0, long arg1) { LinkCell cell = LinkCell.cells.get(5); if (cell == null) { try { cell = LinkCell.keep(5, LinkCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { cell = LinkCell.keep(5, null, error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1); } catch (Throwable th) { throw LinkCell.pass(th); } }

public LinkedReflector2() {
  super(Constants.LINK_KIND);

// mapper and flags are linked only at a Config3 value of 35 or more; with a lower value they
// remain null.
if (Config3.getCachedValue() >= 35) {
  this.mapper = fieldLinkTyped(invokeSite0(6144, 298397551694435L), true, java.util.Map.class);
  this.flags = fieldLinkTyped(invokeSite1(6145, 298397551694435L), true, java.lang.Boolean.TYPE);
}

try {
  // Links a method that returns Constants.ELEMENT_TYPE and takes one int. indexer is final, so
  // this assignment must happen on every path that completes normally.
  this.indexer =  methodLink(invokeSite2(6146, 298397551694435L), true, Constants.ELEMENT_TYPE, new Class[] { java.lang.Integer.TYPE });
  if (Config3.getCachedValue() > 15) {
   // The threshold here is lower than for mapper and flags, so collector can be linked without
   // them.
   this.collector =  methodLink(invokeSite3(6147, 298397551694435L), true, java.lang.Iterable.class, new Class[] {});
  }
  return;
} catch (RenderException t) {
  // RenderException is rethrown as is; passThrough only makes the throw statement possible.
  throw passThrough(t);
}
  }

  /**
   * Returns the Class for a token's slot. Class.forName runs on the slot's decoded symbols text
   * only while the cache entry is still a String, and the Class is then cached so later calls skip
   * the lookup.
   */
  private static Class resolveClass(long arg0) {
    int index = decodeSlot(arg0); Object entry = cache[index];
    try {
      if (entry instanceof java.lang.String) {
        Class result = java.lang.Class.forName(symbols[index]);
        cache[index] = result;
        return result;
      }
    } catch (java.lang.Exception e) {
      // A Class.forName failure becomes a RuntimeException that carries only the cause's toString
      // text.
      throw new java.lang.RuntimeException(e.toString());
    }
    // Entries already resolved, including the int class seeded in slot 1, are returned directly.
    return (java.lang.Class) entry;
  }

  // Spec layout: owner class token, name, field type token, separated by char 8
  private static Field resolveField(long token) {
    int cell = decodeSlot(token); Object cached = cache[cell];
    if (cached instanceof java.lang.String) {
      java.lang.Class current; java.lang.Class type; java.lang.Class fieldType; java.lang.String name;
      java.lang.String spec = symbols[cell];
      // For a spec made of owner token text abc, a separator, count, a separator, then type token
      // text xyz: nameStart is 3, name spans 4 to 9, and argStart is 10. The type token runs to
      // the end of the string.
      int nameStart = spec.indexOf(8);
      // Tokens are base-36 text of a long. They are parsed back and resolved through resolveClass,
      // so classes come from the same cache.
      type = resolveClass(java.lang.Long.parseLong(spec.substring(0, nameStart), 36));
      int typeStart = nameStart + 1;
      int typeEnd = spec.indexOf(8, typeStart);
      name = spec.substring(typeStart, typeEnd);
      int argStart = typeEnd + 1;
      fieldType = resolveClass(java.lang.Long.parseLong(spec.substring(argStart), 36));
Field field;
      current = type;
      while(true) {
         // Only a field with exactly this name and an identical type Class matches.
         field = findDeclaredField(current, name, fieldType);
        if (field != null) {
          cache[cell] = field;
          return field;
        }
        // Each class's interfaces are searched, recursively through findField, before the walk
        // moves to its superclass.
        java.lang.Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
for (int i = 0; i < interfaces.length; i++) {
            field = findField(interfaces[i], name, fieldType);
            if (field != null) {
              cache[cell] = field;
return field;
            }

}
        }
        // Reaching Object without a match throws, naming the owner, the field type and the field
        // name.
        if (current.getName().equals("java.lang.Object")) {
          StringBuffer message = new java.lang.StringBuffer();
          message.append("NoSuchFieldException in ").append(type.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
          throw new java.lang.RuntimeException(message.toString());
        }
        // An interface has no superclass; in that case the walk continues from the class resolved
        // from a fixed token.
        if ((current = current.getSuperclass()) == null) current = resolveClass(239774564876862L);
      }
    }
    return (java.lang.reflect.Field) cached;
  }

  // Spec layout: owner class token, name, parameter type tokens, return type token, separated by char 8
  private static Method resolveMethod(long token) {
    int pos;
    int cell = decodeSlot(token); Object cached = cache[cell];
    if (cached instanceof java.lang.String) {
      java.lang.Class current; java.lang.Class declaring; java.lang.Class type; java.lang.String name;
      java.lang.String spec = symbols[cell];
      int nameStart = spec.indexOf(8);
      declaring = resolveClass(java.lang.Long.parseLong(spec.substring(0, nameStart), 36));
      int typeStart = nameStart + 1;
      int typeEnd = spec.indexOf(8, typeStart);
      name = spec.substring(typeStart, typeEnd);
      int argStart = typeEnd;
      int argCount = -1;
      // Counts the tokens after the name. Each token must be followed by a separator, including
      // the last one. For two parameter tokens and a return token, argCount ends at 3.
      do { ++argCount; ++argStart;  } while ((argStart = spec.indexOf(8, argStart)) > -1);
      // The last token is the return type, so args holds argCount minus one parameter classes. If
      // the name has no separator-terminated token after it, argCount is 0 and the size -1 throws
      // NegativeArraySizeException.
      java.lang.Class[] args = new java.lang.Class[argCount - 1];
      type = null;
      pos = typeEnd + 1;
for (int i = 0; i < argCount; i++) {
        // The assignment inside substring moves pos to the token's terminator, and ++pos steps
        // past it. After the loop, type holds the last token, the return type.
        String value = spec.substring(pos, pos = spec.indexOf(8, pos));
        type = resolveClass(java.lang.Long.parseLong(value, 36));
        if (i < args.length) args[i] = type;
        ++pos;
    }
Method method;
      current = declaring;
      while(true) {
        // Classes are searched first, up the superclass chain, matching name, exact return type
        // and exact parameter classes. Interfaces are tried only after this pass fails.
        method = findDeclaredMethod(current, name, type, args.length, args);
        if (method != null) {
          cache[cell] = method;
          return method;
        }
        else {
          // For an interface the superclass is null; the fixed token is resolved and the class
          // pass stops.
          if (current.getName().equals("java.lang.Object")) break;
          else if ((current = current.getSuperclass()) == null) { resolveClass(239774564876862L); break; }
        }
      }      current = declaring;
      // Second pass: from the declaring class upwards, each class's interfaces are searched
      // recursively with findMethod.
      while(true) {
        java.lang.Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
for (int i = 0; i < interfaces.length; i++) {
            method = findMethod(interfaces[i], name, type, args.length, args);
            if (method != null) {
              cache[cell] = method;
return method;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) break;
        else if ((current = current.getSuperclass()) == null) current = resolveClass(239774564876862L);
      }      StringBuffer message = new java.lang.StringBuffer();
      // If neither pass matches, the exception message reads like a signature: owner, return type,
      // name and parameter list.
      message.append("NoSuchMethodException in ").append(declaring.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');
for (int i = 0; i < args.length; i++) {
        message.append(args[i].getName());
        if (i+1 < args.length) message.append(", ");
      }
      message.append(')');
      throw new java.lang.RuntimeException(message.toString());
    }
    return (java.lang.reflect.Method) cached;
  }

  // The first char of the site name selects the kind of member access
  private static java.lang.invoke.MethodHandle resolveHandle(MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite callsite, String name, java.lang.invoke.MethodType type, long token) {
    char kind;
    java.lang.Class declaring;
    java.lang.Class fieldType;
    java.lang.invoke.MethodHandle result;
    java.lang.invoke.MethodType signature;
    java.lang.reflect.Field field = null;
    java.lang.reflect.Method method = null;
    // Kind chars 162, 106, 193 and 212 give an instance getter, instance setter, static getter and
    // static setter. 120 gives a virtual call, 205 a static call, and any other char uses
    // findSpecial with the declaring class as caller.
    kind = name.charAt(0);
    try {
      if (kind == 162 || kind == 106 || kind == 193 || kind == 212) {
        field = resolveField(token);
        // Handles are looked up on the member's declaring class and its own name, not the
        // call-site name, so an inherited member binds where it is declared.
        declaring = field.getDeclaringClass();
        name = field.getName();
        fieldType = field.getType();
        if (kind == 162) result = lookup.findGetter(declaring, name, fieldType);
        else if (kind == 106) result = lookup.findSetter(declaring, name, fieldType);
        else if (kind == 193) result = lookup.findStaticGetter(declaring, name, fieldType);
        else result = lookup.findStaticSetter(declaring, name, fieldType);
      } else {
        method = resolveMethod(token);
        declaring = method.getDeclaringClass();
        name = method.getName();
        // The MethodType is rebuilt from the reflected method's return and parameter types.
        signature = java.lang.invoke.MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == 120) result = lookup.findVirtual(declaring, name, signature);
        else if (kind == 205) result = lookup.findStatic(declaring, name, signature);
        else result = lookup.findSpecial(declaring, name, signature, declaring);
      }

      // Adds a long parameter at the last position so the handle accepts the token every site
      // passes last. For a static int getter and site type (long) to int, the getter's () to int
      // becomes (long) to int.
      result = MethodHandles.dropArguments(result, type.parameterCount() - 1, java.lang.Long.TYPE);
      return result;

    } catch (java.lang.Exception e) {
      // Only Exceptions are caught, so Errors from resolution pass through. The message names the
      // exception class, the member found so far (or null), and the cause text.
      StringBuilder message = new StringBuilder();
      message.append(e.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(e.toString());
      throw new java.lang.RuntimeException(message.toString());
    }
  }

  /**
   * Searches depth first: the class's own declared methods, then each interface in declaration
   * order, recursing into its superinterfaces. Returns null when nothing matches.
   */
  private static java.lang.reflect.Method findMethod(java.lang.Class current, java.lang.String name, java.lang.Class type, int params, java.lang.Class[] args) {
    java.lang.reflect.Method method = findDeclaredMethod(current, name, type, params, args);
    if (method != null) return method;
    java.lang.Class[] interfaces = current.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        method = findMethod(interfaces[i], name, type, params, args);
        if (method != null) return method;
      }
    }
    return null;
  }

  /**
   * Matching is by Class identity, so a boxed type never matches its primitive. The inner loop
   * returns once all params parameters have compared equal, which also covers zero parameters.
   */
  private static java.lang.reflect.Method findDeclaredMethod(java.lang.Class current, java.lang.String name, java.lang.Class type, int params, java.lang.Class[] args) {
    java.lang.reflect.Method[] methods = current.getDeclaredMethods();
    for (java.lang.reflect.Method method : methods) {
      if (!method.getName().equals(name)) continue;
      if (method.getReturnType() != type) continue;
      java.lang.Class[] parameters = method.getParameterTypes();
      if (parameters.length != params) continue;
      for (int j = 0; ; j++) { if (j >= params) return method;
        if (parameters[j] != args[j]) break;
      }
    }
    return null;
  }

  /**
   * Same depth-first order as findMethod: own declared fields first, then each interface
   * recursively.
   */
  private static java.lang.reflect.Field findField(java.lang.Class current, java.lang.String name, java.lang.Class type) {
    java.lang.reflect.Field field = findDeclaredField(current, name, type);
    if (field != null) return field;
    java.lang.Class[] interfaces = current.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        field = findField(interfaces[i], name, type);
        if (field != null) return field;
      }
    }
    return null;
  }

  /**
   * getDeclaredFields includes private fields but not inherited ones; both the name and the exact
   * type Class must match.
   */
  private static java.lang.reflect.Field findDeclaredField(java.lang.Class current, java.lang.String name, java.lang.Class type) {
    java.lang.reflect.Field[] fields = current.getDeclaredFields();
    for (java.lang.reflect.Field field : fields) {
      if (field.getName().equals(name)) {
        if (field.getType() == type) {
          return field;
        }
      }
    }
    return null;
  }

  // Takes the slot index from the top bits of the token and deciphers its symbol on first use
  private static int decodeSlot(long slot) {
    // The slot number is the token's top 18 bits. A slot that is already decoded, or whose cache
    // entry is no longer a String, returns at once.
    int number = (int) (slot >>> 46); if (symbols[number] != null) return number;
    Object cached = cache[number];
    if (!(cached instanceof java.lang.String)) return number;
    // Six bits starting at bit 42 pick, through the switch, the amount subtracted from every key.
    // A selector of 63 falls through to the default.
    int shift = (int) ((slot >>> 42) & 0x003f);
    switch (shift) {
      case 0: shift = 38; break;
      case 1: shift = 45; break;
      case 2: shift = 37; break;
      case 3: shift = 14; break;
      case 4: shift = 18; break;
      case 5: shift = 43; break;
      case 6: shift = 42; break;
      case 7: shift = 48; break;
      case 8: shift = 25; break;
      case 9: shift = 36; break;
      case 10: shift = 60; break;
      case 11: shift = 52; break;
      case 12: shift = 33; break;
      case 13: shift = 0; break;
      case 14: shift = 61; break;
      case 15: shift = 8; break;
      case 16: shift = 44; break;
      case 17: shift = 5; break;
      case 18: shift = 35; break;
      case 19: shift = 26; break;
      case 20: shift = 50; break;
      case 21: shift = 32; break;
      case 22: shift = 34; break;
      case 23: shift = 16; break;
      case 24: shift = 22; break;
      case 25: shift = 49; break;
      case 26: shift = 56; break;
      case 27: shift = 12; break;
      case 28: shift = 31; break;
      case 29: shift = 11; break;
      case 30: shift = 1; break;
      case 31: shift = 55; break;
      case 32: shift = 29; break;
      case 33: shift = 58; break;
      case 34: shift = 57; break;
      case 35: shift = 3; break;
      case 36: shift = 7; break;
      case 37: shift = 9; break;
      case 38: shift = 53; break;
      case 39: shift = 2; break;
      case 40: shift = 62; break;
      case 41: shift = 51; break;
      case 42: shift = 41; break;
      case 43: shift = 23; break;
      case 44: shift = 54; break;
      case 45: shift = 47; break;
      case 46: shift = 17; break;
      case 47: shift = 59; break;
      case 48: shift = 28; break;
      case 49: shift = 39; break;
      case 50: shift = 4; break;
      case 51: shift = 15; break;
      case 52: shift = 40; break;
      case 53: shift = 24; break;
      case 54: shift = 19; break;
      case 55: shift = 20; break;
      case 56: shift = 30; break;
      case 57: shift = 27; break;
      case 58: shift = 13; break;
      case 59: shift = 10; break;
      case 60: shift = 6; break;
      case 61: shift = 63; break;
      case 62: shift = 21; break;
      default: shift = 46;
    }
    int[] keys = new int[6];
    // Key 0 takes bits 35 to 41 and key 5 takes bits 0 to 6. Each 7-bit value minus the amount is
    // wrapped into 0 to 127: a value of 10 with amount 38 gives -28, plus 128, which is 100.
    for (int index = 0; index < 6; index++) { int value = (int) ((slot >>> (7 * (5 - index))) & 0x007f) - shift; if (value < 0) value += 128; keys[index] = value; }
    char[] data = ((java.lang.String) cached).toCharArray();
for (int index = 0; index < data.length; index++) {
      // Keys repeat every six chars. A zero key stops the loop and leaves the remaining chars as
      // they were.
      int value = keys[index % keys.length]; if (value == 0) break;
      data[index] ^= value;
    }
    // The result goes into symbols, which the early return checks, so each slot is decoded once
    // per class load.
    symbols[number] = new java.lang.String(data); return number;
  }

  /**
   * Throws any Throwable without declaring it, since the cast to T is erased. Callers write throw
   * rethrowUnchecked(th) to satisfy the compiler.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
    throw (T) th;
  }

}
