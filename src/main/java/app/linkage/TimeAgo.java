/*
 * Formats dates as relative phrases built from a unit count and text fragments, and as short and
 * long absolute strings through two SimpleDateFormat instances. Every fragment and both format
 * patterns come from lookupString calls, each of which links a call site once through a bootstrap
 * handle kept in a CallSiteLinkage cell and then invokes that site's target with an int id and a
 * long value. The first invocation of a site runs invokeSite, which resolves a field or method
 * from a packed token and retargets the site so that later calls go straight to the resolved
 * handle. Resolution shares two per-slot tables: resolvedCache holds either a String entry
 * (unresolved) or the resolved Class, Field or Method, and decodedNames holds each slot's decoded
 * text. The static initializer fills those tables before building the formats, because the pattern
 * lookups already take this path.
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Human-readable relative timestamps.
 */
public class TimeAgo {

    /**
     * Per-slot resolution state: a String entry means the slot is unresolved, and the resolvers
     * replace it in place with the Class, Field or Method it names, so instanceof String is the
     * only unresolved test.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text for each slot, null until decodeSlot fills it; a non-null entry makes
     * decodeSlot skip decoding.
     */
    private static final String[] decodedNames = new String[5];
    private static final DateFormat dateFormat;
    private static final DateFormat timeFormat;

    static {
        // Must run before the two lookups below so that the slot tables exist when member
        // resolution reads them.
        initTables();
        dateFormat = new SimpleDateFormat(lookupString0(2632, 310008989733735L));
        timeFormat = new SimpleDateFormat(lookupString1(2633, 310008989733735L));
    }

    /**
     * Picks the first range the elapsed time falls into and truncates by integer division, so
     * 125000 ms gives m = 2 and 119999 ms gives m = 1 (the singular form). A null date fails at
     * getTime with a NullPointerException.
     */
    public static String relativeTime(Date date) {
        long diffMs = System.currentTimeMillis() - date.getTime();
        try {
            // A date in the future makes diffMs negative, so it also takes this branch.
            if (diffMs < 1000) return lookupString2(2619, 310008989733735L);
            if (diffMs < 60_000) {
                long s = diffMs / 1000;
                // s is 1 to 59 here; when s is 1 the plural fragment is replaced by an empty
                // string.
                return s + lookupString3(2620, 310008989733735L) + (s == 1 ? "" : lookupString4(2621, 310008989733735L)) + lookupString5(2622, 310008989733735L);
            }
            if (diffMs < 3_600_000) {
                long m = diffMs / 60_000;
                return m + lookupString6(2623, 310008989733735L) + (m == 1 ? "" : lookupString7(2624, 310008989733735L)) + lookupString8(2625, 310008989733735L);
            }
            if (diffMs < 86_400_000) {
                long h = diffMs / 3_600_000;
                return h + lookupString9(2626, 310008989733735L) + (h == 1 ? "" : lookupString10(2627, 310008989733735L)) + lookupString11(2628, 310008989733735L);
            }
            // No upper bound applies: 90000000 ms gives 1 day, and any larger gap keeps counting
            // days.
            long days = diffMs / 86_400_000;
            return days + lookupString12(2629, 310008989733735L) + (days == 1 ? "" : lookupString13(2630, 310008989733735L)) + lookupString14(2631, 310008989733735L);
        } catch (HookException e) {
            throw passThrough(e);
        }
    }

    public static String formatShort(Date date) {
        // Shares one formatter across calls; it is built in the static initializer from a
        // looked-up pattern.
        return timeFormat.format(date);
    }

    public static String formatLong(Date date) {
        return dateFormat.format(date);
    }

