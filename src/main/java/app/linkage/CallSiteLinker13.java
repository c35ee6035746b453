/*
 * Resolves fields and methods at run time and binds them into invokedynamic call sites, using two
 * small static tables indexed by slot numbers packed into long keys. decodeName turns a slot's
 * stored text into a readable descriptor; resolveClass, resolveField and resolveMethod then parse
 * that descriptor, search the class hierarchy by reflection, and cache the result in the same
 * slot. bootstrap installs a first-call target that calls resolveHandle, rebinds the
 * MutableCallSite to the resolved handle, and runs the call. LinkageCell caches the bootstrap and
 * invoke handles, and the string site, once per slot, including failures. The tables must be
 * filled by initTables before any key is decoded.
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
 * Linker that reads its value through a field accessor; member references are
 * resolved at run time through invokedynamic call sites.
 */
public class CallSiteLinker13 extends BaseLinker {

    /**
     * Holds one entry per slot. A String here means the slot is not resolved yet; any other value
     * is the cached Class, Method or Field, which every resolver returns directly on later calls.
     */
    private static final Object[] valueCache = new Object[5];
    /**
     * Holds the decoded descriptor for each slot. decodeName fills it at most once, and a non-null
     * entry makes later decodes return early.
     */
    private static final String[] nameCache = new String[5];

    static {
        // Runs after both arrays above are created, because static initializers execute in source
        // order; decodeName would fail on null tables without this.
        initTables();
    }

    /**
     * Instance initializers run after the BaseLinker constructor returns, so this accessor is
     * built only after super(...) has completed.
     */
    private FieldAccessor delegate = fieldLinkTyped(siteString(48, 289470262560982L), true, Constants.FIELD_TYPE);

    /**
     * Reads the value for obj through the accessor built at construction, with no caching here.
     */
    private Object delegate(Object obj) {
        return delegate.getObject(obj);
    }

    /**
     * Static bridge that lets code outside an instance method reach the private instance reader
     * for a given linker.
     */
    static Object delegate(CallSiteLinker13 linker, Object obj) {
        return linker.delegate(obj);
    }

