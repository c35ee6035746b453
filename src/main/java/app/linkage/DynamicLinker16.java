/*
 * Resolves fields, methods and classes at run time from encoded text descriptors and binds them
 * into call sites through method handles. A packed long entry selects a slot in two shared static
 * tables: resolvedMembers holds either encoded text or, once resolved, the Class, Field or Method,
 * and decodedNames caches the decoded text. bootstrap installs a MutableCallSite whose first call
 * runs bootstrapInvoke, which builds a handle from the entry passed as the last argument,
 * retargets the site and makes the call. The static initializer must fill the tables before any
 * entry is decoded, and LinkCell keeps each lazily linked handle or its failure in a shared slot.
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
 * Besides the shown linkage code, the class only forwards Constants.RESULT_TYPE to BaseLink and
 * builds one handle per instance.
 */
public class DynamicLinker16 extends BaseLink {

    /**
     * Indexed by the slot taken from an entry's top bits, so a slot must be 0 to 4. An element
     * starts as encoded text, or as a ready Class for slot 1, and is overwritten by the resolved
     * reflective object so later lookups skip parsing.
     */
    private static final Object[] resolvedMembers = new Object[5];
    /**
     * A non-null element means that slot's text is already decoded, which is the first thing
     * decodeEntry checks.
     */
    private static final String[] decodedNames = new String[5];