    /**
     * Holds the outcome of linking one cell, either a value or the LinkageError it failed with.
     * Cell 0 and cells 2 to 15 belong to the string sites, cell 1 to the bootstrap handle and cell
     * 16 to the invokeSite handle, which fills all 17 cells.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(17);

        final Object value;
        /**
         * Keeping the error lets every later get rethrow the same failure instead of linking
         * again.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell; when two threads race, both get back
         * whichever linkage landed first and the other is dropped.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type), then requires a CallSite whose target type
         * equals arguments[2], the expected site type; a mismatch raises WrongMethodTypeException.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (
                    bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class
                ) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A cause that is already a
         * LinkageError is returned as is; otherwise the default is IncompatibleClassChangeError,
         * and the later checks replace it, so a NoSuchMethodException becomes a NoSuchMethodError
         * whose cause is the exception itself when it has no cause of its own.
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
         * The cast to T is erased, so checked throwables escape without being declared or wrapped;
         * it never returns normally, and the return type only lets callers write throw pass(x).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Slot 1 is preset to the int class with its name already filled, so decodeSlot returns early
     * for it and resolveClass returns the cached class directly. The other four slots hold String
     * entries and are treated as unresolved.
     */
    private static void initTables() {
        Object[] cache = resolvedCache;

        cache[0] = "";
        cache[1] = Integer.TYPE;
        decodedNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Packed entry: owner class token, field name and field type token, separated by '\b'.
    private static Field resolveField(long token) {
        // Makes sure decodedNames[slot] holds the packed text before it is split below.
        int slot = decodeSlot(token);
        Object cached = resolvedCache[slot];

        // A slot that already holds a Field returns it without parsing again.
        if (!(cached instanceof String)) {
            return (Field) cached;
        }

        String packed = decodedNames[slot];

        // The separator is char 8 ('\b'); each class token is parsed as a base-36 long and
        // resolved through its own slot.
        int end = packed.indexOf(8);
        Class owner = resolveClass(Long.parseLong(packed.substring(0, end), 36));
        int start = end + 1;

        end = packed.indexOf(8, start);
        String name = packed.substring(start, end);
        start = end + 1;

        Class type = resolveClass(Long.parseLong(packed.substring(start), 36));
        Class current = owner;

        // Search order: fields declared on the current class, then its interfaces depth-first,
        // then the superclass, up to and including Object. Only an exact name and an identical
        // type match.
        while (true) {
            Field resolved = findDeclaredField(current, name, type);
            if (resolved != null) {
                resolvedCache[slot] = resolved;
                return resolved;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    resolved = findFieldInHierarchy(interfaces[i], name, type);
                    if (resolved != null) {
                        resolvedCache[slot] = resolved;
                        return resolved;
                    }
                }
            }

            // Object is checked before the loop stops, so its own fields are still searched.
            if (current.getName().equals("java.lang.Object")) {
                break;
            }

            current = current.getSuperclass();
            // getSuperclass is null when the current class is an interface; the walk then
            // continues from the class resolved from a fixed token.
            if (current == null) {
                current = resolveClass(262568669721123L);
            }
        }

        // An unmatched field is reported as a RuntimeException naming the owner, type and field
        // name.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ");
        sb.append(owner.getName()).append(' ');
        sb.append(type.getName()).append(' ');
        sb.append(name);
        throw new RuntimeException(sb.toString());
    }

