/*
 * Resolves member references packed into long values into Class, Method and Field objects, turns
 * them into method handles, and exposes two static field values picked at construction. The
 * constructor compares Config3.getCachedValue() with 23 to pick one of two pairs of decoded names
 * and binds both through staticFieldLink; the getters then read those accessors. Lookups share two
 * parallel arrays: resolved holds either a String placeholder or the cached reflective object, and
 * names holds the decoded spec text. decodeIndex fills names lazily, after which resolveClass,
 * resolveMethod and resolveField parse the text and replace the placeholder. Call sites first run
 * bootstrap, which retargets them at the resolved handle; bootstrap and decode handles are cached
 * once per slot in CallSiteCell.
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
 * Holds two static field accessors, chosen by {@link Config3#getCachedValue()},
 * together with the reflective call-site linkage that resolves its encrypted
 * member references.
 */
public class ReflectiveBridge3 extends BaseLinker {
    /**
     * Each slot holds either a String, which means not yet resolved, or the resolved Class, Method
     * or Field, which later calls return directly. The index taken from ref >>> 46 must be 0 to 4.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * A non-null entry means decodeIndex has already decoded that slot, so no slot is decoded
     * twice.
     */
    private static final String[] names = new String[5];

    static {
        initTables();
    }

    /**
     * Slot 1 already holds int.class, so resolveClass returns it without Class.forName, and
     * decodeIndex exits early because names[1] is set. Only the String slots trigger lazy
     * resolution.
     */
    private static void initTables() {
        resolved[0] = "";
        resolved[1] = int.class;
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Both accessors are created in the same constructor branch, so binding and fallback always
     * come from the same pair of names.
     */
    private final FieldAccessor binding;
    private final FieldAccessor fallback;

    public ReflectiveBridge3() {
        super(Constants.bridgeKey);
        // Both branches pass the same long key and consecutive int ids. Only the decode helper and
        // id differ, so each branch binds its own pair of field names.
        if (Config3.getCachedValue() >= 23) {
            binding = staticFieldLink(decodeString0(6121, 314833439266541L), true, Constants.fieldKey);
            fallback = staticFieldLink(decodeString1(6122, 314833439266541L), true, Constants.fieldKey);
        } else {
            binding = staticFieldLink(decodeString2(6123, 314833439266541L), true, Constants.fieldKey);
            fallback = staticFieldLink(decodeString3(6124, 314833439266541L), true, Constants.fieldKey);
        }
    }

    /**
     * Passes null as the receiver, matching the static link made in the constructor.
     */
    public Object getBinding() {
        return binding.getObject(null);
    }

    public Object getFallback() {
        return fallback.getObject(null);
    }

    /**
     * decodeIndex first ensures names[index] holds the class name. A still-String slot is loaded
     * with Class.forName and then replaced by the Class, so each class is loaded at most once. Any
     * failure becomes a RuntimeException carrying only the exception's toString, without the
     * cause.
     */
    private static Class resolveClass(long ref) {
        int index = decodeIndex(ref);
        Object slot = resolved[index];
        if (slot instanceof String) {
            try {
                Class cls = Class.forName(names[index]);
                resolved[index] = cls;
                return cls;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
        return (Class) slot;
    }

    /**
     * Searches only the methods declared directly on start. The name must be equal, and the return
     * type and every parameter type must be the identical Class, in order. The first match is
     * returned, or null if there is none. parames must hold at least size entries.
     */
    private static Method findDeclaredMethod(Class start, String name, Class retType,
                                             int size, Class[] parames) {
        Method[] methods = start.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name) || method.getReturnType() != retType) {
                continue;
            }
            Class[] params = method.getParameterTypes();
            if (params.length != size) {
                continue;
            }

            boolean found = true;
            for (int i = 0; i < size; i++) {
                if (params[i] != parames[i]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return method;
            }
        }
        return null;
    }

    /**
     * Depth-first: start's own declared methods first, then each superinterface in declaration
     * order, recursing into its superinterfaces. Superclasses are not visited here.
     */
    private static Method findMethodInHierarchy(Class start, String name, Class retType,
                                                int size, Class[] parames) {
        Method method = findDeclaredMethod(start, name, retType, size, parames);
        if (method != null) {
            return method;
        }

        Class[] ifaces = start.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                method = findMethodInHierarchy(ifaces[i], name, retType, size, parames);
                if (method != null) {
                    return method;
                }
            }
        }

