/*
 * Reads one static float through a field accessor, and links this class's call sites lazily. Each
 * call site starts at a bootstrap target. On its first call, that target takes the trailing long
 * key and decodes a stored string from it. It resolves the string to a Field or Method by walking
 * class, superclass and interface declarations, and builds a MethodHandle of the kind picked by
 * the first character of the site name. It then installs that handle so later calls go straight to
 * the member. The strings and cache arrays are shared state indexed alike, and BootstrapCell
 * memoizes the bootstrap handles and the string call site once per slot, failures included.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Reads a float through a field link; fields and methods are resolved from encoded keys at invokedynamic call sites.

public class ReflectiveFloatReader extends BaseLink {

    // First character of a call site name selects the kind of handle
    private static final char ACTION_GETTER = 'b';
    private static final char ACTION_SETTER = '\u00d1';
    private static final char ACTION_GETTER_STATIC = '\u00a4';
    private static final char ACTION_SETTER_STATIC = '\u00fe';
    private static final char ACTION_INVOKE_VIRTUAL = 'G';
    private static final char ACTION_INVOKE_STATIC = 'H';

    /**
     * Decoded text per slot, null until decodeIndex fills it. Slot 1 is the exception: initStrings
     * sets it directly.
     */
    private static final String[] strings = new String[5];
    /**
     * Same indices as strings. A slot first holds the raw text to decode and is then overwritten
     * with the resolved Class, Method or Field, so a non-String entry means resolution has already
     * happened.
     */
    private static final Object[] cache = new Object[strings.length];

    /**
     * Starts null and changes only through setPools or initBootstrap.
     */
    private static Component2[] pools;

    static {
        // Must run before any decodeIndex call, because decoding reads its raw text from cache.
        initStrings();
        initBootstrap();
    }

    /**
     * Built per instance. bootstrapString links the String(int,long) call site once and invokes it
     * with these two numbers, and the resulting text goes to staticFieldLink along with
     * float.class.
     */
    private final FieldAccessor valueAccessor = staticFieldLink(bootstrapString(1143, 341825968966543L), false, float.class);

    /**
     * Static entry point that delegates to the instance's accessor, so link must be non-null.
     */
    static float readValue(ReflectiveFloatReader link) {
        return link.read();
    }

    private float read() {
        // Passes null as the receiver, matching the static link built for valueAccessor.
        return valueAccessor.getFloat(null);
    }

    /**
     * Seeds the parallel arrays. Slot 1 already holds int.class in cache and text in strings, so
     * it is never decoded; the other slots hold raw text for decodeIndex.
     */
    private static void initStrings() {
        cache[0] = "";
        strings[1] = "java/lang/Integer";
        cache[1] = int.class;
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Decodes the cached string at the index held in the key's top bits, once
    private static int decodeIndex(long value) {
        // The top 18 bits select the slot, which must be below strings.length (5).
        int idx = (int) (value >>> 46);
        // Returns early if the slot is already decoded, or (next check) already resolved to a
        // Class, Method or Field. Decoding therefore happens at most once per slot.
        if (strings[idx] != null)
            return idx;
        if (!(cache[idx] instanceof String))
            return idx;
        // Bits 42–47 pick one of 64 cases; these share bits 46 and 47 with the slot index. Each
        // case gives a different base from 0 to 63, and case 63 falls to the default.
        int key = (int) (value >>> 42 & 0x3FL);
        int base;
        switch (key) {
            case 0:
                base = 35;
                break;
            case 1:
                base = 46;
                break;
            case 2:
                base = 14;
                break;
            case 3:
                base = 32;
                break;
            case 4:
                base = 36;
                break;
            case 5:
                base = 30;
                break;
            case 6:
                base = 16;
                break;
            case 7:
                base = 45;
                break;
            case 8:
                base = 43;
                break;
            case 9:
                base = 61;
                break;
            case 10:
                base = 24;
                break;
            case 11:
                base = 40;
                break;
            case 12:
                base = 23;
                break;
            case 13:
                base = 13;
                break;
            case 14:
                base = 48;
                break;
            case 15:
                base = 26;
                break;
            case 16:
                base = 12;
                break;
            case 17:
                base = 31;
                break;
            case 18:
                base = 52;
                break;
            case 19:
                base = 63;
                break;
            case 20:
                base = 37;
                break;
            case 21:
                base = 42;
                break;
            case 22:
                base = 51;
                break;
            case 23:
                base = 9;
                break;
            case 24:
                base = 7;
                break;
            case 25:
                base = 47;
                break;
            case 26:
                base = 58;
                break;
            case 27:
                base = 59;
                break;
            case 28:
                base = 28;
                break;
            case 29:
                base = 10;
                break;
            case 30:
                base = 55;
                break;
            case 31:
                base = 1;
                break;
            case 32:
                base = 22;
                break;
            case 33:
                base = 49;
                break;
            case 34:
                base = 15;
                break;
            case 35:
                base = 50;
                break;
            case 36:
                base = 5;
                break;
            case 37:
                base = 62;
                break;
            case 38:
                base = 2;
                break;
            case 39:
                base = 44;
                break;
            case 40:
                base = 39;
                break;
            case 41:
                base = 11;
                break;
            case 42:
                base = 33;
                break;
            case 43:
                base = 34;
                break;
            case 44:
                base = 57;
                break;
            case 45:
                base = 38;
                break;
            case 46:
                base = 3;
                break;
            case 47:
                base = 53;
                break;
            case 48:
                base = 17;
                break;
            case 49:
                base = 56;
                break;
            case 50:
                base = 41;
                break;
            case 51:
                base = 25;
                break;
            case 52:
                base = 0;
                break;
            case 53:
                base = 8;
                break;
            case 54:
                base = 21;
                break;
            case 55:
                base = 19;
                break;
            case 56:
                base = 29;
                break;
            case 57:
                base = 20;
                break;
            case 58:
                base = 6;
                break;
            case 59:
                base = 54;
                break;
            case 60:
                base = 60;
                break;
            case 61:
                base = 18;
                break;
            case 62:
                base = 27;
                break;
            default:
                base = 4;
                break;
        }

        // Takes six 7-bit groups from the low 42 bits, bits 35–41 first down to bits 0–6. Each
        // group has the base subtracted and is wrapped into 0–127. For example, group 10 with base
        // 35 gives -25, plus 128 is 103.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int k = (int) (value >>> (7 * (5 - i)) & 0x7FL) - base;
            if (k < 0)
                k += 128;
            keys[i] = k;
        }
        char[] chars = ((String) cache[idx]).toCharArray();
        // XORs each char with the six keys in turn. The first zero key ends the loop and leaves
        // that char and all later ones as stored; a zero key at position 2, for example, changes
        // only chars 0 and 1.
        for (int i = 0; i < chars.length; i++) {
            int k = keys[i % keys.length];
            if (k == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ k);
        }
        // Storing the text marks the slot as decoded for the early return above. cache still holds
        // the raw text until a resolver replaces it.
        strings[idx] = new String(chars);
        return idx;
    }

    /**
     * On first use, loads the class by its decoded name and swaps the Class into cache; later
     * calls return the cached Class. Load failures surface as a RuntimeException that carries only
     * the original exception's text.
     */
    private static Class resolveClass(long key) {
        int idx = decodeIndex(key);
        Object val = cache[idx];
        try {
            if (val instanceof String) {
                Class clz = Class.forName(strings[idx]);
                cache[idx] = clz;
                return clz;
            }
        } catch (Exception e) {
            throw new RuntimeException("" + e);
        }
        return (Class) val;
    }

    /**
     * The decoded text is split on '\b'. It holds the owner class key in base 36, then the method
     * name, then type keys each followed by '\b': the last is the return type and the rest are
     * parameter types. The Method found replaces the text in cache.
     */
    private static Method resolveMethod(long key) {
        int idx = decodeIndex(key);
        Object val = cache[idx];
        if (val instanceof String) {
            String seg = strings[idx];
            int start = 0;
            int end = seg.indexOf('\b');
            Class clz = resolveClass(Long.parseLong(seg.substring(start, end), 36));
            start = end + 1;
            end = seg.indexOf('\b', start);
            String mName = seg.substring(start, end);
            // Counts the separators after the one that ends the name, which equals the number of
            // type segments. For owner\bname\bp\br\b the loop finds two, so cnt is 2 and pCount is
            // 1.
            int cnt = -1;
            int start1 = end;
            do {
                cnt++;
                start1++;
            } while ((start1 = seg.indexOf('\b', start1)) > -1);
            int pCount = cnt - 1;
            Class[] pTypes = new Class[pCount];
            Class evt = null;
            start = end + 1;
            // Parses each type key in order. After the loop, evt holds the last key's class, which
            // is used as the required return type.
            for (int i = 0; i < cnt; i++) {
                end = seg.indexOf('\b', start);
                evt = resolveClass(Long.parseLong(seg.substring(start, end), 36));
                if (i < pCount) {
                    pTypes[i] = evt;
                }
                start = end + 1;
            }
            Class lookup = clz;
            // First pass: checks the methods declared on the owner and on each superclass up to
            // java.lang.Object, matching name, return type and parameter types exactly.
            while (true) {
                Method m = findDeclaredMethod(lookup, mName, evt, pCount, pTypes);
                if (m != null) {
                    cache[idx] = m;
                    return m;
                }
                if (lookup.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass, as for an interface or primitive, ends this pass after
                // resolving the class stored under a fixed key.
                if ((lookup = lookup.getSuperclass()) == null) {
                    lookup = resolveClass(218138811081644L);
                    break;
                }
            }

            // Second pass: searches the interfaces of the owner and of each superclass recursively
            // through findMethod. Unlike the first pass, a null superclass switches to the
            // fixed-key class and keeps walking.
            lookup = clz;
            while (true) {
                Class[] inf = lookup.getInterfaces();
                if (inf != null) {
                    for (int i = 0; i < inf.length; i++) {
                        Method m = findMethod(inf[i], mName, evt, pCount, pTypes);
                        if (m != null) {
                            cache[idx] = m;
                            return m;
                        }
                    }
                }
                if (lookup.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((lookup = lookup.getSuperclass()) == null) {
                    lookup = resolveClass(218138811081644L);
                }
            }
            // When nothing matches, the message names the owner, return type, name and parameter
            // types, for example NoSuchMethodException in A R m(P1, P2).
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException").append(" in ");
            sb.append(clz.getName()).append(' ');
            sb.append(evt.getName()).append(' ');
            sb.append(mName).append('(');
            for (int i = 0; i < pCount; ) {
                sb.append(pTypes[i].getName());
                if (++i < pCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        else {
            return (Method) val;
        }
    }

    /**
     * Uses the same '\b' layout as resolveMethod, but with exactly three segments: owner key,
     * field name, and a field type key that runs to the end of the text with no trailing '\b'. A
     * single pass walks the owner and then its superclasses, checking each class's own fields
     * before its interfaces, so a field inherited from a superclass is found only after all of the
     * subclass's interfaces.
     */
    private static Field resolveField(long key) {
        int idx = decodeIndex(key);
        Object val = cache[idx];
        if (val instanceof String) {
            String seg = strings[idx];
            int start = 0;
            int end = seg.indexOf('\b');
            Class clz = resolveClass(Long.parseLong(seg.substring(start, end), 36));
            start = end + 1;
            end = seg.indexOf('\b', start);
            String fName = seg.substring(start, end);
            start = end + 1;
            Class field = resolveClass(Long.parseLong(seg.substring(start), 36));
            Class lookup = clz;
            while (true) {
                Field f = findDeclaredField(lookup, fName, field);
                if (f != null) {
                    cache[idx] = f;
                    return f;
                }
                Class[] inf = lookup.getInterfaces();
                if (inf != null) {
                    for (int i = 0; i < inf.length; i++) {
                        f = findField(inf[i], fName, field);
                        if (f != null) {
                            cache[idx] = f;
                            return f;
                        }
                    }
                }
                if (lookup.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((lookup = lookup.getSuperclass()) == null) {
                    lookup = resolveClass(218138811081644L);
                }
            }
            // The message names the owner, field type and field name.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException").append(" in ");
            sb.append(clz.getName()).append(' ');
            sb.append(field.getName()).append(' ');
            sb.append(fName);
            throw new RuntimeException(sb.toString());
        }
        return (Field) val;
    }

    /**
     * Turns the member for a key into a MethodHandle through the Lookup given to the bootstrap, so
     * access is checked for that lookup's class. The first character of the site name picks a
     * getter, setter, static getter, static setter, virtual, static or special handle.
     */
    private static MethodHandle resolveHandle(Lookup l, MutableCallSite s, String type, MethodType mt, long value) {
        char t = type.charAt(0);
        MethodHandle target = null;
        Field fi = null;
        Method mi = null;
        try {
            long v = value;
            Lookup look = l;
            if (t == ACTION_GETTER || t == ACTION_SETTER || t == ACTION_GETTER_STATIC || t == ACTION_SETTER_STATIC) {
                fi = resolveField(v);
                Class clz = fi.getDeclaringClass();
                String name = fi.getName();
                Class field = fi.getType();
                if (t == ACTION_GETTER) {
                    target = look.findGetter(clz, name, field);
                } else if (t == ACTION_SETTER) {
                    target = look.findSetter(clz, name, field);
                } else if (t == ACTION_GETTER_STATIC) {
                    target = look.findStaticGetter(clz, name, field);
                } else {
                    target = look.findStaticSetter(clz, name, field);
                }
            } else {
                // Any first character other than the four field actions lands here. Every
                // character except the virtual and static actions ends in findSpecial.
                mi = resolveMethod(v);
                Class clz = mi.getDeclaringClass();
                String name = mi.getName();
                // Rebuilds the type from the reflected signature so the lookup matches the Method
                // exactly. For findVirtual, the receiver becomes an extra leading parameter.
                MethodType mtype = MethodType.methodType(mi.getReturnType(), mi.getParameterTypes());
                if (t == ACTION_INVOKE_VIRTUAL) {
                    target = look.findVirtual(clz, name, mtype);
                } else if (t == ACTION_INVOKE_STATIC) {
                    target = look.findStatic(clz, name, mtype);
                } else {
                    target = look.findSpecial(clz, name, mtype, clz);
                }
            }
            // Appends an ignored trailing long parameter so the handle accepts the key each call
            // site passes last. For example, a getter of type (Owner)float becomes
            // (Owner,long)float.
            target = MethodHandles.dropArguments(target, mt.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Reports the exception class, the member if one was resolved (otherwise " null "),
            // and the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            if (fi != null) {
                sb.append(fi.toString());
            } else if (mi != null) {
                sb.append(mi.toString());
            } else {
                sb.append(" null ");
            }
            sb.append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
        return target;
    }

    /**
     * Searches a type and then its superinterfaces depth-first, matching the exact name and type
     * identity. Returns null when nothing matches.
     */
    private static Field findField(Class src, String name, Class type) {
        Field f = findDeclaredField(src, name, type);
        if (f != null)
            return f;

        Class[] inf = src.getInterfaces();
        if (inf != null) {
            for (int i = 0; i < inf.length; i++) {
                f = findField(inf[i], name, type);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    /**
     * Checks only the class's own fields. The type is compared with ==, so a field whose type is a
     * subclass or superclass does not match.
     */
    private static Field findDeclaredField(Class src, String name, Class type) {
        Field[] fields = src.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(name) && f.getType() == type)
                return f;
        }
        return null;
    }

    /**
     * Searches the type's own methods, then its superinterfaces recursively, and returns the first
     * match or null.
     */
    private static Method findMethod(Class src, String name, Class type, int count, Class[] pTypes) {
        Method m = findDeclaredMethod(src, name, type, count, pTypes);
        if (m != null)
            return m;

        Class[] inf = src.getInterfaces();
        if (inf != null) {
            for (int i = 0; i < inf.length; i++) {
                m = findMethod(inf[i], name, type, count, pTypes);
                if (m != null)
                    return m;
            }
        }
        return null;
    }

    /**
     * Requires the same name, an identical return type and identical parameter types in order.
     * Returns the first match in getDeclaredMethods order, or null.
     */
    private static Method findDeclaredMethod(Class src, String name, Class type, int count, Class[] pTypes) {
        Method[] methods = src.getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals(name) && m.getReturnType() == type) {
                Class[] pt = m.getParameterTypes();
                if (pt.length == count) {
                    boolean match = true;
                    for (int i = 0; i < count; i++) {
                        if (pt[i] != pTypes[i]) {
                            match = false;
                            break;
                        }
                    }
                    if (match)
                        return m;
                }
            }
        }
        return null;
    }

    public ReflectiveFloatReader() {
        super(Constants.floatReader);
    }

    /**
     * Replaces pools with a fresh two-element array only when an array is already set.
     */
    private static void initBootstrap() {
        if (getPools() != null)
            setPools(new Component2[2]);
    }

    public static Component2[] getPools() {
        return pools;
    }

    public static void setPools(Component2[] poolArray) {
        pools = poolArray;
    }

    /**
     * First-call target of each site. It reads the key from the last argument, resolves the real
     * handle and retargets the site so later calls bypass this method. It then completes the
     * current call by spreading all arguments, key included, into the new handle, whose dropped
     * trailing long absorbs the key.
     */
    private static Object invokeBootstrap(Lookup l, MutableCallSite s, String type, MethodType mt, Object[] param) {
        try {
            long value = ((Long) param[param.length - 1]).longValue();
            MethodHandle target = resolveHandle(l, s, type, mt, value);
            // explicitCastArguments adapts the resolved handle's parameter and return types to the
            // site's declared type.
            s.setTarget(MethodHandles.explicitCastArguments(target, mt));
            return target.asSpreader(Object[].class, param.length).invoke(param);
        } catch (Throwable e) {
            // Propagates the throwable unchanged, checked or not, because rethrow casts through an
            // erased type variable.
            throw rethrow(e);
        }
    }

    /**
     * Makes a MutableCallSite of the requested type. Its first target collects every argument into
     * an Object[] and forwards it, with the lookup, site, name and type bound in front, to the
     * handle from invokeHandle. That handle's type matches invokeBootstrap's signature.
     */
    private static CallSite bootstrap(Lookup l, String type, MethodType mt) {
        MutableCallSite s = new MutableCallSite(mt);
        try {
            MethodHandle target = MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, mt.parameterCount()), 0, l, s, type, mt);
            s.setTarget(MethodHandles.explicitCastArguments(target, mt));
            return s;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ");
            sb.append(type).append(" : ");
            sb.append(mt.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so the original throwable propagates as is. The declared
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds one lazily computed value, or the LinkageError raised while computing it.
     */
    private static final class BootstrapCell {

        /**
         * Slot 0 caches the string call site, slot 1 the bootstrap handle and slot 2 the invoke
         * handle.
         */
        static final AtomicReferenceArray<BootstrapCell> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        BootstrapCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first cell stored in a slot. A thread that loses the race
         * gets the winner's cell, so every caller sees the same result or the same error.
         */
        static BootstrapCell keep(int i, Object result, LinkageError error) {
            cells.compareAndSet(i, null, new BootstrapCell(result, error));
            return cells.get(i);
        }

        /**
         * A stored error is thrown again on every get, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle and checks that it returned a CallSite whose target type equals
         * args[2], the requested MethodType. Errors pass through unchanged, and any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object callSite;
            try {
                callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return callSite;
        }

        /**
         * Requires at least two parameters with a Lookup first. It then passes the bootstrap
         * result through an identity handle for the class in args[2], which casts the result to
         * that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            Object value;
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle h = MethodHandles.identity((Class) args[2]);
                value = h.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return value;
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is;
         * otherwise IllegalAccess, NoSuchMethod and NoSuchField map to their Error forms, and
         * anything else to IncompatibleClassChangeError. The new error's cause is e's own cause
         * when present, else e.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Links the shared String(int,long) call site once through slot 0. A linkage failure is
     * memoized there and thrown again on every later call.
     */
    private static String bootstrapString(int i, long v) {
        BootstrapCell cell = BootstrapCell.cells.get(0);
        if (cell == null) {
            try {
                cell = BootstrapCell.keep(0, BootstrapCell.site(siteBootstrap(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                cell = BootstrapCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact type String(int,long), hence the cast on the result;
            // any throwable it raises propagates unchanged.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, v);
        } catch (Throwable t) {
            throw BootstrapCell.sneaky(t);
        }
    }

    /**
     * Finds, once, a static method of this class with bootstrapType's shape, which is the same
     * shape as bootstrap. The handle or its failure is memoized in slot 1, and reflective
     * exceptions become LinkageErrors through toLinkageError.
     */
    private static MethodHandle siteBootstrap() {
        BootstrapCell cell = BootstrapCell.cells.get(1);
        if (cell == null) {
            try {
                cell = BootstrapCell.keep(1, MethodHandles.lookup().findStatic(ReflectiveFloatReader.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflective) {
                cell = BootstrapCell.keep(1, null, BootstrapCell.toLinkageError(reflective));
            } catch (LinkageError error) {
                cell = BootstrapCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * CallSite(Lookup, String, MethodType), the shape of bootstrap.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                MethodType.class);
    }

    /**
     * The type of the string call site: an int and a long in, a String out.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Finds, once, a static method of this class with invokeType's shape and memoizes the handle,
     * or its failure, in slot 2.
     */
    private static MethodHandle invokeHandle() {
        BootstrapCell cell = BootstrapCell.cells.get(2);
        if (cell == null) {
            try {
                cell = BootstrapCell.keep(2, MethodHandles.lookup().findStatic(ReflectiveFloatReader.class, "", invokeType()), null);
            } catch (ReflectiveOperationException reflective) {
                cell = BootstrapCell.keep(2, null, BootstrapCell.toLinkageError(reflective));
            } catch (LinkageError error) {
                cell = BootstrapCell.keep(2, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The shape of invokeBootstrap: the lookup, site, name and type, then all call arguments
     * packed in an Object[].
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                MethodType.class, Object[].class);
    }
}