    /**
     * Returns the first declared field with the same name and the identical type, or null;
     * inherited fields are not seen here.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();

        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    /**
     * Walks superinterfaces depth-first, returning the first match found.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field resolved = findDeclaredField(owner, name, type);
        if (resolved != null) {
            return resolved;
        }

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field parent = findFieldInHierarchy(interfaces[i], name, type);
                if (parent != null) {
                    return parent;
                }
            }
        }

        return null;
    }

    // The top bits of the token select the slot; the rest form the XOR key used to decode its name once.
    private static int decodeSlot(long token) {
        int slot = (int) (token >>> 46);
        if (decodedNames[slot] != null) {
            return slot;
        }
        if (!(resolvedCache[slot] instanceof String)) {
            return slot;
        }
        int base = 0;
        // Bits 42 to 47 select a base from this table, with 63 falling to the default.
        switch ((int) (token >>> 42) & 0x3f) {
            case 0: base = 25; break;
            case 1: base = 42; break;
            case 2: base = 26; break;
            case 3: base = 63; break;
            case 4: base = 58; break;
            case 5: base = 22; break;
            case 6: base = 8;  break;
            case 7: base = 0;  break;
            case 8: base = 41; break;
            case 9: base = 14; break;
            case 10: base = 55; break;
            case 11: base = 37; break;
            case 12: base = 28; break;
            case 13: base = 21; break;
            case 14: base = 50; break;
            case 15: base = 47; break;
            case 16: base = 31; break;
            case 17: base = 38; break;
            case 18: base = 6; break;
            case 19: base = 7; break;
            case 20: base = 2; break;
            case 21: base = 17; break;
            case 22: base = 61; break;
            case 23: base = 29; break;
            case 24: base = 36; break;
            case 25: base = 49; break;
            case 26: base = 56; break;
            case 27: base = 24; break;
            case 28: base = 54; break;
            case 29: base = 20; break;
            case 30: base = 51; break;
            case 31: base = 4;  break;
            case 32: base = 48; break;
            case 33: base = 62; break;
            case 34: base = 13; break;
            case 35: base = 40; break;
            case 36: base = 53; break;
            case 37: base = 52; break;
            case 38: base = 3;  break;
            case 39: base = 18; break;
            case 40: base = 23; break;
            case 41: base = 27; break;
            case 42: base = 10; break;
            case 43: base = 19; break;
            case 44: base = 32; break;
            case 45: base = 35; break;
            case 46: base = 9;  break;
            case 47: base = 39; break;
            case 48: base = 45; break;
            case 49: base = 44; break;
            case 50: base = 59; break;
            case 51: base = 11; break;
            case 52: base = 30; break;
            case 53: base = 16; break;
            case 54: base = 12; break;
            case 55: base = 46; break;
            case 56: base = 60; break;
            case 57: base = 43; break;
            case 58: base = 33; break;
            case 59: base = 1;  break;
            case 60: base = 5;  break;
            case 61: base = 34; break;
            case 62: base = 57; break;
            default: base = 15; break;
        }

        // Six 7-bit groups from the low 42 bits, highest group first, each have the base
        // subtracted modulo 128; a group of 5 with a base of 20 gives 5 - 20 + 128 = 113.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int rawKey = (int) (token >>> (7 * (5 - i)) & 0x7f) - base;
            if (rawKey < 0) {
                rawKey += 128;
            }

            keys[i] = rawKey;
        }

        char[] value = ((String) resolvedCache[slot]).toCharArray();
        // Characters are XORed with the keys in turn, cycling every six characters.
        for (int i = 0; i < value.length; i++) {
            int key = keys[i % keys.length];
            // The first zero key ends decoding, leaving that character and all later ones
            // unchanged.
            if (key == 0) {
                break;
            }
            value[i] ^= key;
        }

        // Only the decoded text is stored; resolvedCache keeps its String entry until a resolver
        // replaces it.
        decodedNames[slot] = new String(value);
        return slot;
    }

    /**
     * Returns its argument unchanged so the caller can throw it.
     */
    private static HookException passThrough(HookException e) {
        return e;
    }

