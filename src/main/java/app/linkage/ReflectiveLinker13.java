/*
 * Resolves field and method accesses from long keys and links dynamic call sites to them.
 * bootstrap gives each site a first target that gathers its arguments into an array and calls a
 * handle with invokeLinked's shape; there the last argument, a key, becomes a member handle and
 * the site is relinked to it. A key's top bits pick a slot in two parallel static tables, its
 * other bits XOR-unscramble the slot's text, and that text names owner, member name and types as
 * base-36 keys into the same tables. The static initializer fills those tables first;
 * CallSiteLinkage keeps one-time lookups.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Holds the handle its constructor builds; every other member is static and shared by all
 * instances.
 */
public class ReflectiveLinker13 extends BaseLinker {

    /**
     * Text of each slot once unscrambled; null until decodeCacheIndex fills it, and a non-null
     * entry makes later calls skip that work.
     */
    private static final String[] decodedStrings = new String[5];
    /**
     * Per slot, a String means not yet resolved; after resolution it holds the Class, Method or
     * Field the slot names, so each slot is looked up once.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Result of staticMethodLink from BaseLinker, set once in the constructor.
     */
    public ReflectiveInvoker3 linkedTarget;

    public ReflectiveLinker13() {
        super(Settings.defaults);
        // The toggle picks between two signatures on the same owner: (float, boolean) linked with
        // true, or (float, boolean, float) linked with false, each taking its name from its own
        // string call site.
        if (LinkFlags.Toggles.isEnabled()) {
            linkedTarget = staticMethodLink(ReflectiveLinker13.nameSiteA(639, 296766953479708L), true, void.class, Settings.ownerClass, Settings.ownerName, float.class, boolean.class);
        } else {
            linkedTarget = staticMethodLink(ReflectiveLinker13.nameSiteB(640, 296766953479708L), false, void.class, Settings.ownerClass, Settings.ownerName, float.class, boolean.class, float.class);
        }
    }

   /**
    * Call-site bootstrap with the (Lookup, String, MethodType) shape that siteBootstrapType
    * describes. The returned site starts with a target that binds the lookup, the site itself, the
    * name and the type, collects the remaining call arguments into an Object[] and calls the
    * handle from bootstrapHandle, which receives the site and so can replace this target.
    */
   @SuppressWarnings({"unchecked", "rawtypes"})
private static CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup caller, String name, java.lang.invoke.MethodType type) {
        // A MutableCallSite is needed so the first call can swap in the resolved handle.
        MutableCallSite t = new MutableCallSite(type);
        try {
            // asCollector takes every parameter of type into the array and insertArguments fills
            // the four leading ones, leaving exactly type's parameters; explicitCastArguments then
            // adapts the Object result and Object inputs to type, e.g. for an (Object, long)int
            // site the long is boxed going in and the returned Integer is unboxed.
            t.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, t, name, type), type));
        } catch (Exception e) {
            // A failure to build the target surfaces with the site's name and type in the message
            // and the cause attached.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return t;
    }

    /**
     * Runs from the static initializer. Slot 1 starts already resolved with its text set, so
     * decodeCacheIndex returns at once for it and resolveClass hands back the primitive int class
     * without Class.forName; the other slots start as Strings, marking them unresolved.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

   /**
    * Turns a member key into a direct handle. The first character of the call-site name selects
    * the access: four characters select instance or static field getters and setters, one selects
    * findVirtual, one findStatic, and anything else findSpecial with the owner as the special
    * caller.
    */
   @SuppressWarnings({"unchecked", "rawtypes"})