    /*
     * searches cls and its superinterfaces recursively
     */
    private static Field findFieldInHierarchy(Class cls, String name, Class type) {
        // Checks the class's own declared fields first, then recurses depth-first through each
        // superinterface in declaration order; the first match wins.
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

    /*
     * normal traversal for methods
     */
    private static Method resolveMethod(long enc) {
        // Decoding may fill nameCache[index] as a side effect, which the parse below reads.
        int index = decodeName(enc);
        Object value = valueCache[index];
        Class cls;
        Method m;

        if (!(value instanceof String)) {
            return (Method) value;
        }

        // Descriptor layout is class key, name, then one key per type, each followed by char 8;
        // keys are base-36 longs that go back through resolveClass. For "C·m·A·B·R·" with · as
        // char 8, the loop below counts 3 type entries, giving two parameters (A, B) and return
        // type R.
        String methodDesc = nameCache[index];
        int p1 = methodDesc.indexOf(8);
        Class declaringClass = resolveClass(Long.parseLong(methodDesc.substring(0, p1), 36));
        p1++;
        int p2 = methodDesc.indexOf(8, p1);
        String methodName = methodDesc.substring(p1, p2);
        int paramCount = -1;
        p1 = p2;

        do {
            paramCount++;
            p1++;
        } while ((p1 = methodDesc.indexOf(8, p1)) > -1);

        // Throws NegativeArraySizeException if the descriptor has no type entries after the name,
        // since paramCount would be 0.
        Class[] paramTypes = new Class[paramCount - 1];
        Class returnType = null;
        p1 = p2 + 1;

        // the last entry of the descriptor is the return type
        for (int i = 0; i < paramCount; i++) {
            p2 = methodDesc.indexOf(8, p1);
            returnType = resolveClass(Long.parseLong(methodDesc.substring(p1, p2), 36));

            if (i < paramTypes.length) {
                paramTypes[i] = returnType;
            }

            p1 = p2 + 1;
        }

        // First pass walks the superclass chain looking only at methods each class declares,
        // stopping once java.lang.Object has been checked.
        for (cls = declaringClass;;) {
            m = findDeclaredMethod(cls, methodName, returnType, paramTypes.length, paramTypes);
            if (m != null) {
                valueCache[index] = m;
                return m;
            }

            if (cls.getName().equals("java.lang.Object")) {
                break;
            }

            cls = cls.getSuperclass();

            // A null superclass (interface or primitive as the start) swaps in a class from the
            // table and ends this pass.
            if (cls == null) {
                cls = resolveClass(220012770107164L);
                break;
            }
        }

        // Second pass searches the superinterfaces of every class in the same chain, recursively,
        // so interface declarations are found only after all superclasses failed.
        for (cls = declaringClass;;) {
            Class[] interfaces = cls.getInterfaces();

            if (interfaces != null) {
                for (p1 = 0; p1 < interfaces.length; p1++) {
                    m = findMethodInHierarchy(interfaces[p1], methodName, returnType, paramTypes.length, paramTypes);
                    if (m != null) {
                        valueCache[index] = m;
                        return m;
                    }
                }
            }

            if (cls.getName().equals("java.lang.Object")) {
                break;
            }

            cls = cls.getSuperclass();

            if (cls == null) {
                cls = resolveClass(220012770107164L);
            }
        }

        // Reached only when both passes fail; the message lists the declaring class, return type,
        // name and parameter types.
        StringBuffer buff = new StringBuffer();
        buff.append("NoSuchMethodException in ")
                .append(declaringClass.getName())
                .append(' ')
                .append(returnType.getName())
                .append(' ')
                .append(methodName)
                .append('(');

        for (int i = 0; i < paramTypes.length; i++) {
            buff.append(paramTypes[i].getName());
            if (i + 1 < paramTypes.length) {
                buff.append(", ");
            }
        }

        buff.append(')');
        throw new RuntimeException(buff.toString());
    }

    /**
     * Type match is by identity, so a field whose type is a subtype or supertype of the requested
     * one does not count.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();

        for (Field f : fields) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }

        return null;
    }

    /*
     * normal traversal for fields
     */
    private static Field resolveField(long enc) {
        // Same cache rule as resolveMethod: a non-String slot is returned as the cached Field.
        int index = decodeName(enc);
        Object value = valueCache[index];
        Class cls;
        int p1;
        int p2;
        Field f;

        if (!(value instanceof String)) {
            return (Field) value;
        }

        // Field descriptor is class key, name and type key split by char 8, with no separator
        // after the type key; it runs to the end of the string.
        String fieldDesc = nameCache[index];
        p2 = fieldDesc.indexOf(8);
        Class declaringClass = resolveClass(Long.parseLong(fieldDesc.substring(0, p2), 36));
        p2++;
        p1 = p2;
        p2 = fieldDesc.indexOf(8, p1);
        String fieldName = fieldDesc.substring(p1, p2);
        p2++;
        p1 = p2;
        Class type = resolveClass(Long.parseLong(fieldDesc.substring(p1), 36));

        // Each class in the chain is checked for a declared field, then for one on its
        // superinterfaces, before moving to the superclass.
        for (cls = declaringClass;;) {
            f = findDeclaredField(cls, fieldName, type);
            if (f != null) {
                valueCache[index] = f;
                return f;
            }

            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    f = findFieldInHierarchy(interfaces[i], fieldName, type);
                    if (f != null) {
                        valueCache[index] = f;
                        return f;
                    }
                }
            }

            if (cls.getName().equals("java.lang.Object")) {
                break;
            }

            cls = cls.getSuperclass();

            if (cls == null) {
                cls = resolveClass(220012770107164L);
            }
        }

        // Reached after java.lang.Object was checked without a match.
        StringBuffer buff = new StringBuffer();
        buff.append("NoSuchFieldException in ")
                .append(declaringClass.getName())
                .append(' ')
                .append(type.getName())
                .append(' ')
                .append(fieldName);