    /**
     * Loads the class named by the slot's decoded text with Class.forName and caches it in
     * resolvedCache; later calls return the cached class.
     */
    private static Class resolveClass(long token) {
        Object cached = null;
        int slot = decodeSlot(token);
        cached = resolvedCache[slot];

        try {
            // A non-String entry was resolved earlier and falls through to the cast below.
            if (cached instanceof String) {
                String name = decodedNames[slot];
                Class resolved = Class.forName(name);
                resolvedCache[slot] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            // A failed load is rethrown as a RuntimeException that carries only the exception's
            // text, not the exception as its cause.
            throw new RuntimeException(e.toString());
        }

        return (Class) cached;
    }

    // The first character of the site name selects field access or the kind of method invocation.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long packedToken) {
        char code = name.charAt(0);
        Object kind = null;
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            if (code == '\u00d8' || code == '\u00d9' || code == 'u' || code == '\u00f1') {
                field = resolveField(packedToken);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();

                if (code == '\u00d8') {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (code == '\u00d9') {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (code == 'u') {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(packedToken);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (code == '\u00d2') {
                    handle = lookup.findVirtual(owner, methodName, methodType);
                } else if (code == 'v') {
                    handle = lookup.findStatic(owner, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }

            // Call sites pass a trailing long token, so a dummy long parameter is inserted before
            // the last position; for a site type (int,long)String and a static (int)String method
            // the index is 1 and the result is (int,long)String.
            int tsLongIndex = type.parameterCount() - 1;
            return MethodHandles.dropArguments(handle, tsLongIndex, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append(field != null
                ? field.toString()
                : (method != null ? method.toString() : " null "));
            sb.append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Depth-first search through an interface and its superinterfaces, using the same exact match
     * as findDeclaredMethod.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method resolved = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (resolved != null) {
            return resolved;
        }

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method parent = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (parent != null) {
                    return parent;
                }
            }
        }

        return null;
    }
    /**
     * Matches the name, the identical return type and the parameter types one by one with ==,
     * returning the first declared match or null; inherited methods are not seen here.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();

        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] methodParameterTypes = method.getParameterTypes();
                if (methodParameterTypes.length == parameterCount) {
                    boolean matches = true;

                    for (int i = 0; i < parameterCount; i++) {
                        if (methodParameterTypes[i] != parameterTypes[i]) {
                            matches = false;
                            break;
                        }
                    }

                    if (matches) {
                        return method;
                    }
                }
            }
        }

        return null;
    }
    // Packed entry: owner class token, method name, parameter type tokens and finally the return type token, separated by '\b'.
    private static Method resolveMethod(long token) {
        // Makes sure decodedNames[slot] holds the packed text before it is split below.
        int slot = decodeSlot(token);
        Object cached = resolvedCache[slot];

        // A slot that already holds a Method returns it without parsing again.
        if (!(cached instanceof String)) {
            return (Method) cached;
        }

        String packed = decodedNames[slot];

        int end = packed.indexOf(8);
        Class owner = resolveClass(Long.parseLong(packed.substring(0, end), 36));
        int start = end + 1;

        end = packed.indexOf(8, start);
        String methodName = packed.substring(start, end);

        // Counts the separators after the method name. Each type token, the return type included,
        // must be followed by '\b': two parameters P1 and P2 plus return type R give count 3 and
        // parameterCount 2, and no parameters give count 1.
        int searchIdx = end;
        int count = -1;

        while (true) {
            count++;
            searchIdx++;
            searchIdx = packed.indexOf(8, searchIdx);
            if (searchIdx <= -1) {
                break;
            }
        }

        Class[] parameterTypes = new Class[count - 1];
        int parameterCount = count - 1;
        Class returnType = null;

        start = end + 1;

        // Each token ends at the next separator; the first parameterCount tokens are parameter
        // types and the last one is the return type.
        for (int i = 0; i < count; i++) {
            end = packed.indexOf(8, start);
            Class parameterType = resolveClass(Long.parseLong(packed.substring(start, end), 36));

            if (i < parameterCount) {
                parameterTypes[i] = parameterType;
            }

            if (i == parameterCount) {
                returnType = parameterType;
            }

            start = end + 1;
        }

        // The first pass looks only at methods declared on the owner and its superclasses up to
        // Object; interfaces wait for the second pass, so a class method wins over an interface
        // method with the same signature.
        Class current = owner;

        while (true) {
            Method resolved = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
            if (resolved != null) {
                resolvedCache[slot] = resolved;
                return resolved;
            }

            if (current.getName().equals("java.lang.Object")) {
                break;
            }

            current = current.getSuperclass();
            // An interface owner has no superclass, which ends the first pass here.
            if (current == null) {
                resolveClass(262568669721123L);
                break;
            }
        }

        // The second pass searches the interfaces of each class on the superclass chain, in chain
        // order.
        current = owner;

        while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method resolved = findMethodInHierarchy(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                    if (resolved != null) {
                        resolvedCache[slot] = resolved;
                        return resolved;
                    }
                }
            }

            if (current.getName().equals("java.lang.Object")) {
                break;
            }

            current = current.getSuperclass();
            if (current == null) {
                // A null superclass continues the walk from the class resolved from a fixed token.
                current = resolveClass(262568669721123L);
            }
        }

        // The message lists owner, return type, name and parameter types, such as "owner ret
        // name(a, b)".
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
        sb.append(returnType.getName()).append(' ').append(methodName).append('(');

        for (int i = 0; i < parameterCount;) {
            sb.append(parameterTypes[i].getName());
            if (++i < parameterCount) {
                sb.append(", ");
            }
        }

        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Runs on a site's first invocation. args ends with the long token that selects the member;
     * the site is retargeted to the resolved handle, cast to the site signature, so later calls
     * skip this method, and this first call is served by spreading all args, the token included,
     * which the dummy parameter absorbs.
     */
    private static Object invokeSite(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType signature, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, callSite, name, signature, ((Long) args[args.length - 1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, signature));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // Anything thrown, checked or not, is rethrown unchanged.
            throw CallSiteLinkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Builds a MutableCallSite whose first target is invokeSite with lookup, call site, name and
     * signature bound and the remaining site arguments collected into an Object[];
     * explicitCastArguments adapts that to the site signature, including the Object return.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType signature) {
        MutableCallSite callSite = new MutableCallSite(signature);

        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(
                MethodHandles.insertArguments(
                    invokeSiteHandle().asCollector(Object[].class, signature.parameterCount()), 0, lookup, callSite, name, signature
                ),
                signature
            ));
            return callSite;
        } catch (Exception e) {
            // A linking failure names the site and its signature in the message and keeps the
            // exception as cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(signature.toString()).toString(), e);
        }
    }

    // Each string site links once into its own cell and then invokes the linked target.
    private static String lookupString(int cell, int stringId, long encodedValue) {
        // An empty cell is linked here; keep resolves races so that every caller sees one linkage
        // per cell.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(cell);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linking error is stored so that later calls rethrow it through get instead of
                // linking again.
                linkage = CallSiteLinkage.keep(cell, null, error);
            }
        }

        try {
            // invokeExact needs the exact type (int,long)String, which site() has already checked
            // against stringSiteType.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringId, encodedValue);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle so the lookup runs once for all string sites.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(TimeAgo.class, "", bootstrapType()),
                    null
                );
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before being
                // stored.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * The (Lookup, String, MethodType) to CallSite shape that site() invokes with lookupString's
     * three arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type of every string site: an int id and a long value in, a String out.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle invokeSiteHandle() {
        // Cell 16 caches the invokeSite handle that bootstrap binds into each new call site.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                    16,
                    MethodHandles.lookup().findStatic(TimeAgo.class, "", invokeSiteType()),
                    null
                );
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(16, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(16, null, error);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * Matches invokeSite's parameter list and Object return, as findStatic requires an exact type.
     */
    private static MethodType invokeSiteType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            MethodType.class,
            Object[].class
        };

        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Each wrapper owns a fixed cell, so each call site links separately even when callers pass
     * the same long value; cell 1 is skipped because the bootstrap handle holds it.
     */
    private static String lookupString0(int stringId, long encodedValue) {
        return lookupString(0, stringId, encodedValue);
    }

    private static String lookupString1(int stringId, long encodedValue) {
        return lookupString(2, stringId, encodedValue);
    }

    private static String lookupString2(int stringId, long encodedValue) {
        return lookupString(3, stringId, encodedValue);
    }

    private static String lookupString3(int stringId, long encodedValue) {
        return lookupString(4, stringId, encodedValue);
    }

    private static String lookupString4(int stringId, long encodedValue) {
        return lookupString(5, stringId, encodedValue);
    }

    private static String lookupString5(int stringId, long encodedValue) {
        return lookupString(6, stringId, encodedValue);
    }

    private static String lookupString6(int stringId, long encodedValue) {
        return lookupString(7, stringId, encodedValue);
    }

    private static String lookupString7(int stringId, long encodedValue) {
        return lookupString(8, stringId, encodedValue);
    }

    private static String lookupString8(int stringId, long encodedValue) {
        return lookupString(9, stringId, encodedValue);
    }

    private static String lookupString9(int stringId, long encodedValue) {
        return lookupString(10, stringId, encodedValue);
    }

    private static String lookupString10(int stringId, long encodedValue) {
        return lookupString(11, stringId, encodedValue);
    }

    private static String lookupString11(int stringId, long encodedValue) {
        return lookupString(12, stringId, encodedValue);
    }

    private static String lookupString12(int stringId, long encodedValue) {
        return lookupString(13, stringId, encodedValue);
    }

    private static String lookupString13(int stringId, long encodedValue) {
        return lookupString(14, stringId, encodedValue);
    }

    private static String lookupString14(int stringId, long encodedValue) {
        return lookupString(15, stringId, encodedValue);
    }

}