    /**
     * Checks the declared fields of the given type, then searches each superinterface depth first,
     * returning the first match by name and exact type; superclasses are not walked here because
     * resolveField walks them itself.
     */
    private static Field findFieldInHierarchy(Class lookupClass, String fieldName, Class fieldType) {
        Field result = findDeclaredField(lookupClass, fieldName, fieldType);
        if (result != null) return result;

        Class[] interfaces = lookupClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                result = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Forwards the three values to handle with null in the first position and returns whatever
     * that call returns.
     */
    public Object invokeWithDoubles(double a, double b, double c) {
        return handle.invoke(null,a,b,c);
    }

    /**
     * Built during each instance's field initialization; the string from invokeSite is passed to
     * staticMethodLink together with the owner, result type and three double parameter types.
     */
    private ReflectiveInvoker3 handle = staticMethodLink(invokeSite(4716, 344341297766434L), FeatureFlags.OWNER, Constants.RESULT_TYPE, double.class, double.class, double.class);

    // The top bits of the entry select the slot, the next six bits select the key offset,
    // and the low 42 bits hold six 7-bit XOR keys for the stored name.
    private static int decodeEntry(long entry) {
        int slot = (int) (entry >>> 46);
        // Decoding happens once per slot; later calls return straight away.
        if (decodedNames[slot] != null)
            return slot;
        Object source = resolvedMembers[slot];
        // A slot that already holds a Class or member has no text to decode, so only the slot is
        // returned.
        if (!(source instanceof String)) return slot;
        int base;
        // Bits 42 to 47 give a selector from 0 to 63 that picks base through this fixed table; 63
        // falls to the default.
        switch ((int) ((entry >>> 42) & 0x3f)) {
        case 0:
            base = 11;
            break;
        case 1:
            base = 47;
            break;
        case 2:
            base = 35;
            break;
        case 3:
            base = 14;
            break;
        case 4:
            base = 31;
            break;
        case 5:
            base = 45;
            break;
        case 6:
            base = 13;
            break;
        case 7:
            base = 9;
            break;
        case 8:
            base = 44;
            break;
        case 9:
            base = 10;
            break;
        case 10:
            base = 51;
            break;
        case 11:
            base = 59;
            break;
        case 12:
            base = 28;
            break;
        case 13:
            base = 1;
            break;
        case 14:
            base = 32;
            break;
        case 15:
            base = 54;
            break;
        case 16:
            base = 52;
            break;
        case 17:
            base = 27;
            break;
        case 18:
            base = 57;
            break;
        case 19:
            base = 41;
            break;
        case 20:
            base = 16;
            break;
        case 21:
            base = 50;
            break;
        case 22:
            base = 39;
            break;
        case 23:
            base = 46;
            break;
        case 24:
            base = 36;
            break;
        case 25:
            base = 60;
            break;
        case 26:
            base = 25;
            break;
        case 27:
            base = 34;
            break;
        case 28:
            base = 42;
            break;
        case 29:
            base = 5;
            break;
        case 30:
            base = 22;
            break;
        case 31:
            base = 18;
            break;
        case 32:
            base = 53;
            break;
        case 33:
            base = 40;
            break;
        case 34:
            base = 4;
            break;
        case 35:
            base = 61;
            break;
        case 36:
            base = 17;
            break;
        case 37:
            base = 38;
            break;
        case 38:
            base = 62;
            break;
        case 39:
            base = 63;
            break;
        case 40:
            base = 12;
            break;
        case 41:
            base = 48;
            break;
        case 42:
            base = 58;
            break;
        case 43:
            base = 37;
            break;
        case 44:
            base = 20;
            break;
        case 45:
            base = 30;
            break;
        case 46:
            base = 15;
            break;
        case 47:
            base = 49;
            break;
        case 48:
            base = 29;
            break;
        case 49:
            base = 3;
            break;
        case 50:
            base = 23;
            break;
        case 51:
            base = 19;
            break;
        case 52:
            base = 55;
            break;
        case 53:
            base = 21;
            break;
        case 54:
            base = 0;
            break;
        case 55:
            base = 56;
            break;
        case 56:
            base = 7;
            break;
        case 57:
            base = 33;
            break;
        case 58:
            base = 6;
            break;
        case 59:
            base = 43;
            break;
        case 60:
            base = 24;
            break;
        case 61:
            base = 26;
            break;
        case 62:
            base = 8;
            break;
        default:
            base = 2;
            break;
        }
        int[] keys = new int[6];
        // Key k comes from the 7-bit group at bit 7 * (5 - k), so k = 0 reads bits 35 to 41; base
        // is subtracted modulo 128, e.g. a group of 5 with base 11 gives 5 - 11 = -6, then 122.
        for (int k = 0; k < 6; k++) {
            int part = (int) ((entry >>> (7 * (5 - k))) & 0x7f);
            part = part - base;
            if (part < 0) part += 128;
            keys[k] = part;
        }
        char[] chars = ((String) source).toCharArray();
        // Characters are XORed with the six keys in turn, so character 6 reuses key 0; a zero key
        // ends the loop and leaves the remaining characters as stored.
        for (int c = 0; c < chars.length; c++) {
            int key = keys[c % keys.length];
            if (key == 0) break;
            chars[c] = (char) (chars[c] ^ key);
        }
        decodedNames[slot] = new String(chars);
        return slot;
    }

    /**
     * Reached on the first call through a site; the last argument is the Long entry. The new
     * target is cast to the site type and installed, so later calls go straight to the member, and
     * this first call is completed by spreading all arguments, the entry included, into the
     * target.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            MethodHandle target = createHandle(lookup, site, name, type, (Long) arguments[arguments.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            return (Object) target.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable e) {
            // rethrow raises the original throwable unchanged, so callers see the member's own
            // exception rather than a wrapper.
            throw rethrow(e);
        }
    }

    /**
     * Decoded field text is the owner's entry in base 36, char 8, the field name, char 8, then the
     * field type's entry in base 36. The search checks each class's declared fields, then its
     * interfaces, then moves to the superclass, stopping after java.lang.Object; the found Field
     * replaces the text in the slot.
     */
    private static Field resolveField(long entry) {
        int slot = decodeEntry(entry);
        Object source = resolvedMembers[slot];
        if (source instanceof String) {
            String decoded = decodedNames[slot];
            int delimiter = decoded.indexOf(8);
            // Entries are written in radix 36, e.g. "zz" parses to 35 * 36 + 35 = 1295.
            Class owner = resolveClass(Long.parseLong(decoded.substring(0, delimiter), 36));
            delimiter++;
            int end = decoded.indexOf(8, delimiter);
            String name = decoded.substring(delimiter, end);
            Class expectedType = resolveClass(Long.parseLong(decoded.substring(end + 1), 36));
            Class scan = owner;
            while (true) {
                Field result = findDeclaredField(scan, name, expectedType);
                if (result != null) {
                    resolvedMembers[slot] = result;
                    return result;
                }
                Class[] interfaces = scan.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        result = findFieldInHierarchy(interfaces[i], name, expectedType);
                        if (result != null) {
                            resolvedMembers[slot] = result;
                            return result;
                        }
                    }
                }
                if (scan.getName().equals("java.lang.Object"))
                    break;
                scan = scan.getSuperclass();
                // When getSuperclass returns null, as for an interface owner, the walk continues
                // from the class resolved from this fixed entry.
                if (scan == null) {
                    scan = resolveClass(230005123731477L);
                }
            }
            // A field missing from the whole hierarchy ends in a RuntimeException naming the
            // owner, type and field name.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(expectedType.getName()).append(' ').append(name);
            throw new RuntimeException(msg.toString());
        }
        return (Field) source;
    }

    /**
     * Method text is owner, char 8, name, char 8, then type entries that each end with char 8, the
     * last being the return type. For owner, m, A, R, each followed by char 8, two delimiters
     * follow the name, so count = 2, cursor = 1, expected = {A} and returnType = R.
     */
    private static Method resolveMethod(long entry) {
        int slot = decodeEntry(entry);
        Object source = resolvedMembers[slot];
        if (source instanceof String) {
            String decoded = decodedNames[slot];
            int delimiter = decoded.indexOf(8);
            Class owner = resolveClass(Long.parseLong(decoded.substring(0, delimiter), 36));
            delimiter++;
            int end = decoded.indexOf(8, delimiter);
            String name = decoded.substring(delimiter, end);
            int count = -1;
            int scan = end;
            // The loop body runs once more than the number of delimiters after the name, and count
            // starts at -1, so count equals the number of type segments.
            do {
                count++;
                scan++;
            } while ((scan = decoded.indexOf(8, scan)) > -1);
            int cursor = count - 1;
            Class[] expected = new Class[cursor];
            Class returnType = null;
            int cut = end + 1;
            // Every segment passes through returnType, so after the loop it holds the last segment
            // while the earlier ones fill expected.
            for (int i = 0; i < count; i++) {
                int cutEnd = decoded.indexOf(8, cut);
                returnType = resolveClass(Long.parseLong(decoded.substring(cut, cutEnd), 36));
                if (i < cursor) {
                    expected[i] = returnType;
                }
                cut = cutEnd + 1;
            }
            // The first pass checks declared methods along the superclass chain only, so a class
            // method wins over any interface method.
            Class scan2 = owner;
            while (true) {
                Method result = findDeclaredMethod(scan2, name, returnType, cursor, expected);
                if (result != null) {
                    resolvedMembers[slot] = result;
                    return result;
                }
                if (scan2.getName().equals("java.lang.Object"))
                    break;
                scan2 = scan2.getSuperclass();
                if (scan2 == null) {
                    resolveClass(230005123731477L);
                    break;
                }
            }
            // The second pass searches the interfaces of the owner and of each superclass, depth
            // first through superinterfaces.
            Class scan3 = owner;
            while (true) {
                Class[] interfaces = scan3.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method result = findMethodInHierarchy(interfaces[i], name, returnType, cursor, expected);
                        if (result != null) {
                            resolvedMembers[slot] = result;
                            return result;
                        }
                    }
                }
                if (scan3.getName().equals("java.lang.Object"))
                    break;
                scan3 = scan3.getSuperclass();
                if (scan3 == null) {
                    scan3 = resolveClass(230005123731477L);
                }
            }
            // The message lists the owner, return type, name and parameter types in order,
            // separated by commas.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < cursor; i++) {
                msg.append(expected[i].getName());
                if (i + 1 < cursor) msg.append(", ");
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        }
        return (Method) source;
    }

    /**
     * The first character of the site name selects the kind of handle. P, B, s and char 246 give
     * instance getter, instance setter, static getter and static setter, and Ë, ë and any other
     * character give virtual, static and special lookups. The lookup uses the resolved member's
     * own declaring class, name and signature rather than the site type.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long entry) {
        char mode = name.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle result = null;
        try {
            if (mode == 'P' || mode == 'B' || mode == 's' || mode == 246) {
                field = resolveField(entry);
                Class owner = field.getDeclaringClass();
                name = field.getName();
                Class fieldType = field.getType();
                if (mode == 'P') {
                    result = lookup.findGetter(owner, name, fieldType);
                } else if (mode == 'B') {
                    result = lookup.findSetter(owner, name, fieldType);
                } else if (mode == 's') {
                    result = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    result = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                method = resolveMethod(entry);
                Class owner = method.getDeclaringClass();
                name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (mode == '\u00cb') {
                    result = lookup.findVirtual(owner, name, methodType);
                } else if (mode == '\u00eb') {
                    result = lookup.findStatic(owner, name, methodType);
                } else {
                    // The special lookup passes owner as the calling class as well as the
                    // declaring class.
                    result = lookup.findSpecial(owner, name, methodType, owner);
                }
            }
            // Inserts a long parameter at the last position so the handle accepts and ignores the
            // trailing entry that every site call passes.
            return MethodHandles.dropArguments(result, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Any failure is rethrown as a RuntimeException naming the exception class, the member
            // found so far, if any, and the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Matches by exact name and type identity, so a field of a subtype or supertype does not
     * match; the first match in getDeclaredFields order is returned.
     */
    private static Field findDeclaredField(Class lookup, String fieldName, Class fieldType) {
        Field[] declaredFields = lookup.getDeclaredFields();
        for (Field f : declaredFields) {
            if (f.getName().equals(fieldName) && f.getType() == fieldType) {
                return f;
            }
        }
        return null;
    }

    /**
     * Slot 1 is preset with both a Class and a decoded name, so decodeEntry skips it and
     * resolveClass returns that Class directly.
     */
    private static void initTables() {
        resolvedMembers[0] = "";
        resolvedMembers[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        resolvedMembers[2] = "";
        resolvedMembers[3] = "";
        resolvedMembers[4] = "";
    }

    /**
     * A method matches only on exact name, identical return type, equal parameter count and
     * identical parameter classes in order.
     */
    private static Method findDeclaredMethod(Class lookup, String name, Class returnType, int cursor, Class[] expected) {
        Method[] declaredMethods = lookup.getDeclaredMethods();
        for (Method m : declaredMethods) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] params = m.getParameterTypes();
                if (params.length == cursor) {
                    boolean match = true;
                    for (int k = 0; k < cursor; k++) {
                        if (params[k] != expected[k]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) return m;
                }
            }
        }
        return null;
    }

    static {
        // Runs before any static method can use the tables, so every slot holds its starting value
        // before the first decode.
        initTables();
    }

