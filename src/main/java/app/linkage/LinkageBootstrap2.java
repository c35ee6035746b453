/*
 * Resolves fields and methods from encoded long seeds and binds each one into a mutable call site,
 * so later calls go straight to the target. bootstrapCallSite builds a MutableCallSite whose first
 * target collects the arguments and calls invokeSite. invokeSite decodes the seed in the last
 * argument, finds the member by reflection, turns it into a MethodHandle, replaces the site's
 * target and makes the first call itself. Decoded strings are kept in stringCache, and resolved
 * Class, Method and Field objects replace their encoded strings at the same index of
 * constantCache, so each index is decoded and resolved once. LinkageCell keeps lazily built
 * handles and sites in a four-slot atomic array.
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

public class LinkageBootstrap2 extends LinkedAccessor {
    /**
     * Each slot holds either an encoded descriptor String or, once resolved, the Class, Method or
     * Field it names. The instanceof String checks in the resolve methods tell the two states
     * apart.
     */
    private final static Object[] constantCache;
    /**
     * Decoded text for the same index in constantCache, or null until decodeString has run for
     * that index.
     */
    private final static String[] stringCache;
    private static int state2;

    /**
     * Every site built by bootstrapCallSite starts with this method as its target. values holds
     * the site's boxed arguments, with the Long seed last. The resolved handle becomes the new
     * target, so later calls bypass this method, and the first call still returns the real result.
     */
    private static Object invokeSite(MethodHandles.Lookup lookup, MutableCallSite callSite, String kind, MethodType siteType, Object[] values) {
        try {
            MethodHandle methods = resolveHandle(lookup, callSite, kind, siteType, ((Long)values[values.length - 1]).longValue());
            // explicitCastArguments adapts the resolved handle's exact types, such as a concrete
            // receiver class, to the site's declared type; setTarget rejects a handle whose type
            // differs from the site's.
            callSite.setTarget(MethodHandles.explicitCastArguments(methods, siteType));
            // The resolved handle still has the trailing long parameter that resolveHandle
            // dropped, so all values, including the seed, are spread back into it.
            return (Object) methods.asSpreader(Object[].class, values.length).invoke(values);
        }
        catch (Throwable thrown) {
            // Because the generic cast is erased, the original throwable, checked or not, leaves
            // this method unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only fields declared directly on owner are searched, matched by exact name and by an
     * identical type object; inherited fields are not searched here, and null is returned when
     * none match.
     */
    private static Field findField(Class<?> owner, String name, Class<?> type) {
        for (Field field : owner.getDeclaredFields()) {
            if (!field.getName().equals(name) || field.getType() != type) continue;
            return field;
        }
        return null;
    }

    // Decodes the cached string at the index held in the seed's top bits and returns that index
    private static int decodeString(long seed) {
        int shift;
        // The top 18 bits give the index, and it must be below the array length of 5.
        int bits = (int)(seed >>> 46);
        // Returns early once a slot is decoded, so the XOR is never applied twice to the same
        // text.
        if (stringCache[bits] != null) {
            return bits;
        }
        Object cached = constantCache[bits];
        // A slot already replaced by a resolved object has no text to decode; callers then read
        // that object directly.
        if (!(cached instanceof String)) {
            return bits;
        }
        // Bits 42 to 47 choose a shift from this table, and 63 falls to the default.
        switch ((int)(seed >>> 42 & 63)) {
            case 0: {
                shift = 11;
                break;
            }
            case 1: {
                shift = 34;
                break;
            }
            case 2: {
                shift = 14;
                break;
            }
            case 3: {
                shift = 36;
                break;
            }
            case 4: {
                shift = 5;
                break;
            }
            case 5: {
                shift = 29;
                break;
            }
            case 6: {
                shift = 22;
                break;
            }
            case 7: {
                shift = 39;
                break;
            }
            case 8: {
                shift = 15;
                break;
            }
            case 9: {
                shift = 58;
                break;
            }
            case 10: {
                shift = 9;
                break;
            }
            case 11: {
                shift = 60;
                break;
            }
            case 12: {
                shift = 6;
                break;
            }
            case 13: {
                shift = 17;
                break;
            }
            case 14: {
                shift = 52;
                break;
            }
            case 15: {
                shift = 40;
                break;
            }
            case 16: {
                shift = 44;
                break;
            }
            case 17: {
                shift = 26;
                break;
            }
            case 18: {
                shift = 0;
                break;
            }
            case 19: {
                shift = 62;
                break;
            }
            case 20: {
                shift = 25;
                break;
            }
            case 21: {
                shift = 31;
                break;
            }
            case 22: {
                shift = 3;
                break;
            }
            case 23: {
                shift = 4;
                break;
            }
            case 24: {
                shift = 57;
                break;
            }
            case 25: {
                shift = 16;
                break;
            }
            case 26: {
                shift = 63;
                break;
            }
            case 27: {
                shift = 45;
                break;
            }
            case 28: {
                shift = 54;
                break;
            }
            case 29: {
                shift = 10;
                break;
            }
            case 30: {
                shift = 47;
                break;
            }
            case 31: {
                shift = 46;
                break;
            }
            case 32: {
                shift = 30;
                break;
            }
            case 33: {
                shift = 51;
                break;
            }
            case 34: {
                shift = 49;
                break;
            }
            case 35: {
                shift = 41;
                break;
            }
            case 36: {
                shift = 48;
                break;
            }
            case 37: {
                shift = 23;
                break;
            }
            case 38: {
                shift = 1;
                break;
            }
            case 39: {
                shift = 50;
                break;
            }
            case 40: {
                shift = 27;
                break;
            }
            case 41: {
                shift = 33;
                break;
            }
            case 42: {
                shift = 24;
                break;
            }
            case 43: {
                shift = 38;
                break;
            }
            case 44: {
                shift = 21;
                break;
            }
            case 45: {
                shift = 19;
                break;
            }
            case 46: {
                shift = 37;
                break;
            }
            case 47: {
                shift = 53;
                break;
            }
            case 48: {
                shift = 18;
                break;
            }
            case 49: {
                shift = 32;
                break;
            }
            case 50: {
                shift = 2;
                break;
            }
            case 51: {
                shift = 20;
                break;
            }
            case 52: {
                shift = 12;
                break;
            }
            case 53: {
                shift = 7;
                break;
            }
            case 54: {
                shift = 59;
                break;
            }
            case 55: {
                shift = 8;
                break;
            }
            case 56: {
                shift = 56;
                break;
            }
            case 57: {
                shift = 42;
                break;
            }
            case 58: {
                shift = 35;
                break;
            }
            case 59: {
                shift = 28;
                break;
            }
            case 60: {
                shift = 61;
                break;
            }
            case 61: {
                shift = 43;
                break;
            }
            case 62: {
                shift = 55;
                break;
            }
            default: {
                shift = 13;
            }
        }
        // The low 42 bits form six 7-bit groups, read from the highest group down. Each key is a
        // group minus the shift, wrapped into 0..127. For example, with shift 11 and a group of 5,
        // the key is 5 - 11 + 128 = 122.
        int startAt = shift;
        int[] keys = new int[6];
        for (int pos = 0; pos < 6; ++pos) {
            int value = (int)(seed >>> 7 * (5 - pos) & 127L) - startAt;
            if (value < 0) {
                value += 128;
            }
            keys[pos] = value;
        }
        char[] chars = ((String)cached).toCharArray();
        // The six keys repeat every six characters, so character 6 uses keys[0] again.
        for (int pos = 0; pos < chars.length; ++pos) {
            int key = keys[pos % keys.length];
            // A zero key ends decoding, and the remaining characters stay as stored.
            if (key == 0) break;
            chars[pos] = (char)(chars[pos] ^ key);
        }
        // Only the decoded copy is stored here; constantCache keeps the encoded string until a
        // resolve method replaces it.
        stringCache[bits] = new String(chars);
        return bits;
    }

    /**
     * Returns 96 when state2 is 0 and 0 otherwise.
     */
    public static int checkState() {
        int state = getState2();
        try {
            return state == 0 ? 96 : 0;
        }
        catch (HookException hookException) {
            throw LinkageBootstrap2.wrapError(hookException);
        }
    }

    /**
     * Searches owner's own methods first, then each superinterface depth-first, and returns the
     * first match. Superclasses are not searched here.
     */
    private static Method findMethodInHierarchy(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] parameters) {
        Method method = LinkageBootstrap2.findMethod(owner, name, returnType, paramCount, parameters);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; ++index) {
                Method method2 = LinkageBootstrap2.findMethodInHierarchy(interfaces[index], name, returnType, paramCount, parameters);
                if (method2 == null) continue;
                return method2;
            }
        }
        return null;
    }

    /**
     * Returns its argument unchanged.
     */
    private static HookException wrapError(HookException hookException) {
        return hookException;
    }

    /**
     * Each reader is built from a string produced by its own call site, linkSite0 or linkSite1,
     * passed with a flag and a Constants key to the inherited fieldLinkTyped.
     */
    public LinkageBootstrap2() {
        listReader = fieldLinkTyped(LinkageBootstrap2.linkSite0(3769, 336241619860993L), true, Constants.listKey);
        cReader = fieldLinkTyped(LinkageBootstrap2.linkSite1(3770, 336241619860993L), true, Constants.cKey);
    }

    /**
     * The site starts with a handle that routes its first call into the static method found by
     * bootstrapHandle1. Any failure while building it is reported as a RuntimeException whose
     * message carries kind and type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String kind, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // asCollector gathers every site argument, including the trailing long seed, into one
            // Object[].
            MethodHandle methods = LinkageBootstrap2.bootstrapHandle1().asCollector(Object[].class, type.parameterCount());
            // The four leading parameters are bound to caller, the site itself, kind and type.
            // What remains takes only the site's own arguments, and it is then cast to the site's
            // exact type.
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(methods, 0, caller, callSite, kind, type), type));
            return callSite;
        }
        catch (Exception exception) {
            throw new RuntimeException("" + " : " + kind + " : " + type.toString(), exception);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String kind, MethodType siteType, long seed) {
        char opcode = kind.charAt(0);
        Method method = null;
        Field field = null;
        try {
            MethodHandle methods;
            if (opcode == '\u00fd' || opcode == 'D' || opcode == '\u00c7' || opcode == 'b') {
                field = LinkageBootstrap2.resolveField(seed);
                Class declaringClass = field.getDeclaringClass();
                String string = field.getName();
                Class type = field.getType();
                if (opcode == 'b') {
                    methods = lookup.findGetter(declaringClass, string, type);
                }
                else if (opcode == 'D') {
                    methods = lookup.findSetter(declaringClass, string, type);
                }
                else if (opcode == '\u00c7') {
                    methods = lookup.findStaticGetter(declaringClass, string, type);
                }
                else {
                    MethodHandle methodHandle = lookup.findStaticSetter(declaringClass, string, type);
                    methods = methodHandle;
                }
            } else {
                method = LinkageBootstrap2.resolveMethod(seed);
                Class declaringClass = method.getDeclaringClass();
                String string = method.getName();
                // Builds the type from the reflected method, so the lookup matches exactly the
                // overload that resolveMethod chose.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opcode == '\u00db') {
                    methods = lookup.findVirtual(declaringClass, string, methodType);
                }
                else if (opcode == 'Y') {
                    methods = lookup.findStatic(declaringClass, string, methodType);
                }
                else {
                    // Binds to the method declared in declaringClass without virtual dispatch, as
                    // invokespecial does.
                    MethodHandle methodHandle = lookup.findSpecial(declaringClass, string, methodType, declaringClass);
                    methods = methodHandle;
                }
            }
            // The trailing long argument carries the seed and is not passed to the target
            return MethodHandles.dropArguments(methods, siteType.parameterCount() - 1, long.class);
        }
        catch (Exception exception) {
            // Also catches the RuntimeException thrown by the resolve methods; there field and
            // method are still null, so the message shows " null ".
            throw new RuntimeException(exception.getClass().getName() + " : " + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : " + exception.toString());
        }
    }

    /**
     * Decodes the slot, loads the named class with Class.forName and caches the Class in place of
     * the string. A failure is rethrown carrying only the exception's text, not its cause.
     */
    private static Class<?> resolveClass(long seed) {
        int index = LinkageBootstrap2.decodeString(seed);
        Object cached = constantCache[index];
        try {
            if (cached instanceof String) {
                Class<?> cls = Class.forName(stringCache[index]);
                constantCache[index] = cls;
                return cls;
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        // Non-string slots are already classes. Slot 1 holds int.class from initCache, which
        // Class.forName cannot produce for a primitive.
        Class cls = (Class<?>)cached;
        return cls;
    }

    public static void setState2(int state) {
        state2 = state;
    }

    /**
     * The descriptor's numeric parts are base-36 seeds that are passed back into resolveClass. The
     * search checks owner and its superclasses by exact signature, then the interfaces along that
     * chain. The result is cached in the slot.
     */
    private static Method resolveMethod(long seed) {
        int index = LinkageBootstrap2.decodeString(seed);
        Object cached = constantCache[index];
        if (!(cached instanceof String)) {
            return (Method)cached;
        }
        // Descriptor: owner, name, parameter types and return type, separated by char 8
        String desc = stringCache[index];
        int start = desc.indexOf(8);
        Class owner = LinkageBootstrap2.resolveClass(Long.parseLong(desc.substring(0, start), 36));
        int nameStart = start + 1;
        start = desc.indexOf(8, nameStart);
        String name = desc.substring(nameStart, start);
        // Counts the separators after the name, which equals the number of type entries. For
        // owner, name, P1, P2, R, each followed by a separator, count is 3, so parameters gets 2
        // slots and R becomes the return type.
        int count = -1;
        int paramStart = start;
        do {
            ++count;
        } while ((paramStart = desc.indexOf(8, paramStart + 1)) > -1);
        int n = count;
        Class[] parameters = new Class[count - 1];
        Class returnType = null;
        int prev = start + 1;
        // Every entry passes through returnType, so the last one, which has no parameter slot,
        // remains as the return type. Each entry needs a trailing separator, or indexOf returns -1
        // and substring throws.
        for (start = 0; start < n; ++start) {
            int next = desc.indexOf(8, prev);
            returnType = LinkageBootstrap2.resolveClass(Long.parseLong(desc.substring(prev, next), 36));
            if (start < parameters.length) {
                parameters[start] = returnType;
            }
            prev = next + 1;
        }
        Method method = null;
        Class cls = owner;
        // The first pass climbs the superclass chain and matches only methods declared exactly
        // with this signature.
        while ((method = LinkageBootstrap2.findMethod(cls, name, returnType, parameters.length, parameters)) == null) {
            if (cls.getName().equals("java.lang.Object")) {
                method = null;
                break;
            }
            cls = cls.getSuperclass();
            if (cls != null) continue;
            LinkageBootstrap2.resolveClass(227177089330634L);
            break;
        }
        if (method != null) {
            constantCache[index] = method;
            return method;
        }
        // The second pass searches the interfaces of owner and of each superclass, recursing
        // through superinterfaces.
        Class cls2 = owner;
        while (true) {
            Class[] ifaces;
            if ((ifaces = cls2.getInterfaces()) != null) {
                for (start = 0; start < ifaces.length; ++start) {
                    method = LinkageBootstrap2.findMethodInHierarchy(ifaces[start], name, returnType, parameters.length, parameters);
                    if (method == null) continue;
                    constantCache[index] = method;
                    return method;
                }
            }
            if (cls2.getName().equals("java.lang.Object")) {
                break;
            }
            cls2 = cls2.getSuperclass();
            if (cls2 != null) continue;
            cls2 = LinkageBootstrap2.resolveClass(227177089330634L);
        }
        // This point is reached only after both passes fail. The message lists owner, return type,
        // name and parameter types.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name);
        sb.append('(');
        start = 0;
        while (start < parameters.length) {
            sb.append(parameters[start].getName());
            if (++start < parameters.length) {
                sb.append(", ");
                continue;
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Only methods declared on owner itself are searched. The name must be equal, the return type
     * identical and each parameter class identical, so a covariant bridge method with a different
     * return type never matches. The first match in getDeclaredMethods order is returned.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] parameters) {
        for (Method method : owner.getDeclaredMethods()) {
            Class[] declared;
            if (!method.getName().equals(name) || method.getReturnType() != returnType || (declared = method.getParameterTypes()).length != paramCount) continue;
            boolean matches = true;
            for (int start = 0; start < paramCount; ++start) {
                if (declared[start] != parameters[start]) {
                    matches = false;
                    break;
                }
            }
            if (!matches) continue;
            return method;
        }
        return null;
    }

    /**
     * Works like resolveMethod, but the descriptor has three parts, and the field type is the
     * final part, with no trailing separator. The search order is owner's own fields, then its
     * interfaces recursively, then the next superclass. Reaching java.lang.Object without a match
     * throws.
     */
    private static Field resolveField(long seed) {
        int index = LinkageBootstrap2.decodeString(seed);
        Object cached = constantCache[index];
        if (cached instanceof String) {
            // Descriptor: owner, name and field type, separated by char 8
            String desc = stringCache[index];
            int start = desc.indexOf(8);
            Class owner = LinkageBootstrap2.resolveClass(Long.parseLong(desc.substring(0, start), 36));
            int nameStart = start + 1;
            start = desc.indexOf(8, nameStart);
            String name = desc.substring(nameStart, start);
            // Everything after the second separator is the field type's seed.
            Class fieldType = LinkageBootstrap2.resolveClass(Long.parseLong(desc.substring(start + 1), 36));
            Field field = null;
            Class cls = owner;
            while ((field = LinkageBootstrap2.findField(cls, name, fieldType)) == null) {
                Class[] ifaces = cls.getInterfaces();
                if (ifaces != null) {
                    for (start = 0; start < ifaces.length; ++start) {
                        field = LinkageBootstrap2.findFieldInHierarchy(ifaces[start], name, fieldType);
                        if (field == null) continue;
                        constantCache[index] = field;
                        return field;
                    }
                }
                // Superclasses are climbed only after the current class and its interfaces have no
                // match.
                if (!cls.getName().equals("java.lang.Object")) {
                    cls = cls.getSuperclass();
                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                if (cls != null) continue;
                cls = LinkageBootstrap2.resolveClass(227177089330634L);
            }
            constantCache[index] = field;
            return field;
        }
        return (Field)cached;
    }

    /**
     * Searches owner's own fields and then, depth-first, those of its superinterfaces.
     */
    private static Field findFieldInHierarchy(Class<?> owner, String name, Class<?> type) {
        Field field = LinkageBootstrap2.findField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; ++index) {
                Field field2 = LinkageBootstrap2.findFieldInHierarchy(interfaces[index], name, type);
                if (field2 == null) continue;
                return field2;
            }
        }
        return null;
    }

    /**
     * Slot 1 is filled in resolved form: int.class in constantCache and its text in stringCache.
     * decodeString therefore returns early for it, and resolveClass hands back int.class. Slots 0,
     * 2, 3 and 4 hold strings and are decoded on first use.
     */
    private static void initCache() {
        Object[] cache = constantCache;
        cache[0] = "";
        cache[1] = int.class;
        LinkageBootstrap2.stringCache[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    public static int getState2() {
        return state2;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }


    /**
     * Builds this site once and keeps it in cell 0. If building fails, the LinkageError is kept
     * instead, so every later call rethrows that same error. The site's target is then invoked
     * with (int, long) to produce the string.
     */
    private static String linkSite0(int n, long l) {
        LinkageCell linkageSite = LinkageCell.cells.get(0);
        if (linkageSite == null) {
            try {
                // makeSite runs the bootstrap with a lookup, a name and the (int, long) String
                // type, and checks that the site it returns has exactly that type.
                Object object = LinkageCell.makeSite(LinkageBootstrap2.bootstrapHandle0(), MethodHandles.lookup(), "", LinkageBootstrap2.stringType());
                LinkageError error = null;
                // keep stores with compareAndSet, so when two threads race, only the first cell is
                // stored and both use it.
                linkageSite = LinkageCell.keep(0, object, error);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 1 caches a handle to this class's static method of bootstrapType(). A reflective
     * failure is converted by failure() to a LinkageError and cached, so later calls rethrow it.
     */
    private static MethodHandle bootstrapHandle0() {
        LinkageCell linkageSite = LinkageCell.cells.get(1);
        if (linkageSite == null) {
            try {
                Object object = MethodHandles.lookup().findStatic(LinkageBootstrap2.class, "", LinkageBootstrap2.bootstrapType());
                LinkageError linkageError = null;
                linkageSite = LinkageCell.keep(1, object, linkageError);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkageSite = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkageSite.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Type of the sites built by linkSite0 and linkSite1: they take an int and a long and return a
     * String.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Same as linkSite0 but with cell 2, so it gets its own call site and target.
     */
    private static String linkSite1(int n, long l) {
        LinkageCell linkageSite = LinkageCell.cells.get(2);
        if (linkageSite == null) {
            try {
                Object object = LinkageCell.makeSite(LinkageBootstrap2.bootstrapHandle0(), MethodHandles.lookup(), "", LinkageBootstrap2.stringType());
                LinkageError error = null;
                linkageSite = LinkageCell.keep(2, object, error);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 3 caches the handle that bootstrapCallSite installs as every new site's first target, a
     * static method of this class with invokeType().
     */
    private static MethodHandle bootstrapHandle1() {
        LinkageCell linkageSite = LinkageCell.cells.get(3);
        if (linkageSite == null) {
            try {
                Object object = MethodHandles.lookup().findStatic(LinkageBootstrap2.class, "", LinkageBootstrap2.invokeType());
                LinkageError error = null;
                linkageSite = LinkageCell.keep(3, object, error);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkageSite = LinkageCell.keep(3, null, LinkageCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageCell.keep(3, null, linkageError);
            }
        }
        return (MethodHandle)linkageSite.get();
    }

    private static MethodType invokeType() {
        // These parameters match invokeSite, with the lookup, site, kind and type bound first and
        // the call's arguments collected last.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Holds either a value or the LinkageError raised while producing it. Each slot of cells is
     * filled once and never replaced.
     */
    private static final class LinkageCell {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);

        LinkageCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static LinkageCell keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new LinkageCell(object, linkageError));
            return cells.get(n);
        }

        /**
         * A cached error is thrown again on every call, so a failed link stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with dynamicArgs. The result must be a CallSite whose target type
         * equals dynamicArgs[2], the requested type. Errors propagate as they are, and any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object makeSite(MethodHandle methodHandle, Object ... dynamicArgs) {
            try {
                Object result = methodHandle.invokeWithArguments(dynamicArgs);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(dynamicArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... dynamicArgs) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)dynamicArgs[2]).invoke(methodHandle.invokeWithArguments(dynamicArgs));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, such as NoSuchFieldException
         * to NoSuchFieldError, with IncompatibleClassChangeError for any other kind. A cause that
         * is already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The exception's own cause is attached when it has one, and otherwise the exception
            // itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Like sneakyThrow, this rethrows any throwable unwrapped.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    static {
        // Both arrays must exist before initCache writes into them.
        constantCache = new Object[5];
        stringCache = new String[5];
        LinkageBootstrap2.initCache();
        if (LinkageBootstrap2.getState2() != 0) {
            LinkageBootstrap2.setState2(47);
        }
    }
}