        return null;
    }

    /**
     * Resolves a method spec and caches the Method in resolved[index]. Lookup has two phases: the
     * superclass chain first, then the interfaces of every class in that chain.
     */
    private static Method resolveMethod(long ref) {
        int index = decodeIndex(ref);
        Object slot = resolved[index];
        if (slot instanceof String) {
            // Spec parts are separated by '\b'; class ids are base 36 and the return type comes last
            String spec = names[index];
            int pos = spec.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(spec.substring(0, pos), 36));
            int nameEnd = spec.indexOf('\b', pos + 1);
            String name = spec.substring(pos + 1, nameEnd);
            // Counts the '\b' characters after the name terminator. Each type id, including the
            // last, ends with '\b'. Example: "x\bget\by\bz\b" gives slots 2 and types 1, so y is
            // the single parameter and z the return type.
            int slots = -1;
            int search = nameEnd;
            do {
                slots++;
                search++;
            } while ((search = spec.indexOf('\b', search)) > -1);
            int types = slots - 1;
            Class[] parames = new Class[types];
            Class returnType = null;
            int cursor = nameEnd + 1;
            // Every parsed id overwrites returnType, so after the loop it holds the last id. Only
            // the first types ids go into parames.
            for (int i = 0; i < slots; i++) {
                int next = spec.indexOf('\b', cursor);
                Class parame = resolveClass(Long.parseLong(spec.substring(cursor, next), 36));
                returnType = parame;
                if (i < types) {
                    parames[i] = parame;
                }
                cursor = next + 1;
            }

            // Phase one checks the declared methods of owner, then each superclass, and stops
            // after java.lang.Object. If getSuperclass returns null, as for an interface, the
            // search takes the class from a fixed reference and leaves the loop without searching
            // it.
            Class start = owner;
            Method method;
            do {
                method = findDeclaredMethod(start, name, returnType, types, parames);
                if (method != null) {
                    resolved[index] = method;
                    return method;
                }
                if (start.getName().equals("java.lang.Object")) {
                    break;
                }
                start = start.getSuperclass();
                if (start == null) {
                    start = resolveClass(218949305600396L);
                    break;
                }
            } while (true);

            // Phase two walks the same chain, searching each level's interfaces recursively. When
            // getSuperclass returns null, start becomes the class from the fixed reference and the
            // loop goes on; it ends only at a class named java.lang.Object.
            start = owner;

            do {
                Class[] ifaces = start.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        method = findMethodInHierarchy(ifaces[i], name, returnType, types, parames);
                        if (method != null) {
                            resolved[index] = method;
                            return method;
                        }
                    }
                }
                if (start.getName().equals("java.lang.Object")) {
                    break;
                }
                start = start.getSuperclass();
                if (start == null) {
                    start = resolveClass(218949305600396L);
                }
            } while (true);

            // Reached only when both phases fail. The slot stays a String, so a later call repeats
            // the whole search. The message lists owner, return type, name and parameter types.
            StringBuffer methodShape = new StringBuffer();

            methodShape.append("NoSuchMethodException in ").
                    append(owner.getName()).
                    append(' ').
                    append(returnType.getName()).
                    append(' ').
                    append(name).
                    append('(');

            for (int i = 0; i < types; i++) {
                methodShape.append(parames[i].getName());
                if (i + 1 < types) {
                    methodShape.append(", ");
                }
            }

            methodShape.append(')');

            throw new RuntimeException(methodShape.toString());
        }
        return (Method) slot;
    }

    /**
     * Matches an equal name and the identical field type on start only. Returns null when there is
     * no match.
     */
    private static Field findDeclaredField(Class start, String name, Class fieldType) {
        Field[] fields = start.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Checks start's declared fields, then recurses depth-first through its superinterfaces in
     * declaration order. Superclasses are left to the caller.
     */
    private static Field findFieldInHierarchy(Class start, String name, Class fieldType) {
        Field field = findDeclaredField(start, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] ifaces = start.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                field = findFieldInHierarchy(ifaces[i], name, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Unlike method specs, the type id has no trailing '\b' and runs to the end of the text.
     * Example: "k\bcount\bm" gives owner ref k in base 36, name "count" and type ref m.
     */
    private static Field resolveField(long ref) {
        int index = decodeIndex(ref);
        Object slot = resolved[index];
        if (slot instanceof String) {
            // Spec: owner id, field name and type id separated by '\b'; ids are base 36
            String spec = names[index];
            int nameEnd = spec.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(spec.substring(0, nameEnd), 36));
            int typeEnd = spec.indexOf('\b', nameEnd + 1);
            String name = spec.substring(nameEnd + 1, typeEnd);
            Class fieldType = resolveClass(Long.parseLong(spec.substring(typeEnd + 1), 36));
            Class start = owner;
            Field field;
            do {
                // Declared fields first, then the interfaces, then the superclass
                field = findDeclaredField(start, name, fieldType);
                if (field != null) {
                    resolved[index] = field;
                    return field;
                }
                Class[] ifaces = start.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        field = findFieldInHierarchy(ifaces[i], name, fieldType);
                        if (field != null) {
                            resolved[index] = field;
                            return field;
                        }
                    }
                }
                // The walk ends only at a class named java.lang.Object. When getSuperclass returns
                // null, the class from a fixed reference is searched next.
                if (start.getName().equals("java.lang.Object")) {
                    break;
                }
                start = start.getSuperclass();
                if (start == null) {
                    start = resolveClass(218949305600396L);
                }
            } while (true);
            // Nothing was found at any level. The slot is left as a String, so the next call
            // retries the lookup.
            StringBuffer fieldBuffer = new StringBuffer();
            fieldBuffer.append("NoSuchFieldException in ").
                    append(owner.getName()).
                    append(' ').
                    append(fieldType.getName()).
                    append(' ').
                    append(name);
            throw new RuntimeException(fieldBuffer.toString());
        }
        return (Field) slot;
    }

    // Decrypts the table entry selected by the reference on first use and returns its index
    private static int decodeIndex(long ref) {
        // The top 18 bits of ref choose the slot.
        int index = (int)(ref >>> 46);
        // Returns early if the slot is already decoded, or if it already holds a resolved object
        // and there is no text to decode.
        if (names[index] != null) {
            return index;
        }
        Object slot = resolved[index];
        if (!(slot instanceof String)) {
            return index;
        }
        // Bits 42 to 47 select one of 64 offsets. The offset is subtracted from every key below.
        int seed = (int)(ref >>> 42 & 63L);
        int base;
        switch (seed) {
            case 0: base = 47; break;
            case 1: base = 15; break;
            case 2: base = 41; break;
            case 3: base = 7; break;
            case 4: base = 29; break;
            case 5: base = 49; break;
            case 6: base = 54; break;
            case 7: base = 12; break;
            case 8: base = 43; break;
            case 9: base = 45; break;
            case 10: base = 33; break;
            case 11: base = 48; break;
            case 12: base = 25; break;
            case 13: base = 59; break;
            case 14: base = 40; break;
            case 15: base = 36; break;
            case 16: base = 3; break;
            case 17: base = 6; break;
            case 18: base = 2; break;
            case 19: base = 30; break;
            case 20: base = 60; break;
            case 21: base = 34; break;
            case 22: base = 44; break;
            case 23: base = 37; break;
            case 24: base = 52; break;
            case 25: base = 20; break;
            case 26: base = 42; break;
            case 27: base = 56; break;
            case 28: base = 61; break;
            case 29: base = 38; break;
            case 30: base = 55; break;
            case 31: base = 57; break;
            case 32: base = 62; break;
            case 33: base = 11; break;
            case 34: base = 26; break;
            case 35: base = 14; break;
            case 36: base = 13; break;
            case 37: base = 32; break;
            case 38: base = 63; break;
            case 39: base = 19; break;
            case 40: base = 4; break;
            case 41: base = 10; break;
            case 42: base = 22; break;
            case 43: base = 21; break;
            case 44: base = 9; break;
            case 45: base = 23; break;
            case 46: base = 5; break;
            case 47: base = 1; break;
            case 48: base = 50; break;
            case 49: base = 18; break;
            case 50: base = 28; break;
            case 51: base = 58; break;
            case 52: base = 39; break;
            case 53: base = 24; break;
            case 54: base = 17; break;
            case 55: base = 0; break;
            case 56: base = 53; break;
            case 57: base = 31; break;
            case 58: base = 35; break;
            case 59: base = 46; break;
            case 60: base = 27; break;
            case 61: base = 16; break;
            case 62: base = 8; break;
            default: base = 51;
        }
        // Takes six 7-bit groups from bits 35 down to 0, so i = 0 reads bits 35 to 41 and i = 5
        // reads bits 0 to 6. Each group minus the offset is wrapped into 0 to 127. Example: group
        // 5 with offset 20 gives -15, plus 128, so 113.
        int[] keyStream = new int[6];
        for (int i = 0; i < 6; i++) {
            int key = (int)(ref >>> 7 * (5 - i) & 0x7fL) - base;
            if (key < 0) {
                key += 128;
            }
            keyStream[i] = key;
        }
        char[] cipher = ((String) slot).toCharArray();
        // XORs the characters cyclically with the six keys. A zero key stops the loop, so the
        // remaining characters stay as they were.
        for (int i = 0; i < cipher.length; i++) {
            int key = keyStream[i % keyStream.length];
            if (key == 0) {
                break;
            }
            cipher[i] ^= key;
        }
        // Only names changes here. The String in resolved stays until resolveClass, resolveMethod
        // or resolveField replaces it.
        names[index] = new String(cipher);
        return index;
    }

    /**
     * The first target collects every call argument into an Object[] and puts lookup, site, dataId
     * and type in front, so the first call runs bootstrap. explicitCastArguments adapts that
     * Object-returning handle to the site's exact type. Any failure is wrapped with dataId and the
     * type in its message.
     */
    private static CallSite linkCallSite(MethodHandles.Lookup lkp, String dataId, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lkp, site, dataId, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(dataId).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * The first character of dataId picks the operation. 't', 's', 196 and 'E' select getter,
     * setter, static getter and static setter. 199 selects virtual, 251 static, and any other
     * value a special call with owner as caller. The call site's last argument is the packed ref.
     * Example: site type (Owner, T, long)void drops long at index 2 from the setter's (Owner,
     * T)void.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lkp, MutableCallSite site,
                                              String dataId, MethodType type, long ref) {
        char op = dataId.charAt(0);
        Field field = null;
        Method method = null;
        Class owner;
        String name;
        Class fieldType;
        MethodType fullType;
        try {
            MethodHandle hdl;
            if (op == 't' || op == 's' || op == 196 || op == 'E') {
                field = resolveField(ref);
                owner = field.getDeclaringClass();
                name = field.getName();
                fieldType = field.getType();
                if (op == 't') {
                    hdl = lkp.findGetter(owner, name, fieldType);
                } else if (op == 's') {
                    hdl = lkp.findSetter(owner, name, fieldType);
                } else if (op == 196) {
                    hdl = lkp.findStaticGetter(owner, name, fieldType);
                } else {
                    hdl = lkp.findStaticSetter(owner, name, fieldType);
                }
            } else {
                method = resolveMethod(ref);
                owner = method.getDeclaringClass();
                name = method.getName();
                fullType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 199) {
                    hdl = lkp.findVirtual(owner, name, fullType);
                } else if (op == 251) {
                    hdl = lkp.findStatic(owner, name, fullType);
                } else {
                    hdl = lkp.findSpecial(owner, name, fullType, owner);
                }
            }
            return MethodHandles.dropArguments(hdl, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder error = new StringBuilder();
            Object member;
            if (field != null) {
                member = field;
            } else {
                if (method != null) {
                    member = method;
                } else {
                    member = " null ";
                }
            }

            error.append(e.getClass().getName()).
                    append(" : ").
                    append(member).
                    append(" : ").
                    append(e.toString());

            throw new RuntimeException(error.toString());
        }
    }

    /**
     * The last argument is the boxed ref that selects the member. The site is retargeted before
     * the first call completes, so later calls bypass bootstrap even if this call throws. The
     * first call is finished by spreading args into the resolved handle.
     */
    private static Object bootstrap(MethodHandles.Lookup lkp, MutableCallSite site, String dataId,
                                   MethodType type, Object[] args) {
        try {
            MethodHandle hdl = resolveHandle(lkp, site, dataId, type,
                    ((Long) args[args.length - 1]));
            site.setTarget(MethodHandles.explicitCastArguments(hdl, type));
            return hdl.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave without a throws clause. It
     * never returns normally. Callers write throw rethrow(t) so the compiler treats the statement
     * as the end of the path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Slot 0 caches the looked-up handle. A lookup failure is stored as a LinkageError, so every
     * later call rethrows the same error instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cached = CallSiteCell.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCell.keep(0, MethodHandles.lookup().findStatic(ReflectiveBridge3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cached = CallSiteCell.keep(0, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cached = CallSiteCell.keep(0, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * The shape (Lookup, MutableCallSite, String, MethodType, Object[])Object matches the
     * parameter list that bootstrap takes and that linkCallSite binds.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parames = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parames);
    }

    /**
     * On first use, builds a CallSite in slot 1 through the shared handle from makeCallSiteHandle,
     * with the (int, long)String type. invokeExact needs the call's static types to match that
     * exactly, which the int and long parameters and the String cast guarantee. A failure is
     * cached and rethrown on every call.
     */
    private static String decodeString0(int ref, long idx) {
        CallSiteCell cached = CallSiteCell.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCell.keep(1, CallSiteCell.site(makeCallSiteHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCell.keep(1, null, e);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(ref, idx);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 2 holds the single handle that all four decode helpers use to create their call sites.
     */
    private static MethodHandle makeCallSiteHandle() {
        CallSiteCell cached = CallSiteCell.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCell.keep(2, MethodHandles.lookup().findStatic(ReflectiveBridge3.class, "", makeCallSiteType()), null);
            } catch (ReflectiveOperationException e) {
                cached = CallSiteCell.keep(2, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cached = CallSiteCell.keep(2, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * This is the standard bootstrap shape, (Lookup, String, MethodType)CallSite, which
     * CallSiteCell.site calls with those three arguments.
     */
    private static MethodType makeCallSiteType() {
        Class<?>[] parames = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parames);
    }

    private static MethodType siteType() {
        Class<?>[] parames = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parames);
    }

    /**
     * Works like decodeString0 but caches its own call site in slot 3.
     */
    private static String decodeString1(int ref, long idx) {
        CallSiteCell cached = CallSiteCell.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCell.keep(3, CallSiteCell.site(makeCallSiteHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(ref, idx);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works like decodeString0 but caches its own call site in slot 4.
     */
    private static String decodeString2(int ref, long idx) {
        CallSiteCell cached = CallSiteCell.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCell.keep(4, CallSiteCell.site(makeCallSiteHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(ref, idx);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works like decodeString0 but caches its own call site in slot 5.
     */
    private static String decodeString3(int ref, long idx) {
        CallSiteCell cached = CallSiteCell.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteCell.keep(5, CallSiteCell.site(makeCallSiteHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(ref, idx);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * A write-once cache per slot holding either a value or a LinkageError. Slots 0 to 5 are used,
     * and slot 2 is shared.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer win. Every caller reads back the stored cell,
         * so racing threads all see the same value or error.
         */
        static CallSiteCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCell(value, error));
            return cells.get(slot);
        }

        /**
         * A cached error is thrown again on each call, never replaced.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args[2] is the requested MethodType. The result must be a CallSite whose target has
         * exactly that type. Errors pass through unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object r = boot.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first. The result passes through
         * identity for the Class in args[2], which converts it to that type as invoke allows.
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object r = boot.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(r);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception is mapped by kind:
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default. The cause is the original cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException reason) {
            if (reason.getCause() instanceof LinkageError) {
                return (LinkageError) reason.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(reason.getMessage());
            }
            if (reason instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(reason.getMessage());
            }
            if (reason instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(reason.getMessage());
            }
            mapped.initCause(reason.getCause() == null ? reason : reason.getCause());
            return mapped;
        }

        /**
         * Works like rethrow: it throws the Throwable unchecked and never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