        throw new RuntimeException(buff.toString());
    }

    public CallSiteLinker13() {
        super(Constants.LINKER_TYPE);
    }

    /*
     * resolves the target on first call, relinks the site and invokes it
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite cs, String siteName, MethodType siteType,
            Object[] lv) {
        // The call's last argument is the Long slot key appended by the call site; lv holds every
        // call argument in order.
        try {
            MethodHandle mh = resolveHandle(caller, cs, siteName, siteType, ((Long) lv[lv.length - 1]).longValue());
            // Rebinding the site means later calls go straight to the member handle instead of
            // coming back here.
            cs.setTarget(MethodHandles.explicitCastArguments(mh, siteType));
            // Spreads all lv elements, including the trailing key, which the handle accepts
            // because resolveHandle appended a dropped long parameter.
            mh = mh.asSpreader(Object[].class, lv.length);
            return mh.invoke(lv);
        } catch (Throwable t) {
            // sneakyThrow rethrows t as is, so checked exceptions from the target reach the caller
            // unwrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * access handle setup
     *
     * @param caller lookup of the calling class
     * @param cs the call site to update
     * @param siteName site name; its first character selects the kind of access
     * @param siteType type descriptor matching call site
     * @param siteData long packed string descriptor or reference
     *
     * @return a handle matching siteType local interface descriptor
     *
     * @throws RuntimeException if the member cannot be resolved
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String siteName, MethodType siteType,
            long siteData) {

        // The first character of the site name picks the access kind: four codes map to field
        // getters and setters (instance and static), and the rest to method lookups.
        char type = siteName.charAt(0);
        MethodHandle delegate = null;
        Method m = null;
        Field f = null;

        try {
            if (type == 'ý' || type == 'Í' || type == 'r' || type == 'ô') {
                // Field and method resolution go through the slot cache, so a second site with the
                // same key skips reflection.
                f = resolveField(siteData);
                final Class cls = f.getDeclaringClass();
                final String fieldName = f.getName();
                final Class fieldType = f.getType();

                if (type == 'ý') {
                    delegate = caller.findGetter(cls, fieldName, fieldType);
                } else if (type == 'Í') {
                    delegate = caller.findSetter(cls, fieldName, fieldType);
                } else if (type == 'r') {
                    delegate = caller.findStaticGetter(cls, fieldName, fieldType);
                } else {
                    delegate = caller.findStaticSetter(cls, fieldName, fieldType);
                }
            } else {
                m = resolveMethod(siteData);
                Class cls = m.getDeclaringClass();
                String methodName = m.getName();
                // The lookup type is built from the reflected method, so the caller must pass
                // arguments matching its exact parameter types after the cast.
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

                if (type == 'F') {
                    delegate = caller.findVirtual(cls, methodName, mt);
                } else if (type == 'P') {
                    delegate = caller.findStatic(cls, methodName, mt);
                } else {
                    // Any other code uses findSpecial with the declaring class as the special
                    // caller, binding to that exact implementation without virtual dispatch.
                    delegate = caller.findSpecial(cls, methodName, mt, cls);
                }
            }

            // ignore the trailing long key of the call site
            delegate = MethodHandles.dropArguments(delegate,
                    siteType.parameterCount() - 1,
                    long.class);
            // For a virtual method m(int) returning R on class C, the handle becomes (C, int,
            // long)R, matching a site type of three parameters.
            return delegate;
        } catch (Exception ex) {
            // Reflective lookup failures are rewrapped as RuntimeException naming the member, when
            // one was resolved, and the original exception.
            StringBuilder msg = new StringBuilder();
            msg.append(ex.getClass().getName())
                    .append(" : ")
                    .append(f != null ? f.toString() : (m != null ? m.toString() : " null "))
                    .append(" : ")
                    .append(ex.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    private static Class resolveClass(long enc) {
        // Slot 1 is preset to int.class, so it returns without Class.forName; other slots load the
        // named class once and cache it.
        int index = decodeName(enc);
        Object value = valueCache[index];

        try {
            if (value instanceof String) {
                value = Class.forName(nameCache[index]);
                valueCache[index] = value;
            }
        } catch (Exception ex) {
            // Only the exception's text is kept; its stack trace is not attached as the cause.
            throw new RuntimeException(ex.toString());
        }

        return (Class) value;
    }

    /*
     * bootstrap for the call sites of this class
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String siteName, MethodType siteType) {
        // One new MutableCallSite per bootstrap call, so each invokedynamic instruction gets its
        // own site and its own later relinking.
        MutableCallSite cs = new MutableCallSite(siteType);
        try {
            MethodHandle mh = invokeHandle();
            // asCollector packs all site arguments into one Object[]; insertArguments then fixes
            // the first four parameters, leaving a handle of the site's arity.
            mh = MethodHandles.insertArguments(mh.asCollector(Object[].class,
                    siteType.parameterCount()),
                    0, caller, cs, siteName, siteType);
            // explicitCastArguments adapts the generic Object signature to siteType, so primitives
            // such as the trailing long are boxed on the way in.
            cs.setTarget(MethodHandles.explicitCastArguments(mh, siteType));
        } catch (Exception ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("")
                    .append(" : ")
                    .append(siteName)
                    .append(" : ")
                    .append(siteType.toString());
            throw new RuntimeException(msg.toString(), ex);
        }
        return cs;
    }

    /**
     * Requires name, return type and every parameter type to match by identity, and paramCount to
     * equal the declared parameter count.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = cls.getDeclaredMethods();

        for (Method m : methods) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] mpt = m.getParameterTypes();

                if (mpt.length == paramCount) {
                    int i;

                    for (i = 0; i < paramCount; i++) {
                        if (mpt[i] != paramTypes[i]) {
                            break;
                        }
                    }

                    if (i == paramCount) {
                        return m;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Searches cls and its superinterfaces recursively.
     */
    private static Method findMethodInHierarchy(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        // Depth-first over superinterfaces in declaration order, mirroring findFieldInHierarchy.
        Method m = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
        if (m != null) {
            return m;
        }

        Class[] interfaces = cls.getInterfaces();

        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);

                if (m != null) {
                    return m;
                }
            }
        }

        return null;
    }

    /*
     * decodes the cached string of the slot packed into enc and returns the slot index
     */
    private static int decodeName(long enc) {
        // The top bits of enc give the slot; the value must fall within the five table entries or
        // the array access throws.
        final int index = (int) (enc >>> 46);

        if (nameCache[index] != null) {
            return index;
        }

        Object value = valueCache[index];

        // A resolved slot needs no text, so decoding is skipped once valueCache holds a
        // non-String.
        if (!(value instanceof String)) {
            return index;
        }

        String s = (String) value;
        // bits 42..47 select the shift applied to the key bytes
        int key = (int) ((enc >>> 42) & 63L);
        // The switch maps each 6-bit selector to a shift, with the value 63 falling to the
        // default.
        int encKey = 0;
        switch (key) {
            case 0:
                encKey = 15;
                break;
            case 1:
                encKey = 13;
                break;
            case 2:
                encKey = 7;
                break;
            case 3:
                encKey = 34;
                break;
            case 4:
                encKey = 33;
                break;
            case 5:
                encKey = 27;
                break;
            case 6:
                encKey = 9;
                break;
            case 7:
                encKey = 31;
                break;
            case 8:
                encKey = 37;
                break;
            case 9:
                encKey = 39;
                break;
            case 10:
                encKey = 6;
                break;
            case 11:
                encKey = 29;
                break;
            case 12:
                encKey = 48;
                break;
            case 13:
                encKey = 23;
                break;
            case 14:
                encKey = 55;
                break;
            case 15:
                encKey = 49;
                break;
            case 16:
                encKey = 54;
                break;
            case 17:
                encKey = 60;
                break;
            case 18:
                encKey = 26;
                break;
            case 19:
                encKey = 28;
                break;
            case 20:
                encKey = 59;
                break;
            case 21:
                encKey = 16;
                break;
            case 22:
                encKey = 8;
                break;
            case 23:
                encKey = 42;
                break;
            case 24:
                encKey = 25;
                break;
            case 25:
                encKey = 61;
                break;
            case 26:
                encKey = 5;
                break;
            case 27:
                encKey = 20;
                break;
            case 28:
                encKey = 21;
                break;
            case 29:
                encKey = 56;
                break;
            case 30:
                encKey = 62;
                break;
            case 31:
                encKey = 50;
                break;
            case 32:
                encKey = 44;
                break;
            case 33:
                encKey = 30;
                break;
            case 34:
                encKey = 47;
                break;
            case 35:
                encKey = 57;
                break;
            case 36:
                encKey = 45;
                break;
            case 37:
                encKey = 51;
                break;
            case 38:
                encKey = 1;
                break;
            case 39:
                encKey = 63;
                break;
            case 40:
                encKey = 58;
                break;
            case 41:
                encKey = 10;
                break;
            case 42:
                encKey = 2;
                break;
            case 43:
                encKey = 14;
                break;
            case 44:
                encKey = 46;
                break;
            case 45:
                encKey = 22;
                break;
            case 46:
                encKey = 40;
                break;
            case 47:
                encKey = 11;
                break;
            case 48:
                encKey = 53;
                break;
            case 49:
                encKey = 0;
                break;
            case 50:
                encKey = 18;
                break;
            case 51:
                encKey = 38;
                break;
            case 52:
                encKey = 52;
                break;
            case 53:
                encKey = 3;
                break;
            case 54:
                encKey = 24;
                break;
            case 55:
                encKey = 35;
                break;
            case 56:
                encKey = 36;
                break;
            case 57:
                encKey = 43;
                break;
            case 58:
                encKey = 32;
                break;
            case 59:
                encKey = 4;
                break;
            case 60:
                encKey = 41;
                break;
            case 61:
                encKey = 12;
                break;
            case 62:
                encKey = 17;
                break;
            default:
                encKey = 19;

        }

        final int ekey = encKey;
        int[] keys = new int[6];
        // Six 7-bit groups are read from the low 42 bits, keys[0] from bits 35..41 and keys[5]
        // from bits 0..6, each lowered by the shift modulo 128. A group of 20 with shift 15 gives
        // 5; a group of 3 gives 3 − 15 = −12, wrapped to 116.
        for (int i = 0; i < keys.length; i++) {
            keys[i] = (int) ((enc >>> ((keys.length - 1 - i) * 7)) & 127L);
            keys[i] -= ekey;
            if (keys[i] < 0) {
                keys[i] += 128;
            }
        }

        char[] t = s.toCharArray();

        // Characters cycle through the six keys, so character 6 reuses keys[0]. A zero key ends
        // the loop, leaving that character and all after it unchanged; if keys[2] is 0, only
        // characters 0 and 1 change.
        for (int i = 0; i < t.length; i++) {
            int keyByte = keys[i % keys.length];
            if (keyByte != 0) {
                t[i] ^= keyByte;
            } else {
                break;
            }
        }

        // The decoded text is stored, and the placeholder in valueCache is kept, so resolvers
        // still see the slot as unresolved.
        nameCache[index] = new String(t);
        return index;
    }

    private static void initTables() {
        // Slots 0 and 2 to 4 start as String placeholders, and slot 1 starts already resolved.
        valueCache[0] = "";
        valueCache[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        valueCache[2] = "";
        valueCache[3] = "";
        valueCache[4] = "";
    }

    /**
     * Rethrows t without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is inferred as RuntimeException at the call site, so checked throwables pass without a
        // throws clause; the return type only allows a throw expression.
        throw (T) t;
    }

    /**
     * Decodes a string constant through a lazily linked call site.
     */
    private static String siteString(int obfuscate, long enc) {
        // Slot 0 caches the string call site, or the LinkageError from building it, so bootstrap
        // runs at most once to success.
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                // The site is produced by the bootstrap handle and checked by site to have exactly
                // the (int, long)String type before it is kept.
                linkageCell = LinkageCell.keep(0,
                        LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                                "",
                        siteType()),
                        null);
            } catch (LinkageError le) {
                linkageCell = LinkageCell.keep(0, null, le);
            }
        }

        CallSite cs = null;
        MethodHandle mh = null;

        try {
            cs = (CallSite) linkageCell.get();
            mh = cs.getTarget();
            // invokeExact needs the arguments to match (int, long)String exactly, which the
            // declared parameter types guarantee.
            return (String) mh.invokeExact(obfuscate, enc);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap method handle; a failed lookup is stored as a LinkageError
        // and rethrown by every later get.
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CallSiteLinker13.class,
                                "",
                        bootstrapType()),
                        null);
            } catch (ReflectiveOperationException ex) {
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            } catch (LinkageError le) {
                linkageCell = LinkageCell.keep(1, null, le);
            }
        }
        return (MethodHandle) linkageCell.get();
    }

    private static MethodType bootstrapType() {
        // Matches the standard invokedynamic bootstrap parameters: lookup, name and type,
        // returning a CallSite.
        Class<?>[] declared = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, declared);
    }

    private static MethodType siteType() {
        Class<?>[] declared = {int.class, long.class};
        return MethodType.methodType(String.class, declared);
    }

    private static MethodHandle invokeHandle() {
        // Slot 2 caches the handle that bootstrap binds as each site's first target, with the
        // shape given by invokeType.
        LinkageCell linkageCell = LinkageCell.cells.get(2);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(2,
                        MethodHandles.lookup()
                        .findStatic(CallSiteLinker13.class,
                                "",
                        invokeType()),
                        null);
            } catch (ReflectiveOperationException ex) {
                linkageCell = LinkageCell.keep(2, null, LinkageCell.failure(ex));
            } catch (LinkageError le) {
                linkageCell = LinkageCell.keep(2, null, le);
            }
        }
        return (MethodHandle) linkageCell.get();
    }

    private static MethodType invokeType() {
        // Same parameter order as bootstrapInvoke, which is what bootstrap's insertArguments
        // relies on.
        Class<?>[] declared = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, declared);
    }

    private static final class LinkageCell {

        /**
         * Three slots: 0 for the string site, 1 for the bootstrap handle, 2 for the invoke handle.
         */
        private static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        private final Object value;
        private final LinkageError error;

        private LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static LinkageCell keep(int index, Object value, LinkageError error) {
            // Only the first stored cell wins; a thread that loses the race returns the winner's
            // cell, so all threads see one value or one error.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        private Object get() {
            // A stored failure is rethrown on every access rather than retrying the lookup.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * site resolver with verification
         */
        private static Object site(MethodHandle delegate, Object... args) {
            try {
                // Any non-CallSite result, or a target whose type differs from args[2], the
                // requested type, is rejected.
                Object o = delegate.invokeWithArguments(args);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite cs = (CallSite) o;
                if (!cs.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error e) {
                // Errors, including BootstrapMethodError raised above, pass through; other
                // throwables are wrapped once.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * constant bootstrap with verification
         */
        private static Object constant(MethodHandle cbm, Object... args) {
            try {
                // Rejects a bootstrap whose first parameter is not a Lookup or that takes fewer
                // than two parameters.
                if (cbm.type().parameterCount() < 2
                        || cbm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                MethodHandle id = MethodHandles.identity((Class<?>) args[2]);
                Object o = cbm.invokeWithArguments(args);
                // Passing the result through an identity handle of the requested type applies
                // invoke's conversions, so a mismatched value fails here.
                o = id.invoke(o);
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static LinkageError failure(ReflectiveOperationException ex) {
            // Keeps an existing LinkageError cause; otherwise maps the reflective exception to the
            // matching error, defaulting to IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                le = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(ex.getMessage());
            }
            // The cause chain keeps the underlying cause when present, else the reflective
            // exception itself.
            le.initCause(ex.getCause() == null ? ex : ex.getCause());
            return le;
        }

        /**
         * Rethrows t without wrapping it.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Same unchecked rethrow as sneakyThrow, used by siteString so a target's checked
            // exceptions surface unchanged.
            throw (T) t;
        }
    }

}
