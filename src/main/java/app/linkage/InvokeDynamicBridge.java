/*
 * Resolves class, field and method references from keyed, masked string tables, and links
 * invokedynamic call sites to direct method handles the first time each one runs. linkSite gives a
 * fresh MutableCallSite a target that hands all arguments to the static handle from invokeMethod,
 * whose signature matches bootstrapCall. On that first call, createHandle picks a field or method
 * via resolveField or resolveMethod, which use decodeString and resolveClass, and then retargets
 * the site. The static arrays strings and cache are shared by index: a cache slot holds a String
 * until it is replaced by the resolved Class, Field or Method. CallSiteCell lazily keeps bootstrap
 * handles and call sites, and instances reach their BaseLink-built dispatcher and reader through
 * invokeThrough and loadThrough.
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

public class InvokeDynamicBridge extends BaseLink {
    /**
     * Built per instance by BaseLink.methodLink after the super constructor returns; the String
     * passed as its name comes from stringSite0.
     */
    private ReflectiveInvoker3 dispatcher = methodLink(stringSite0(2540, 282252418092240L), true, Constants.DISPATCH_RESULT_TYPE, new Class[]{Constants.DISPATCH_ARGUMENT_TYPE});
    /**
     * Unmasked text per table slot, filled in lazily by decodeString; a non-null entry means that
     * slot is already unmasked.
     */
    private static final String[] strings = new String[5];
    /**
     * Per-slot state: a masked String until the slot is resolved, then the Class, Field or Method
     * it names.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Built per instance by BaseLink.fieldLinkIn, with a name from stringSite1; read only through
     * load.
     */
    private FieldAccessor reader = fieldLinkIn(Constants.READER_VALUE_TYPE, stringSite1(2541, 282252418092240L), true, Constants.LINKED_TYPE);

    static {
        // Must stay below the declarations of strings and cache, because static initializers run
        // in text order and initTables writes into both arrays.
        initTables();
    }

    /**
     * Searches c's own declared methods first, then each superinterface depth-first in
     * getInterfaces order, and returns the first exact match or null. Superclasses are not visited
     * here.
     */
    private static Method findMethod(Class c, String name, Class returnType, int paramCount, Class[] params) {
        Method method = matchMethod(c, name, returnType, paramCount, params);
        if (method != null) {
            return method;
        }
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i1 = 0; i1 < interfaces.length; i1++) {
                Method method1 = findMethod(interfaces[i1], name, returnType, paramCount, params);
                if (method1 != null) {
                    return method1;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first declared field whose name matches and whose type is the identical Class
     * object; inherited fields are not considered.
     */
    private static Field findDeclaredField(Class c, String name, Class type) {
        Field[] fields = c.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Unmasks the slot for key, and if that slot still holds a String, loads the class by name and
     * caches it so later calls skip Class.forName.
     */
    private static Class resolveClass(long key) {
        Object o = null;
        int index = decodeString(key);
        Object value = cache[index];
        try {
            if (value instanceof String) {
                Class c = Class.forName(strings[index]);
                cache[index] = c;
                return c;
            }
        } catch (Exception e) {
            // Only the exception text is kept, not the exception as cause, so the original stack
            // trace is lost.
            throw new RuntimeException(e.toString());
        }
        // Reached when the slot was already resolved; the cast assumes the slot holds a Class and
        // not a Field or Method.
        return (Class) value;
    }

    private Object load(Object o) {
        return reader.getObject(o);
    }

    private Object dispatch(Object o, Object o1) {
        return dispatcher.invokeObjectResult(o, o1);
    }

    // Unmasks the cached entry at the key's index into strings and returns that index.
    private static int decodeString(long key) {
        // The slot index is the top 18 bits of the key; for example, a key with value 3 in bits 46
        // and up uses slot 3.
        int index = (int) (key >>> 46);
        // Each slot is unmasked at most once; later calls return straight away.
        if (strings[index] != null) {
            return index;
        }
        Object value = cache[index];
        // A slot that already holds a resolved object has nothing to unmask.
        if (!(value instanceof String)) {
            return index;
        }
        int base = 0;
        // Bits 42 to 47 select a shift from this table; value 63 falls to the default of 1. These
        // bits overlap the two lowest index bits.
        switch ((int) (key >>> 42 & 63)) {
            case 0: base = 2; break;
            case 1: base = 33; break;
            case 2: base = 30; break;
            case 3: base = 17; break;
            case 4: base = 63; break;
            case 5: base = 9; break;
            case 6: base = 62; break;
            case 7: base = 22; break;
            case 8: base = 0; break;
            case 9: base = 40; break;
            case 10: base = 50; break;
            case 11: base = 6; break;
            case 12: base = 12; break;
            case 13: base = 16; break;
            case 14: base = 39; break;
            case 15: base = 57; break;
            case 16: base = 18; break;
            case 17: base = 51; break;
            case 18: base = 5; break;
            case 19: base = 19; break;
            case 20: base = 60; break;
            case 21: base = 24; break;
            case 22: base = 38; break;
            case 23: base = 35; break;
            case 24: base = 25; break;
            case 25: base = 14; break;
            case 26: base = 20; break;
            case 27: base = 36; break;
            case 28: base = 27; break;
            case 29: base = 49; break;
            case 30: base = 48; break;
            case 31: base = 37; break;
            case 32: base = 45; break;
            case 33: base = 52; break;
            case 34: base = 34; break;
            case 35: base = 54; break;
            case 36: base = 61; break;
            case 37: base = 59; break;
            case 38: base = 29; break;
            case 39: base = 31; break;
            case 40: base = 15; break;
            case 41: base = 56; break;
            case 42: base = 53; break;
            case 43: base = 3; break;
            case 44: base = 42; break;
            case 45: base = 4; break;
            case 46: base = 26; break;
            case 47: base = 46; break;
            case 48: base = 13; break;
            case 49: base = 47; break;
            case 50: base = 28; break;
            case 51: base = 32; break;
            case 52: base = 43; break;
            case 53: base = 23; break;
            case 54: base = 44; break;
            case 55: base = 21; break;
            case 56: base = 58; break;
            case 57: base = 10; break;
            case 58: base = 55; break;
            case 59: base = 11; break;
            case 60: base = 8; break;
            case 61: base = 41; break;
            case 62: base = 7; break;
            default: base = 1; break;
        }
        int shift = base;
        int[] keys = new int[6];
        for (int k = 0; k < 6; k++) {
            // Splits bits 0 to 41 into six 7-bit groups, high group first, and subtracts the shift
            // modulo 128; e.g. a group of 5 with shift 9 gives 5 - 9 + 128 = 124.
            int key0 = (int) (key >>> 7 * (5 - k) & 127) - shift;
            if (key0 < 0) {
                key0 += 128;
            }
            keys[k] = key0;
        }
        char[] chars = ((String) value).toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int key1 = keys[k % keys.length];
            // A zero mask value ends unmasking, so the remaining characters are kept as they are.
            if (key1 == 0) {
                break;
            }
            // The six mask values repeat over the text: character k uses keys[k % 6].
            chars[k] = (char) (chars[k] ^ key1);
        }
        strings[index] = new String(chars);
        return index;
    }

    /**
     * Call-site bootstrap: returns a site whose first invocation runs the resolver and then
     * replaces the site's own target.
     */
    private static CallSite linkSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // Collects every call argument into one Object[], so a single resolver signature
            // serves call sites of any arity.
            MethodHandle bootstrap = invokeMethod().asCollector(Object[].class, type.parameterCount());
            // Binds the lookup, the site itself, the call name and the call type ahead of the
            // collected array, so the resolver can retarget this exact site.
            bootstrap = MethodHandles.insertArguments(bootstrap, 0, lookup, site, name, type);
            // explicitCastArguments converts the generic Object parameters and result to the call
            // site's declared types, which setTarget requires.
            site.setTarget(MethodHandles.explicitCastArguments(bootstrap, type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Resolves a slot to a Field, caching it in the slot. The unmasked text holds three parts
     * separated by char 8: owner class key, field name, field type key.
     */
    private static Field resolveField(long key) {
        int index = decodeString(key);
        Object value = cache[index];
        if (value instanceof String) {
            String spec = strings[index];
            int sep = spec.indexOf(8);
            // Class keys are written in base 36 and are resolved through their own slots, so types
            // shared by many members are loaded only once.
            Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
            sep++;
            int sep2 = spec.indexOf(8, sep);
            String name = spec.substring(sep, sep2);
            sep2++;
            Class type = resolveClass(Long.parseLong(spec.substring(sep2), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                // Interfaces are searched before the superclass, and recursively through
                // superinterfaces by findField.
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findField(interfaces[i], name, type);
                        if (field != null) {
                            cache[index] = field;
                            return field;
                        }
                    }
                }
                // The walk ends with an exception once java.lang.Object has been searched without
                // a match.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer().append("NoSuchFieldException in ");
                    msg.append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(msg.toString());
                }
                current = current.getSuperclass();
                // A null superclass, as for an interface, is replaced by the class resolved from a
                // fixed key so the walk can continue.
                if (current == null) {
                    current = resolveClass(213429581449288L);
                }
            }
        }
        return (Field) value;
    }

    /**
     * Static entry point that reads through the instance's reader accessor.
     */
    static Object loadThrough(InvokeDynamicBridge bridge, Object o) {
        return bridge.load(o);
    }

    // The first character of the call name selects a field getter/setter or a method lookup kind.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key) {
        char opCode = name.charAt(0);
        Object o = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // These four opcode characters choose field access; any other first character resolves
            // a method.
            if (opCode == 209 || opCode == 36 || opCode == 'J' || opCode == 210) {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (opCode == 209) {
                    handle = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (opCode == 36) {
                    handle = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (opCode == 'J') {
                    handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // findVirtual adds the receiver as the handle's first parameter; findStatic below
                // does not.
                if (opCode == 186) {
                    handle = lookup.findVirtual(declaringClass, methodName, methodType);
                } else if (opCode == 113) {
                    handle = lookup.findStatic(declaringClass, methodName, methodType);
                } else {
                    // Every other opcode becomes findSpecial with the declaring class as the
                    // special caller, giving a non-virtual call.
                    handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
                }
            }
            // The call site's last parameter is the long key, so a trailing long parameter is
            // added and ignored, making the handle's arity match the call type.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message names the field or method being linked, or " null " if the failure
            // happened before either was resolved.
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The instance fields dispatcher and reader are set up after this super call returns.
     */
    public InvokeDynamicBridge() {
        super(Constants.LINKED_TYPE);
    }

    /**
     * Same depth-first interface search as findMethod, but for fields; returns null if nothing
     * matches.
     */
    private static Field findField(Class c, String name, Class type) {
        Field field = findDeclaredField(c, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = c.getInterfaces();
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
     * Static entry point that calls through the instance's dispatcher.
     */
    static Object invokeThrough(InvokeDynamicBridge bridge, Object o, Object o1) {
        return bridge.dispatch(o, o1);
    }

    /**
     * Slot 1 starts out resolved as the primitive int class, so resolveClass returns it without
     * Class.forName; the other slots start as Strings.
     */
    private static void initTables() {
        Object[] objArr = cache;
        objArr[0] = "";
        objArr[1] = Integer.TYPE;
        strings[1] = "java/lang/Integer";
        objArr[2] = "";
        objArr[3] = "";
        objArr[4] = "";
    }

    /**
     * Needs an identical name, return type, parameter count and each parameter Class; the first
     * such declared method wins. With paramCount 0, the first name and return-type match is
     * returned.
     */
    private static Method matchMethod(Class c, String name, Class returnType, int paramCount, Class[] params) {
        Method[] methods = c.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int i1 = 0;
                    while (true) {
                        if (i1 >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[i1] != params[i1]) {
                            break;
                        }
                        i1++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs once per call site: builds the handle from the last argument, which the collector has
     * boxed as a Long, installs it, and serves this first call with it.
     */
    private static Object bootstrapCall(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = createHandle(lookup, callSite, name, type, ((Long) args[args.length - 1]).longValue());
            // After retargeting, later calls go straight to the resolved member without coming
            // back here.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The spread covers every argument, key included, which the handle accepts and drops
            // through its added trailing long parameter.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable th) {
            // Rethrows any Throwable unchanged, checked ones included, with no wrapping.
            throw rethrow(th);
        }
    }

    /**
     * Resolves a slot to a Method and caches it. The text is an owner key, a name, then type keys,
     * each ending in char 8: parameter types first, the return type last.
     */
    private static Method resolveMethod(long key) {
        int index = decodeString(key);
        Object value = cache[index];
        if (value instanceof String) {
            String spec = strings[index];
            int sep = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
            sep++;
            int sep2 = spec.indexOf(8, sep);
            String name = spec.substring(sep, sep2);
            // Counts the separators after the name, which is the number of type keys; e.g.
            // "A\bm\bP\bR\b" gives i = 2, so one parameter P and return type R.
            int i = -1;
            int i1 = sep2;
            do {
                i++;
                i1++;
            } while ((i1 = spec.indexOf(8, i1)) > -1);
            // The last type key is the return type, so there is one parameter fewer than keys;
            // every key must end with a separator, or substring fails.
            Class[] params = new Class[i - 1];
            Class returnType = null;
            int pos = sep2 + 1;
            for (int k = 0; k < i; k++) {
                int sep3 = spec.indexOf(8, pos);
                returnType = resolveClass(Long.parseLong(spec.substring(pos, sep3), 36));
                // returnType is overwritten on each pass, so after the loop it holds the last key.
                if (k < params.length) {
                    params[k] = returnType;
                }
                pos = sep3 + 1;
            }
            Class current = owner;
            while (true) {
                // First pass: declared methods only, walking up the superclass chain to
                // java.lang.Object.
                Method method = matchMethod(current, name, returnType, params.length, params);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(213429581449288L);
                    break;
                }
            }
            // Second pass: starting again at the owner, searches the interfaces of each class in
            // the chain, including superinterfaces through findMethod.
            Class scan = owner;
            while (true) {
                Class[] interfaces = scan.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; k++) {
                        Method method = findMethod(interfaces[k], name, returnType, params.length, params);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (scan.getName().equals("java.lang.Object")) {
                    break;
                }
                scan = scan.getSuperclass();
                if (scan == null) {
                    scan = resolveClass(213429581449288L);
                }
            }
            // The message lists owner, return type, name and parameter types, so a failed link
            // shows the full signature searched.
            StringBuffer msg = new StringBuffer().append("NoSuchMethodException in ");
            msg.append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int k = 0;
            while (k < params.length) {
                msg.append(params[k].getName());
                k++;
                if (k < params.length) {
                    msg.append(", ");
                }
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        }
        return (Method) value;
    }

    /**
     * Generic sneaky throw: the cast is erased, so checked exceptions pass through unchecked. The
     * RuntimeException return type lets callers write throw rethrow(th).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Builds its call site once (cell 0) from the bootstrap handle with type (int, long) ->
     * String, then calls it with index and key.
     */
    private static String stringSite0(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                // A LinkageError from bootstrapping is cached too, so every later call throws the
                // same error instead of retrying.
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapMethod(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long) arguments and a String cast, which match
            // stringType; changing either gives WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    /**
     * Looks up the static bootstrap handle once and keeps it in cell 1, shared by both string
     * sites.
     */
    private static MethodHandle bootstrapMethod() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicBridge.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError and cached.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Standard call-site bootstrap shape: lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same as stringSite0 but with its own call site in cell 2.
     */
    private static String stringSite1(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapMethod(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    /**
     * Looks up, once, the static handle with invokeType's signature and keeps it in cell 3;
     * linkSite binds its first four arguments.
     */
    private static MethodHandle invokeMethod() {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, MethodHandles.lookup().findStatic(InvokeDynamicBridge.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCell.keep(3, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches bootstrapCall's parameters: lookup, site, name, type, collected arguments.
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * One write-once slot holding either a value or the LinkageError that stopped it from being
     * made.
     */
    private static final class CallSiteCell {
        /**
         * Slots: 0 and 2 are the two string call sites, 1 the bootstrap handle, 3 the resolver
         * handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first cell stored; if threads race, the loser's cell is
         * dropped and everyone gets the stored one.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error on each call, so a failed link fails the same way every time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks the result; any non-Error
         * failure becomes BootstrapMethodError, as with invokedynamic.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, and the site's target must have
                // exactly that type.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * If the cause is already a LinkageError it is returned as is; otherwise the exception
         * maps to the nearest LinkageError, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError error;
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            error = new IncompatibleClassChangeError(exception.getMessage());
            // These checks override the default in turn; the exception types are separate, so at
            // most one of them applies.
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // Keeps the underlying cause if there is one, else the exception itself, so the trace
            // is kept.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as the outer rethrow, used for failures from the string call
         * sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