private static MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup caller, MutableCallSite invokedynamic, String name, MethodType type, long data) {
        Field f = null;
        Method m = null;
        char action = name.charAt(0);
        try {
            MethodHandle safe;
            Class[] parTypes;
            String fName;
            // Field actions; resolveField returns the cached Field or walks the hierarchy to find
            // it.
            if (action == 'Ñ' || action == 'ç' || action == 'K' || action == 'ð') {
                f = ReflectiveLinker13.resolveField(data);
                Class fOwnerClass = f.getDeclaringClass();
                fName = f.getName();
                Class fTypeClass = f.getType();
                if (action == 'Ñ') {
                    safe = caller.findGetter(fOwnerClass, fName, fTypeClass);
                } else if (action == 'ç') {
                    safe = caller.findSetter(fOwnerClass, fName, fTypeClass);
                } else if (action == 'K') {
                    safe = caller.findStaticGetter(fOwnerClass, fName, fTypeClass);
                } else {
                    safe = caller.findStaticSetter(fOwnerClass, fName, fTypeClass);
                }
            } else {
                m = ReflectiveLinker13.resolveMethod(data);
                Class mOwnerClass = m.getDeclaringClass();
                fName = m.getName();
                Class rtypeClass = m.getReturnType();
                parTypes = m.getParameterTypes();
                // The handle type is rebuilt from the reflected method, so it matches the member
                // exactly rather than the call site.
                MethodType methodType = MethodType.methodType(rtypeClass, parTypes);
                if (action == 'Å') {
                    safe = caller.findVirtual(mOwnerClass, fName, methodType);
                } else if (action == 'o') {
                    safe = caller.findStatic(mOwnerClass, fName, methodType);
                } else {
                    // Every first character not matched above lands here, so findSpecial serves
                    // all of them.
                    safe = caller.findSpecial(mOwnerClass, fName, methodType, mOwnerClass);
                }
            }
            // The call site's last parameter is the long key; dropping a long at that position
            // lets the member handle accept and ignore it, e.g. a getter (Owner)int becomes
            // (Owner, long)int for a site of that type.
            return MethodHandles.dropArguments(safe, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message names the field if one was resolved, otherwise the method, otherwise
            // null; the original exception is kept only as text.
            sb.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Returns the Class cached in the key's slot, loading it with Class.forName from the slot's
     * text on first use and storing it in place of the String marker.
     */
    private static Class resolveClass(long data) {
        int index = ReflectiveLinker13.decodeCacheIndex(data);
        Object o = resolvedCache[index];
        Class c;
        try {
            if (o instanceof String) {
                c = Class.forName(ReflectiveLinker13.decodedStrings[index]);
                resolvedCache[index] = c;
                return c;
            }
        } catch (Exception e) {
            // Only the exception's text is kept; the original is not attached as cause.
            throw new RuntimeException(e.toString());
        }
        return (Class) o;
    }

    // Decodes the string in the slot named by the key's top bits and returns that slot index.
    private static int decodeCacheIndex(long data) {
        // Bits 46 to 63 give the slot, which must fall within 0..4 to fit the tables.
        int index = (int) (data >>> 46);
        if (decodedStrings[index] != null) {
            return index;
        }
        Object o = resolvedCache[index];
        // A resolved slot no longer holds text, so there is nothing to XOR.
        if (!(o instanceof String)) {
            return index;
        }
        int base;
        // Bits 42 to 47 (0..63) pick a base from this fixed table; 63 takes the default.
        switch ((int) ((data >>> 42) & 0x3fL)) {
            case 0:
                base = 61;
                break;
            case 1:
                base = 33;
                break;
            case 2:
                base = 5;
                break;
            case 3:
                base = 25;
                break;
            case 4:
                base = 6;
                break;
            case 5:
                base = 1;
                break;
            case 6:
                base = 13;
                break;
            case 7:
                base = 10;
                break;
            case 8:
                base = 48;
                break;
            case 9:
                base = 52;
                break;
            case 10:
                base = 32;
                break;
            case 11:
                base = 22;
                break;
            case 12:
                base = 9;
                break;
            case 13:
                base = 29;
                break;
            case 14:
                base = 8;
                break;
            case 15:
                base = 43;
                break;
            case 16:
                base = 27;
                break;
            case 17:
                base = 34;
                break;
            case 18:
                base = 57;
                break;
            case 19:
                base = 19;
                break;
            case 20:
                base = 16;
                break;
            case 21:
                base = 41;
                break;
            case 22:
                base = 0;
                break;
            case 23:
                base = 50;
                break;
            case 24:
                base = 44;
                break;
            case 25:
                base = 63;
                break;
            case 26:
                base = 54;
                break;
            case 27:
                base = 38;
                break;
            case 28:
                base = 60;
                break;
            case 29:
                base = 46;
                break;
            case 30:
                base = 21;
                break;
            case 31:
                base = 53;
                break;
            case 32:
                base = 18;
                break;
            case 33:
                base = 55;
                break;
            case 34:
                base = 49;
                break;
            case 35:
                base = 37;
                break;
            case 36:
                base = 59;
                break;
            case 37:
                base = 62;
                break;
            case 38:
                base = 58;
                break;
            case 39:
                base = 17;
                break;
            case 40:
                base = 3;
                break;
            case 41:
                base = 2;
                break;
            case 42:
                base = 56;
                break;
            case 43:
                base = 35;
                break;
            case 44:
                base = 14;
                break;
            case 45:
                base = 15;
                break;
            case 46:
                base = 26;
                break;
            case 47:
                base = 31;
                break;
            case 48:
                base = 4;
                break;
            case 49:
                base = 30;
                break;
            case 50:
                base = 39;
                break;
            case 51:
                base = 42;
                break;
            case 52:
                base = 36;
                break;
            case 53:
                base = 40;
                break;
            case 54:
                base = 7;
                break;
            case 55:
                base = 51;
                break;
            case 56:
                base = 45;
                break;
            case 57:
                base = 28;
                break;
            case 58:
                base = 20;
                break;
            case 59:
                base = 11;
                break;
            case 60:
                base = 47;
                break;
            case 61:
                base = 12;
                break;
            case 62:
                base = 24;
                break;
            default:
                base = 23;
                break;
        }
        int base2 = base;
        // The low 42 bits hold six 7-bit codes, most significant first (bits 35..41 down to 0..6);
        // each key is code minus base, wrapped into 0..127. Example: base 61 and code 10 give 10 -
        // 61 = -51, plus 128 = 77.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int shift = 7 * (5 - i);
            int code = (int) ((data >>> shift) & 0x7fL);
            int delta = code - base2;
            if (delta < 0) {
                delta += 128;
            }
            keys[i] = delta;
        }
        char[] chars = ((String) o).toCharArray();
        // Each char is XORed with the keys in turn, repeating every six chars; a zero key, which
        // arises when a code equals the base, stops the loop and leaves that char and all after it
        // unchanged.
        for (int i2 = 0; i2 < chars.length; i2++) {
            int delta2 = keys[i2 % keys.length];
            if (delta2 == 0) {
                break;
            }
            int i3 = i2;
            chars[i3] = (char) (chars[i3] ^ delta2);
        }
        // Stored before returning so later calls for this slot take the early return.
        decodedStrings[index] = new String(chars);
        return index;
    }

    // Entry layout: owner, name, parameter types and return type, each followed by '\b'.
    private static Method resolveMethod(long data) {
        int index = ReflectiveLinker13.decodeCacheIndex(data);
        Object o = resolvedCache[index];
        if (o instanceof String) {
            Method m;
            // parts must follow the layout above, with a '\b' after the last type too; otherwise
            // indexOf returns -1 and a substring call throws.
            String parts = ReflectiveLinker13.decodedStrings[index];
            int sep = parts.indexOf('\b');
            Class l = ReflectiveLinker13.resolveClass(Long.parseLong(parts.substring(0, sep), 36));
            int sep2 = parts.indexOf('\b', sep + 1);
            String mname = parts.substring(sep + 1, sep2);
            // Counts the separators after the name's: one per parameter plus one for the return
            // type. For owner\bname\bP\bR\b the count is 2, so parTypes gets length 1.
            sep = -1;
            int sep3 = sep2;
            do {
                sep++;
            } while ((sep3 = parts.indexOf('\b', sep3 + 1)) > -1);
            Class rtypeClass = null;
            Class[] parTypes = new Class[sep - 1];
            sep2++;
            int i = 0;
            // Reads every type key in order; all but the last fill parTypes, and the last one read
            // stays in rtypeClass as the return type.
            while (i < sep) {
                int st = parts.indexOf('\b', sep2);
                int sepData = st;
                Class parLoop = ReflectiveLinker13.resolveClass(Long.parseLong(parts.substring(sep2, sepData), 36));
                rtypeClass = parLoop;
                if (i < parTypes.length) {
                    parTypes[i] = parLoop;
                }
                sep2 = st + 1;
                i++;
            }
            Class lc = l;
            int parCount = parTypes.length;
            // First pass: declared methods of the owner and each superclass, matched exactly on
            // name, return type and parameter types, stopping after java.lang.Object.
            while (true) {
                if ((m = ReflectiveLinker13.findDeclaredMethod(lc, mname, rtypeClass, parCount, parTypes)) != null) {
                    resolvedCache[index] = m;
                    return m;
                }
                if (lc.getName().equals("java.lang.Object")) {
                    break;
                }
                // A chain that ends before reaching java.lang.Object, as an interface's does,
                // stops the first pass after resolving the class under a fixed key.
                if ((lc = lc.getSuperclass()) == null) {
                    ReflectiveLinker13.resolveClass(274070907329640L);
                    break;
                }
            }
            // Second pass: interfaces of the owner and each superclass, each searched depth-first
            // through its own superinterfaces; the first match wins and is cached.
            Class lc2 = l;
            while (true) {
                Class[] interfaces = lc2.getInterfaces();
                if (interfaces != null) {
                    for (int i2 = 0; i2 < interfaces.length; i2++) {
                        Class iface = interfaces[i2];
                        if ((m = ReflectiveLinker13.findMethodInHierarchy(iface, mname, rtypeClass, parCount, parTypes)) != null) {
                            resolvedCache[index] = m;
                            return m;
                        }
                    }
                }
                if (lc2.getName().equals("java.lang.Object")) {
                    break;
                }
                lc2 = lc2.getSuperclass();
                // Past the top of a chain not ending in java.lang.Object, the walk continues from
                // the class stored under a fixed key.
                if (lc2 == null) {
                    lc2 = ReflectiveLinker13.resolveClass(274070907329640L);
                }
            }
            // No match anywhere: the error text spells out owner, return type, name and parameter
            // list.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(l.getName()).append(' ').append(rtypeClass.getName()).append(' ').append(mname).append('(');
            int i3 = 0;
            while (i3 < parTypes.length) {
                sb.append(parTypes[i3].getName());
                if (++i3 < parTypes.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) o;
    }

    static {
        // Must run before any key is resolved, since decodeCacheIndex and the resolvers read these
        // tables.
        ReflectiveLinker13.initTables();
    }

    // Resolves the target on first use, relinks the call site to it and invokes it.
private static Object invokeLinked(java.lang.invoke.MethodHandles.Lookup caller, MutableCallSite invokedynamic, String name, MethodType type, Object[] arguments) {
        try {
            // The key travels as the last collected argument, boxed to Long by the collecting
            // target.
            MethodHandle unsafe = resolveHandle(caller, invokedynamic, name, type, (Long) arguments[arguments.length - 1]);
            // Relinking here means later calls through this site go straight to the member handle,
            // skipping the array and the lookup.
            invokedynamic.setTarget(MethodHandles.explicitCastArguments(unsafe, type));
            // This first call still has only the array, so the handle is spread over it; the
            // trailing key is passed too and dropped by resolveHandle's adapter.
            return unsafe.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable e) {
            // Rethrows whatever the member threw, checked or not, without wrapping.
            throw ReflectiveLinker13.rethrow(e);
        }
    }

    /**
     * Looks only at methods declared by start itself, at any access level, comparing classes by
     * identity; returns null when none matches.
     */
    private static Method findDeclaredMethod(Class start, String name, Class rtypeClass, int parCount, Class[] parTypes) {
        Method[] methods = start.getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals(name) && m.getReturnType() == rtypeClass) {
                Class[] paramTypes = m.getParameterTypes();
                if (paramTypes.length == parCount) {
                    boolean allMatch = true;
                    for (int i = 0; i < parCount; i++) {
                        if (paramTypes[i] != parTypes[i]) {
                            allMatch = false;
                        }
                    }
                    if (allMatch) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Field counterpart of resolveMethod; its entry is owner key, '\b', name, '\b', then a type
     * key running to the end of the text with no trailing separator. Per class it checks declared
     * fields, then interfaces, then moves to the superclass.
     */
    private static Field resolveField(long data) {
        int index = ReflectiveLinker13.decodeCacheIndex(data);
        Object o = resolvedCache[index];
        if (!(o instanceof String)) {
            return (Field) o;
        }
        String ds = ReflectiveLinker13.decodedStrings[index];
        int index2 = ds.indexOf('\b');
        Class fOwnerClass = ReflectiveLinker13.resolveClass(Long.parseLong(ds.substring(0, index2), 36));
        int index3 = ds.indexOf('\b', index2 + 1);
        String fName = ds.substring(index2 + 1, index3);
        Class fTypeClass = ReflectiveLinker13.resolveClass(Long.parseLong(ds.substring(index3 + 1), 36));
        Class lc = fOwnerClass;
        while (true) {
            Field f;
            if ((f = ReflectiveLinker13.findDeclaredField(lc, fName, fTypeClass)) != null) {
                resolvedCache[index] = f;
                return f;
            }
            Class[] interfaces = lc.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Class iface = interfaces[i];
                    if ((f = ReflectiveLinker13.findFieldInHierarchy(iface, fName, fTypeClass)) != null) {
                        resolvedCache[index] = f;
                        return f;
                    }
                }
            }
            // Reaching java.lang.Object with no match ends the search with an error naming owner,
            // type and field name.
            if (lc.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(fOwnerClass.getName()).append(' ').append(fTypeClass.getName()).append(' ').append(fName);
                throw new RuntimeException(sb.toString());
            }
            // A class with no superclass that is not java.lang.Object, such as an interface,
            // continues from the class stored under a fixed key.
            if ((lc = lc.getSuperclass()) == null) {
                lc = ReflectiveLinker13.resolveClass(274070907329640L);
            }
        }
    }

    /**
     * Exact name and identical type among the fields start declares itself; null if none.
     */
    private static Field findDeclaredField(Class start, String name, Class fTypeClass) {
        Field[] fArr = start.getDeclaredFields();
        for (Field f : fArr) {
            if (f.getName().equals(name) && f.getType() == fTypeClass) {
                return f;
            }
        }
        return null;
    }

    /**
     * Depth-first: start's own fields first, then each superinterface in declaration order.
     */
    private static Field findFieldInHierarchy(Class start, String name, Class fTypeClass) {
        Field f;
        if ((f = ReflectiveLinker13.findDeclaredField(start, name, fTypeClass)) != null) {
            return f;
        }
        Class[] interfaces = start.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                if ((f = ReflectiveLinker13.findFieldInHierarchy(interfaces[i], name, fTypeClass)) != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findFieldInHierarchy, using findDeclaredMethod at each step.
     */
    private static Method findMethodInHierarchy(Class start, String name, Class rtypeClass, int parCount, Class[] parTypes) {
        Method m;
        if ((m = ReflectiveLinker13.findDeclaredMethod(start, name, rtypeClass, parCount, parTypes)) != null) {
            return m;
        }
        Class[] interfaces = start.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                if ((m = ReflectiveLinker13.findMethodInHierarchy(interfaces[i], name, rtypeClass, parCount, parTypes)) != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * T is inferred as RuntimeException at call sites, so checked exceptions need not be declared;
     * the cast is unchecked and the throwable is thrown as it is. The return type only lets
     * callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

/**
 * Fetches, once, the handle that bootstrap's target calls: a static method of this class with
 * bootstrapType's signature. A failed lookup is kept in cell 0 as a LinkageError, so every later
 * call rethrows the same error instead of retrying.
 */
private static MethodHandle bootstrapHandle() {
        CallSiteLinkage c = CallSiteLinkage.cells.get(0);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(ReflectiveLinker13.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                c = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(0, null, e);
            }
        }
        return (MethodHandle) c.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the same shape as
     * invokeLinked.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class[5];
        params[0] = MethodHandles.Lookup.class;
        Class<?>[] types = params;
        params[1] = MutableCallSite.class;
        types[2] = String.class;
        types[3] = MethodType.class;
        types[4] = Object[].class;
        return MethodType.methodType(Object.class, types);
    }

/**
 * Returns the String produced by a call site kept in cell 1, made once by running the site
 * bootstrap with type (int, long)String; later calls reuse that site's current target. Linking
 * errors are cached and rethrown, and anything the target throws passes through unwrapped.
 */
private static String nameSiteA(int data, long key) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(1);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(1, CallSiteLinkage.site(ReflectiveLinker13.siteBootstrapHandle(), MethodHandles.lookup(), "", ReflectiveLinker13.siteNameType()), null);
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(1, null, e);
            }
        }
        try {
            // invokeExact needs the call shape to match (int, long)String exactly, which the cast
            // and argument types here give.
            return (String) ((CallSite) c.get()).getTarget().invokeExact(data, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

/**
 * Cell 2 holds the handle to this class's call-site bootstrap, shaped by siteBootstrapType; both
 * string call sites share it.
 */
private static MethodHandle siteBootstrapHandle() {
        CallSiteLinkage c = CallSiteLinkage.cells.get(2);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveLinker13.class, "", ReflectiveLinker13.siteBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                c = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) c.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the shape bootstrap has.
     */
    private static MethodType siteBootstrapType() {
        Class<?>[] params = new Class[3];
        params[0] = MethodHandles.Lookup.class;
        Class<?>[] types = params;
        params[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, types);
    }

    /**
     * Type of the string call sites: an int and a long key in, a String out.
     */
    private static MethodType siteNameType() {
        Class<?>[] params = new Class[2];
        params[0] = int.class;
        Class<?>[] types = params;
        params[1] = long.class;
        return MethodType.methodType(String.class, types);
    }

/**
 * Same as nameSiteA but with its own cell 3, so it links a separate call site.
 */
private static String nameSiteB(int data, long key) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(3);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(3, CallSiteLinkage.site(ReflectiveLinker13.siteBootstrapHandle(), MethodHandles.lookup(), "", ReflectiveLinker13.siteNameType()), null);
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(data, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds a one-time lookup result or the LinkageError it raised, in cells shared by all
     * threads.
     */
    private static final class CallSiteLinkage {

        /**
         * Four cells: 0 the invoke handle, 1 and 3 the two string call sites, 2 the site bootstrap
         * handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(4);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // Only the first value stored in a cell wins; a racing thread gets the winner back, so
            // all callers share one result.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every access.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap for a dynamic call site: the result must be a CallSite whose target
         * type equals the requested type. Errors pass unchanged; other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, java.lang.invoke.MethodHandles.Lookup caller, String name, java.lang.invoke.MethodType type) {
            try {
                Object result = bootstrap.invokeWithArguments(caller, name, type);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(type)) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable bad) {
                throw new BootstrapMethodError(bad);
            }
        }

        /**
         * Runs a bootstrap for a dynamic constant: it needs at least two parameters with a Lookup
         * first, and the result goes through an identity handle of type, which casts or unboxes it
         * to that type.
         */
        static Object constant(MethodHandle bootstrap, java.lang.invoke.MethodHandles.Lookup caller, String name, Class<?> type) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                java.lang.invoke.MethodHandle identity = java.lang.invoke.MethodHandles.identity(type);
                return identity.invoke(bootstrap.invokeWithArguments(caller, name, type));
            } catch (Error e) {
                throw e;
            } catch (Throwable bad) {
                throw new BootstrapMethodError(bad);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * it is; otherwise the default is IncompatibleClassChangeError, replaced by the matching
         * error for access, missing method or missing field.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original's cause when it has one, else the exception itself.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as rethrow, for the linking helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