public DynamicLinker16() {
    super(Constants.RESULT_TYPE);
}

    /**
     * The site starts out pointing at bootstrapInvoke with lookup, site, name and type bound in
     * front and the call's own arguments collected into an Object[], adapted to the site type, so
     * the first call links the member.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            // The wrapped error carries the site name and type for diagnosis.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * Decodes the slot, loads the class by its decoded name and caches the Class; a slot already
     * holding a Class is returned by cast without loading.
     */
    private static Class resolveClass(long entry)
    {
        Object source = null;
        Class result = null;
        int slot = decodeEntry(entry);
        source = resolvedMembers[slot];
        try {
            if (source instanceof String) {
                result = Class.forName(DynamicLinker16.decodedNames[slot]);
                resolvedMembers[slot] = result;
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        result = (Class) source;
        return result;
    }

    /**
     * Same search order as findFieldInHierarchy: declared methods first, then each superinterface
     * depth first.
     */
    private static Method findMethodInHierarchy(Class lookup, String name, Class returnType, int cursor, Class[] expected) {
        Method result = findDeclaredMethod(lookup, name, returnType, cursor, expected);
        if (result != null) return result;

        Class[] interfaces = lookup.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                result = findMethodInHierarchy(interfaces[i], name, returnType, cursor, expected);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * The cast to T is erased, so checked throwables pass through undeclared; the RuntimeException
     * return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T { throw (T) e; }

    /**
     * Cell 0 holds a call site of type (int, long) String, linked once through bootstrapHandle; if
     * linking fails, the LinkageError is stored and rethrown on every later call.
     */
    private static String invokeSite(int P0, long P1) {
        LinkCell holder = LinkCell.cells.get(0);
        if (holder == null) {
            try { holder = LinkCell.keep(0, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError err ) { holder = LinkCell.keep(0, null, err); }
        }
        try { return (String) ((CallSite) holder.get()).getTarget().invokeExact( P0, P1); } catch (Throwable throwable) { throw LinkCell.passThrough(throwable); }
    }

    /**
     * Cell 1 caches the bootstrap handle, or the failure mapped to a LinkageError, so the lookup
     * runs only until some result is stored.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell holder = LinkCell.cells.get(1);
        if (holder == null) {
            try {
                holder = LinkCell.keep(1, MethodHandles.lookup().findStatic(DynamicLinker16.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException caught) {
                holder = LinkCell.keep(1, null, LinkCell.failure(caught));
            } catch (LinkageError err ) { holder = LinkCell.keep(1, null, err); }
        }
        return (MethodHandle) holder.get();
    }

    /**
     * Matches the (Lookup, String, MethodType) CallSite shape of the bootstrap method above.
     */
    private static MethodType bootstrapType() { return MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class}); }

    /**
     * Site type checked by linkSite against the target that bootstrap returns.
     */
    private static MethodType siteType() { return MethodType.methodType(java.lang.String.class, new Class<?>[] {int.class, long.class}); }

    /**
     * Cell 2 caches the handle that bootstrap binds as each site's first target, on the same
     * pattern as cell 1.
     */
    private static MethodHandle invokeHandle() {
        LinkCell holder = LinkCell.cells.get(2);
        if (holder == null) {
            try {
                holder = LinkCell.keep(2, MethodHandles.lookup().findStatic(DynamicLinker16.class, "", invokeType()), null);
            } catch (ReflectiveOperationException caught) {
                holder = LinkCell.keep(2, null, LinkCell.failure(caught));
            } catch (LinkageError err ) { holder = LinkCell.keep(2, null, err); }
        }
        return (MethodHandle) holder.get();
    }

    /**
     * Matches bootstrapInvoke's parameter list.
     */
    private static MethodType invokeType() { return MethodType.methodType(java.lang.Object.class, new Class<?>[] {MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class}); }

    /**
     * Holds either a linked value or the LinkageError from linking it, so a failure is reported
     * the same way on every use.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(3);

        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty slot succeeds, and the stored cell is returned, so
         * racing threads all use the same value or error.
         */
        static LinkCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkCell(value, error));
            return cells.get(slot);
        }

        /**
         * Throws the stored error each time it is asked, otherwise returns the value.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * The result must be a CallSite whose target type equals the requested type in args[2];
         * Errors pass through unchanged and any other throwable becomes a BootstrapMethodError.
         */
        static Object linkSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first, then adapts the result to
         * the class in args[2] through an identity handle.
         */
        static Object linkConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned unchanged; otherwise the exception is mapped to the
         * matching error, with IncompatibleClassChangeError as the fallback, and its cause is set
         * to the original cause or to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException caught) {
            if (caught.getCause() instanceof LinkageError) return (LinkageError) caught.getCause();
            LinkageError err = new IncompatibleClassChangeError(caught.getMessage());
            if (caught instanceof IllegalAccessException) err = new IllegalAccessError(caught.getMessage());
            if (caught instanceof NoSuchMethodException) err = new NoSuchMethodError(caught.getMessage());
            if (caught instanceof NoSuchFieldException) err = new NoSuchFieldError(caught.getMessage());
            err.initCause(caught.getCause() == null ? caught : caught.getCause());
            return err;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used to propagate call-site failures
         * unchanged.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T { throw (T) t; }
    }

}
