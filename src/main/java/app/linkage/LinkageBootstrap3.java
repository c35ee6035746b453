/*
 * Resolves classes, fields and methods named by packed long keys, links them into mutable call
 * sites as method handles, and exposes an argument mapper built in the constructor. Each key picks
 * one of five slots shared by resolvedCache and decodedStrings. decodeSlot fills a slot's text
 * once, and resolveClass, resolveField and resolveMethod then replace the slot's String
 * placeholder with the resolved object, so later lookups skip reflection. createCallSite installs
 * a collecting target shaped like invokeLinked, which resolves the handle from the trailing long
 * key, retargets the site and completes the call. LinkageCell memoizes bootstrap handles and
 * string call sites per slot in a lock-free array.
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

public class LinkageBootstrap3 extends BaseLink {
    /**
     * Decoded descriptor text per slot. An entry is null until decodeSlot fills it, and a non-null
     * entry makes decodeSlot return at once.
     */
    private static final String[] decodedStrings;

    /**
     * Checks the fields declared directly on cls first, then recurses depth-first into each
     * superinterface in declaration order and returns the first match, or null. Superclasses are
     * not visited here, which is why resolveField walks them itself.
     */
    private static Field findFieldInHierarchy(Class cls, String name, Class type) {
        Field field = findDeclaredField(cls, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldInHierarchy(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Same search order as findFieldInHierarchy: the methods declared on cls, then each
     * superinterface recursively, with the first match winning and null when none is found.
     */
    private static Method findMethodInHierarchy(Class cls, String name, Class retType, int argCount, Class[] argTypes) {
        Method method = findDeclaredMethod(cls, name, retType, argCount, argTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodInHierarchy(interfaces[i], name, retType, argCount, argTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Matches by exact name and by type identity (==), so a field declared with a subtype or
     * supertype of type does not match. The first match in getDeclaredFields order is returned.
     */
    private static Field findDeclaredField(Class cls, String fn, Class type) {
        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(fn) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * A method matches only when its name, its return type, its parameter count (argCount) and
     * every parameter type are identical to the request, and argTypes must hold at least argCount
     * entries. For example, a request for m returning int with (String) skips m(Object) and
     * m(String, int).
     */
    private static Method findDeclaredMethod(Class cls, String name, Class retType, int argCount, Class[] argTypes) {
        Method[] methods = cls.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == retType) {
                Class[] methodParams = method.getParameterTypes();
                if (methodParams.length == argCount) {
                    // Returns once i reaches argCount without a mismatch. The first differing
                    // parameter breaks out, and the next declared method is tried.
                    int i = 0;
                    while (true) {
                        if (i < argCount) {
                            if (methodParams[i] != argTypes[i]) {
                                break;
                            } else {
                                i++;
                            }
                        } else {
                            return method;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Argument mapper built once in the constructor. mapArguments delegates to it on every call.
     */
    private final ReflectiveInvoker3 mapper;

    /**
     * Per-slot state shared by all resolvers. A String means the slot is still unresolved, while a
     * Class, Field or Method is returned directly. There are five slots, so every key's slot
     * number must be below five.
     */
    private static final Object[] resolvedCache = new Object[5];

    static {
        // Must be allocated before initStrings runs, since initStrings writes slot 1 of it.
        decodedStrings = new String[5];
        initStrings();
    }

    public LinkageBootstrap3() {
        // The mapper comes from the inherited methodLinkByName, fed two strings produced by the
        // call sites behind stringSite0 and stringSite1.
        super(Settings.ARGUMENT_MAPPER);
        this.mapper = methodLinkByName(LinkageBootstrap3.stringSite0(1287, 343828073632711L), true, LinkageBootstrap3.stringSite1(1288, 343828073632711L));
    }

    private static Class resolveClass(long val) {
        // decodeSlot runs first so that decodedStrings holds the class name for an unresolved
        // slot. Class.forName loads it and the result overwrites the placeholder, so a second call
        // with the same key skips loading.
        int idx = decodeSlot(val);
        Object value = resolvedCache[idx];
        Class result;
        try {
            if (value instanceof String) {
                result = Class.forName(decodedStrings[idx]);
                resolvedCache[idx] = result;
                return result;
            }
        } catch (Exception e) {
            // A loading failure surfaces as a RuntimeException that carries only the exception's
            // text, not the exception itself as cause.
            throw new RuntimeException(e.toString());
        }
        result = (Class) value;
        return result;
    }

    private static CallSite createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        // A MutableCallSite is used so that invokeLinked can later swap in the resolved handle
        // with setTarget.
        CallSite cs = new MutableCallSite(type);
        MethodHandle linkHandle = bootstrapHandle1();
        try {
            // asCollector packs the call's arguments into one Object[], and insertArguments binds
            // lookup, site, name and type in front. explicitCastArguments then adapts the result
            // to the exact site type, including casting or unboxing the Object return value.
            MethodHandle target = MethodHandles.insertArguments(linkHandle.asCollector(Object[].class, type.parameterCount()), 0, caller, cs, name, type);
            ((MutableCallSite) cs).setTarget(MethodHandles.explicitCastArguments(target, type));
            return cs;
        } catch (Exception e) {
            // The message carries the name and type of the failing site, with the original
            // exception attached as cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    // Descriptor layout: owner class key, field name, field type key, separated by '\b'.
    private static Field resolveField(long val) {
        // Keys inside the descriptor are base-36 numbers handed back to resolveClass. For
        // "k1\bcount\bk2", sep1 and sep3 bracket "count", the owner comes from k1 and the field
        // type from k2.
        int idx = decodeSlot(val);
        Object value = resolvedCache[idx];
        if (value instanceof String) {
            String resolved = decodedStrings[idx];
            int sep1 = resolved.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(resolved.substring(0, sep1), 36));
            int sep2 = sep1 + 1;
            int sep3 = resolved.indexOf('\b', sep2);
            String name = resolved.substring(sep2, sep3);
            Class fieldType = resolveClass(Long.parseLong(resolved.substring(sep3 + 1), 36));
            // Walks owner and then each superclass, trying declared fields before that level's
            // interfaces. A field on a class therefore shadows one with the same name and type on
            // its interfaces.
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    resolvedCache[idx] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInHierarchy(interfaces[i], name, fieldType);
                        if (field != null) {
                            resolvedCache[idx] = field;
                            return field;
                        }
                    }
                }
                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException naming owner, type and name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                current = current.getSuperclass();
                // getSuperclass is null for interfaces and primitives. In that case the walk
                // continues from the class resolved from a fixed key instead of stopping.
                if (current == null) {
                    current = resolveClass(275621447983164L);
                }
            }
        }
        // Already resolved: the cached Field is returned without reflection.
        return (Field) value;
    }

    // Descriptor layout: owner class key, method name, parameter type keys, return type key, separated by '\b'.
    private static Method resolveMethod(long val) {
        // The descriptor must end with a '\b' after its last type key, because both the counting
        // loop and the parsing loop look for a separator after every key.
        int idx = decodeSlot(val);
        Object value = resolvedCache[idx];
        if (value instanceof String) {
            String resolved = decodedStrings[idx];
            int sep1 = resolved.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(resolved.substring(0, sep1), 36));
            int sep2 = sep1 + 1;
            int sep3 = resolved.indexOf('\b', sep2);
            String name = resolved.substring(sep2, sep3);
            int argCount = -1;
            sep2 = sep3;
            // Counts the type keys after the name. Tracing "O\bm\bA\bB\bR\b": starting from the
            // separator after m, the loop finds the separators after A, B and R, so argCount ends
            // at 3, which means two parameters and a return type.
            do {
                argCount++;
                sep2++;
            } while ((sep2 = resolved.indexOf('\b', sep2)) > -1);
            Class[] argTypes = new Class[argCount - 1];
            Class retType = null;
            sep3 = sep3 + 1;
            int i = 0;
            // Every key is resolved into retType, and all but the last are also stored as
            // parameters. After the loop retType holds the last key's class; in the trace above
            // argTypes is {A, B} and retType is R.
            while (i < argCount) {
                sep2 = resolved.indexOf('\b', sep3);
                retType = resolveClass(Long.parseLong(resolved.substring(sep3, sep2), 36));
                if (i < argTypes.length) {
                    argTypes[i] = retType;
                }
                i++;
                sep3 = sep2 + 1;
            }
            // First pass covers the declared methods of owner and each superclass up to
            // java.lang.Object. A class method thus wins over an interface method with the same
            // signature.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, retType, argTypes.length, argTypes);
                if (method != null) {
                    resolvedCache[idx] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    resolveClass(275621447983164L);
                    break;
                }
            }
            // Second pass, reached only when no class in the chain declares the method, searches
            // the interfaces at each level of the superclass chain depth-first.
            current = owner;
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i2 = 0; i2 < interfaces.length; i2++) {
                        Method method = findMethodInHierarchy(interfaces[i2], name, retType, argTypes.length, argTypes);
                        if (method != null) {
                            resolvedCache[idx] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(275621447983164L);
                }
            }
            // No match anywhere: the message lists owner, return type, name and the parameter type
            // names joined by ", ", as in "O R m(A, B)".
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(retType.getName()).append(' ').append(name).append('(');
            int i3 = 0;
            while (true) {
                if (i3 >= argCount - 1) {
                    break;
                }
                sb.append(argTypes[i3].getName());
                i3++;
                if (i3 < argCount - 1) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) value;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType type, long linkValue) {
        char opCode = name.charAt(0);
        Field field = null;
        MethodHandle bindHandle;
        Method method = null;
        try {
            if (opCode == '\u00e1' || opCode == 'w' || opCode == 'T' || (opCode == 'J')) {
                field = resolveField(linkValue);
                Class owner = field.getDeclaringClass();
                String name2 = field.getName();
                Class fieldType = field.getType();
                if (opCode == '\u00e1') {
                    bindHandle = caller.findGetter(owner, name2, fieldType);
                } else if (opCode == 'w') {
                    bindHandle = caller.findSetter(owner, name2, fieldType);
                } else if (opCode == 'T') {
                    bindHandle = caller.findStaticGetter(owner, name2, fieldType);
                } else {
                    bindHandle = caller.findStaticSetter(owner, name2, fieldType);
                }
            } else {
                method = resolveMethod(linkValue);
                Class owner2 = method.getDeclaringClass();
                String name3 = method.getName();
                // The lookup type is rebuilt from the resolved Method, so it matches the
                // declaration exactly whatever the call site's own type is.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opCode == '\u00ce') {
                    bindHandle = caller.findVirtual(owner2, name3, methodType);
                } else if (opCode == 'Y') {
                    bindHandle = caller.findStatic(owner2, name3, methodType);
                } else {
                    bindHandle = caller.findSpecial(owner2, name3, methodType, owner2);
                }
            }
            // The site's last parameter is the long link key that invokeLinked reads. Dropping it
            // at that position lets the resolved handle accept the full site argument list while
            // ignoring the key.
            bindHandle = MethodHandles.dropArguments(bindHandle, type.parameterCount() - 1, Long.TYPE);
            return bindHandle;
        } catch (Exception e) {
            // Lookup or access failures become a RuntimeException naming the exception class, the
            // field or method already resolved (or " null " when resolution itself failed), and
            // the exception text.
            StringBuilder append = new StringBuilder().append(e.getClass().getName()).append(" : ");
            String str = "";
            if (field != null) {
                str = field.toString();
            } else if (method != null) {
                str = method.toString();
            } else {
                str = " null ";
            }
            throw new RuntimeException(append.append(str).append(" : ").append(e.toString()).toString());
        }
    }

    // Decodes the XOR-encoded string of the slot picked by the key once and caches it.
    private static int decodeSlot(long n) {
        // The bits from 46 up give the slot. A slot that is already decoded, or whose cache entry
        // is no longer a String, is returned without further work.
        int pos = (int) (n >>> 46);
        if (decodedStrings[pos] != null) {
            return pos;
        }
        Object value = resolvedCache[pos];
        if (!(value instanceof String)) {
            return pos;
        }
        int xorBase;
        // The six bits starting at bit 42 index a fixed 64-entry table of bases, and the base is
        // subtracted from each key group below.
        switch ((int) ((n >>> 42) & 63)) {
            case 0:
                xorBase = 8;
                break;
            case 1:
                xorBase = 3;
                break;
            case 2:
                xorBase = 63;
                break;
            case 3:
                xorBase = 62;
                break;
            case 4:
                xorBase = 32;
                break;
            case 5:
                xorBase = 55;
                break;
            case 6:
                xorBase = 57;
                break;
            case 7:
                xorBase = 21;
                break;
            case 8:
                xorBase = 29;
                break;
            case 9:
                xorBase = 7;
                break;
            case 10:
                xorBase = 41;
                break;
            case 11:
                xorBase = 16;
                break;
            case 12:
                xorBase = 47;
                break;
            case 13:
                xorBase = 6;
                break;
            case 14:
                xorBase = 17;
                break;
            case 15:
                xorBase = 28;
                break;
            case 16:
                xorBase = 48;
                break;
            case 17:
                xorBase = 10;
                break;
            case 18:
                xorBase = 18;
                break;
            case 19:
                xorBase = 12;
                break;
            case 20:
                xorBase = 58;
                break;
            case 21:
                xorBase = 54;
                break;
            case 22:
                xorBase = 4;
                break;
            case 23:
                xorBase = 59;
                break;
            case 24:
                xorBase = 25;
                break;
            case 25:
                xorBase = 35;
                break;
            case 26:
                xorBase = 51;
                break;
            case 27:
                xorBase = 31;
                break;
            case 28:
                xorBase = 36;
                break;
            case 29:
                xorBase = 38;
                break;
            case 30:
                xorBase = 49;
                break;
            case 31:
                xorBase = 2;
                break;
            case 32:
                xorBase = 42;
                break;
            case 33:
                xorBase = 33;
                break;
            case 34:
                xorBase = 22;
                break;
            case 35:
                xorBase = 27;
                break;
            case 36:
                xorBase = 37;
                break;
            case 37:
                xorBase = 50;
                break;
            case 38:
                xorBase = 61;
                break;
            case 39:
                xorBase = 14;
                break;
            case 40:
                xorBase = 43;
                break;
            case 41:
                xorBase = 0;
                break;
            case 42:
                xorBase = 13;
                break;
            case 43:
                xorBase = 20;
                break;
            case 44:
                xorBase = 39;
                break;
            case 45:
                xorBase = 1;
                break;
            case 46:
                xorBase = 52;
                break;
            case 47:
                xorBase = 26;
                break;
            case 48:
                xorBase = 53;
                break;
            case 49:
                xorBase = 45;
                break;
            case 50:
                xorBase = 40;
                break;
            case 51:
                xorBase = 30;
                break;
            case 52:
                xorBase = 9;
                break;
            case 53:
                xorBase = 15;
                break;
            case 54:
                xorBase = 11;
                break;
            case 55:
                xorBase = 5;
                break;
            case 56:
                xorBase = 60;
                break;
            case 57:
                xorBase = 24;
                break;
            case 58:
                xorBase = 19;
                break;
            case 59:
                xorBase = 44;
                break;
            case 60:
                xorBase = 46;
                break;
            case 61:
                xorBase = 34;
                break;
            case 62:
                xorBase = 23;
                break;
            default:
                xorBase = 56;
                break;
        }
        // The low 42 bits form six 7-bit groups, read from the highest group down. Each offset is
        // the group minus the base, wrapped into 0..127; for a group of 5 and a base of 8, -3
        // becomes 125.
        int[] xorOffsets = new int[6];
        for (int i = 0; i < xorOffsets.length; i++) {
            int step = (5 - i) * 7;
            int xorVal = ((int) ((n >>> step) & 127)) - xorBase;
            if (xorVal < 0) {
                xorVal += 128;
            }
            xorOffsets[i] = xorVal;
        }
        char[] chars = ((String) value).toCharArray();
        // Offsets repeat every six characters. The first zero offset stops decoding and leaves the
        // remaining characters as stored.
        for (int i2 = 0; i2 < chars.length; i2++) {
            int xorVal2 = xorOffsets[i2 % xorOffsets.length];
            if (xorVal2 == 0) {
                break;
            }
            chars[i2] = (char) (chars[i2] ^ xorVal2);
        }
        // Only decodedStrings is written here. resolvedCache keeps its String, so the resolvers
        // still treat the slot as unresolved and go on to resolve it.
        decodedStrings[pos] = new String(chars);
        return pos;
    }

    private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType type, Object[] args) {
        try {
            // The long link key travels as the last call argument and picks the field or method
            // descriptor.
            MethodHandle target = resolveHandle(caller, cs, name, type, ((Long) args[args.length - 1]).longValue());
            // Retargeting first means later calls go straight to the resolved handle. This first
            // call is still completed here by spreading the collected arguments back out.
            cs.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // rethrow lets any Throwable, checked or not, leave unchanged without being wrapped or
            // declared.
            throw rethrow(t);
        }
    }

    private static void initStrings() {
        // String entries mark slots as unresolved. Slot 1 is preset to the int class with its text
        // already filled, so decodeSlot returns at once and resolveClass returns int without
        // Class.forName.
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    public Object[] mapArguments(Object javaObject) {
        return this.mapper.invokeObjectArray(javaObject);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) t;
    }

    /**
     * Holds the outcome of one lazy lookup, either a value or the LinkageError it failed with. A
     * failure is thrown again on every later use instead of being retried.
     */
    private static final class LinkageCell {
        /**
         * Slots 0 and 2 hold the call sites of stringSite0 and stringSite1, and slots 1 and 3 hold
         * the handles from bootstrapHandle0 and bootstrapHandle1.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps only the first cell stored for a slot. When two threads race,
            // the loser drops its own cell and returns the winner's, so every caller sees one
            // outcome.
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are lookup, name and expected type. The bootstrap must return a CallSite
                // whose target type equals args[2], otherwise ClassCastException or
                // WrongMethodTypeException results.
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Only a bootstrap taking at least two parameters with a Lookup first is accepted.
                // Its result goes through an identity handle of type args[2], which casts it to
                // that class.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0).equals(MethodHandles.Lookup.class)) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A cause that is already a LinkageError is returned as is. Otherwise
            // IncompatibleClassChangeError is the default, replaced by the matching
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with the original cause,
            // or the exception itself, attached.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(failure.getMessage());
            }
            linkageError.initCause(failure.getCause() == null ? failure : failure.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static String stringSite0(int encoded, long keyInput) {
        // The call site is linked on first use through the bootstrapHandle0 handle and cached in
        // slot 0. A LinkageError from linking is cached too and thrown on each call.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call type to match the site type (int, long) to String
            // exactly. That is why the result is cast to String and the arguments keep their int
            // and long types.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, keyInput);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle0() {
        // Looks up a static method of this class shaped (Lookup, String, MethodType) to CallSite,
        // like createCallSite, and caches it in slot 1. A reflective failure is converted by
        // failure and cached as an error.
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(LinkageBootstrap3.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException failure) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(failure));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType0() {
        Class<?>[] tail = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, tail);
    }

    private static MethodType stringSiteType() {
        // Site type shared by stringSite0 and stringSite1: an int and a long key in, String out.
        Class<?>[] tail = {int.class, long.class};
        return MethodType.methodType(String.class, tail);
    }

    private static String stringSite1(int encoded, long keyInput) {
        // Works like stringSite0 but uses its own call site in slot 2, so the two sites are linked
        // and cached independently.
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, keyInput);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle1() {
        // Cached in slot 3. Its type from linkType is the shape createCallSite collects arguments
        // for.
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(LinkageBootstrap3.class, "", linkType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = LinkageCell.keep(3, null, LinkageCell.failure(failure));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType linkType() {
        // createCallSite's asCollector fills the trailing Object[] and its insertArguments binds
        // the first four parameters, all matching invokeLinked's signature.
        Class<?>[] tail = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, tail);
    }
}
