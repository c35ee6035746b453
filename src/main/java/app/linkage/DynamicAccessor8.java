/*
 * Resolves fields and methods from compact long keys and binds them to call sites at run time.
 * Each key's top bits pick a slot in the shared cache and names tables; decodeSlot turns the
 * slot's encoded text into a spec on first use. loadClass, findField and findMethod then resolve
 * that spec and replace the slot with the Class, Field or Method they find. bootstrap installs a
 * call site whose first call goes through dispatch, which builds a handle in resolveHandle and
 * retargets the site to it. LinkageCell caches each link result, or its LinkageError, per index so
 * that each link is made at most once.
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
 * Exposes an int and a float field read through accessors built in the constructor; the rest of
 * the class is the static linkage machinery those accessors rely on.
 */
public class DynamicAccessor8 extends BaseLinker {
    /**
     * Set once in the constructor from fieldLinkTyped with int.class; sizeOf reads through it.
     */
    private final FieldAccessor intAccessor;
    private final FieldAccessor floatAccessor;
    /**
     * Per-slot cache: a String while the slot is unresolved, then the resolved Class, Field or
     * Method; callers test instanceof String to tell the two states apart.
     */
    private static final Object[] cache;
    /**
     * Spec text per slot, filled by decodeSlot; a non-null entry means the slot has already been
     * decoded.
     */
    private static final String[] names;

    static {
        cache = new Object[5];
        names = new String[5];
        // Runs before any lookup, so every slot that is read holds either a String or a Class.
        initTables();
    }

    /**
     * Spec format is ownerKey, name and typeKey separated by '\b', with both keys base-36 longs
     * passed to loadClass; a second call for the same slot returns the cached Field without
     * parsing.
     */
    private static Field findField(long bits) {
        int idx = decodeSlot(bits);
        Object v = cache[idx];
        if (!(v instanceof String)) return (Field) v;
        // parse "ownerTok\bfieldName\btypeTok"
        String spec = names[idx];
        int p = spec.indexOf('\b');
        Class<?> owner = loadClass(Long.parseLong(spec.substring(0, p), 36));
        int q = spec.indexOf('\b', p + 1);
        String fieldName = spec.substring(p + 1, q);
        Class<?> type = loadClass(Long.parseLong(spec.substring(q + 1), 36));
        // Walks the owner's superclass chain, checking at each class its declared fields first and
        // then, depth-first, the fields of its interfaces; the first match is cached and returned.
        Class<?> c = owner;
        while (true) {
            Field found = findDeclaredField(c, fieldName, type);
            if (found != null) {
                cache[idx] = found;
                return found;
            }
            Class<?>[] ints = c.getInterfaces();
            if (ints != null) {
                for (int i = 0; i < ints.length; i++) {
                    Field found2 = findInheritedField(ints[i], fieldName, type);
                    if (found2 != null) {
                        cache[idx] = found2;
                        return found2;
                    }
                }
            }
            // Object is checked before the loop stops, so fields declared on it are still found.
            if (c.getName().equals("java.lang.Object")) break;
            // When getSuperclass returns null, for an interface or primitive owner, the walk
            // continues from the class loaded for a fixed key instead of ending.
            if ((c = c.getSuperclass()) == null) c = loadClass(238670975304368L);
        }
        // Reached only when no class in the walk matched, and the message carries owner, type and
        // name.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(owner.getName())
          .append(' ').append(type.getName()).append(' ').append(fieldName);
        throw new RuntimeException(sb.toString());
    }

    /**
     * A match needs both the exact name and an identical field type (==), so a same-named field of
     * another type is skipped.
     */
    private static Field findDeclaredField(Class<?> c, String name, Class<?> type) {
        Field[] ff = c.getDeclaredFields();
        for (int i = 0; i < ff.length; i++) {
            Field f = ff[i];
            if (f.getName().equals(name) && f.getType() == type) return f;
        }
        return null;
    }

    /**
     * Reads the int field named by the constructor's link from obj.
     */
    public int sizeOf(Object obj) {
        return intAccessor.getInt(obj);
    }

    /**
     * Returns its argument unchanged, so the constructor can rethrow the caught HookException with
     * a throw statement.
     */
    private static HookException passThrough(HookException e) { return e; }

    /**
     * Slot 1 is already resolved, with cache holding the int primitive class and names holding its
     * spec, so decodeSlot returns early for it.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Takes the slot index from the key and deciphers the slot's name on first use.
    private static int decodeSlot(long bits) {
        // The top 18 bits of the key form the slot index, which must stay below the table length
        // of 5.
        int idx = (int)(bits >>> 46);
        if (names[idx] != null) return idx;
        Object v = cache[idx];
        // A slot already holding a resolved object has nothing to decode and keeps its names entry
        // null.
        if (v instanceof String) {
            // Bits 42 to 47 pick an offset from the table below; 63 falls to the default.
            int t = (int)((bits >>> 42) & 63L), o;
            switch (t) {
                case 0 -> o = 2;
                case 1 -> o = 23;
                case 2 -> o = 16;
                case 3 -> o = 56;
                case 4 -> o = 48;
                case 5 -> o = 61;
                case 6 -> o = 30;
                case 7 -> o = 27;
                case 8 -> o = 40;
                case 9 -> o = 14;
                case 10 -> o = 39;
                case 11 -> o = 36;
                case 12 -> o = 20;
                case 13 -> o = 28;
                case 14 -> o = 41;
                case 15 -> o = 53;
                case 16 -> o = 0;
                case 17 -> o = 35;
                case 18 -> o = 26;
                case 19 -> o = 4;
                case 20 -> o = 46;
                case 21 -> o = 50;
                case 22 -> o = 32;
                case 23 -> o = 12;
                case 24 -> o = 13;
                case 25 -> o = 31;
                case 26 -> o = 47;
                case 27 -> o = 8;
                case 28 -> o = 9;
                case 29 -> o = 37;
                case 30 -> o = 59;
                case 31 -> o = 17;
                case 32 -> o = 5;
                case 33 -> o = 25;
                case 34 -> o = 44;
                case 35 -> o = 22;
                case 36 -> o = 58;
                case 37 -> o = 49;
                case 38 -> o = 10;
                case 39 -> o = 51;
                case 40 -> o = 15;
                case 41 -> o = 43;
                case 42 -> o = 57;
                case 43 -> o = 33;
                case 44 -> o = 6;
                case 45 -> o = 38;
                case 46 -> o = 19;
                case 47 -> o = 42;
                case 48 -> o = 55;
                case 49 -> o = 60;
                case 50 -> o = 29;
                case 51 -> o = 1;
                case 52 -> o = 24;
                case 53 -> o = 34;
                case 54 -> o = 7;
                case 55 -> o = 54;
                case 56 -> o = 63;
                case 57 -> o = 3;
                case 58 -> o = 62;
                case 59 -> o = 21;
                case 60 -> o = 45;
                case 61 -> o = 52;
                case 62 -> o = 18;
                default -> o = 11;
            }
            // The low 42 bits hold six 7-bit groups, read most significant first.
            int[] keys = new int[6];
            for (int i = 0; i < 6; i++) {
                int k = (int)((bits >>> (7 * (5 - i))) & 127L) - o;
                // The subtraction wraps modulo 128: a group of 5 with an offset of 23 gives -18,
                // which becomes 110.
                if (k < 0) k += 128;
                keys[i] = k;
            }
            // Each char is XORed with the keys in rotation (char 6 uses keys[0] again).
            char[] cs = ((String)v).toCharArray();
            for (int i = 0; i < cs.length; i++) {
                int k = keys[i % keys.length];
                // A zero key ends decoding, leaving the remaining chars as stored.
                if (k == 0) break;
                cs[i] ^= k;
            }
            names[idx] = new String(cs);
        }
        return idx;
    }

    // The first char of the name selects a field getter/setter or a method lookup.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite ms, String name, MethodType mt, long key) {
        // name must be non-empty; key is the call site's last argument and picks the member to
        // resolve.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle = null;
            // These four kinds resolve a field; every other kind resolves a method from the same
            // key.
            if (kind == 'ß' || kind == 'ô' || kind == 'Ø' || kind == 'V') {
                field = findField(key);
                Class<?> owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> type = field.getType();
                if (kind == 'ß') {
                    handle = lookup.findGetter(owner, fieldName, type);
                } else if (kind == 'ô') {
                    handle = lookup.findSetter(owner, fieldName, type);
                } else if (kind == 'Ø') {
                    handle = lookup.findStaticGetter(owner, fieldName, type);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, type);
                }
            } else {
                method = findMethod(key);
                Class<?> owner = method.getDeclaringClass();
                String mname = method.getName();
                MethodType sig = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'D') {
                    handle = lookup.findVirtual(owner, mname, sig);
                } else if (kind == 'è') {
                    handle = lookup.findStatic(owner, mname, sig);
                } else {
                    // findSpecial uses the owner as its caller class, so the call binds to the
                    // owner's own implementation without virtual dispatch.
                    handle = lookup.findSpecial(owner, mname, sig, owner);
                }
            }
            // Adds an ignored long parameter at the call site's last position, so the handle
            // accepts the key argument that every site passes last.
            handle = MethodHandles.dropArguments(handle, mt.parameterCount() - 1, long.class);
            return handle;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
              .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
              .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Matches on name, identical return type, parameter count n and each parameter type by ==; the
     * first declared method that passes is returned.
     */
    private static Method findDeclaredMethod(Class<?> c, String name, Class<?> ret, int n, Class<?>[] pts) {
        Method[] mm = c.getDeclaredMethods();
        for (int i = 0; i < mm.length; i++) {
            Method m = mm[i];
            if (!m.getName().equals(name) || m.getReturnType() != ret) continue;
            Class<?>[] mp = m.getParameterTypes();
            if (mp.length != n) continue;
            int j = 0;
            while (j < n && mp[j] == pts[j]) j++;
            if (j == n) return m;
        }
        return null;
    }

    public DynamicAccessor8() {
        super(AccessorKeys.SIZE);
        try {
            // Presenter.active chooses which of two call sites provides the field spec string;
            // both get the same arguments apart from their site number.
            this.floatAccessor = fieldLinkTyped(Presenter.active ? siteString0(697, 344671650989285L) : siteString1(698, 344671650989285L), true, float.class);
            this.intAccessor = fieldLinkTyped(Presenter.active ? siteString2(699, 344671650989285L) : siteString3(700, 344671650989285L), true, int.class);
        } catch (HookException e) {
            throw passThrough(e);
        }
    }

    /**
     * Reads the float field linked in the constructor from obj.
     */
    public float getFloat(Object obj) {
        return floatAccessor.getFloat(obj);
    }

    /**
     * Depth-first search over an interface and its superinterfaces, returning the first match
     * found.
     */
    private static Field findInheritedField(Class<?> c, String name, Class<?> type) {
        Field f = findDeclaredField(c, name, type);
        if (f != null) return f;
        Class<?>[] ints = c.getInterfaces();
        if (ints != null) {
            for (int i = 0; i < ints.length; i++) {
                Field f2 = findInheritedField(ints[i], name, type);
                if (f2 != null) return f2;
            }
        }
        return null;
    }

    /**
     * Method specs are ownerKey, name, then type keys, each followed by '\b'; the last type key is
     * the return type and the ones before it are parameters.
     */
    private static Method findMethod(long bits) {
        int idx = decodeSlot(bits);
        Object v = cache[idx];
        if (!(v instanceof String)) return (Method) v;
        String spec = names[idx];
        int p = spec.indexOf('\b');
        Class<?> owner = loadClass(Long.parseLong(spec.substring(0, p), 36));
        int q = spec.indexOf('\b', p + 1);
        String methodName = spec.substring(p + 1, q);
        // Counts the '\b' separators after the name. For example, "O\bm\bP1\bP2\bR\b" gives
        // tokCount 3, n 2, pts [P1, P2] and ret R.
        int tokCount = -1;
        int k = q;
        do {
            tokCount++;
            k++;
        } while ((k = spec.indexOf('\b', k)) > -1);
        int n = tokCount - 1;
        Class<?>[] pts = new Class<?>[n];
        int start = q + 1;
        Class<?> ret = null;
        // Each token is loaded in turn, so after the loop ret holds the last one.
        for (int i = 0; i < tokCount; i++) {
            int next = spec.indexOf('\b', start);
            ret = loadClass(Long.parseLong(spec.substring(start, next), 36));
            if (i < n) pts[i] = ret;
            start = next + 1;
        }
        // First pass: declared methods along the superclass chain, ending after Object or when a
        // superclass is null.
        Class<?> c = owner;
        while (true) {
            Method found = findDeclaredMethod(c, methodName, ret, n, pts);
            if (found != null) {
                cache[idx] = found;
                return found;
            }
            if (c.getName().equals("java.lang.Object")) break;
            if ((c = c.getSuperclass()) == null) { loadClass(238670975304368L); break; }
        }
        // Second pass: interfaces of each class in the chain, searched depth-first, are checked
        // only after no class declares a match.
        c = owner;
        while (true) {
            Class<?>[] ints = c.getInterfaces();
            if (ints != null) {
                for (int i = 0; i < ints.length; i++) {
                    Method found = findInheritedMethod(ints[i], methodName, ret, n, pts);
                    if (found != null) {
                        cache[idx] = found;
                        return found;
                    }
                }
            }
            if (c.getName().equals("java.lang.Object")) break;
            if ((c = c.getSuperclass()) == null) { c = loadClass(238670975304368L); }
        }
        // The message lists the return type, the name and the comma-separated parameter types of
        // the unmatched method.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner.getName())
          .append(' ').append(ret.getName()).append(' ').append(methodName).append('(');
        int i = 0;
        while (i < n) {
            sb.append(pts[i].getName());
            if (++i < n) sb.append(", ");
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Returns a site whose first target collects every argument into an Object[] and forwards it
     * with the lookup, the site itself, the name and the type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup l, String name, MethodType mt) {
        MutableCallSite ms = new MutableCallSite(mt);
        try {
            // The handle must have dispatch's signature; asCollector gathers mt.parameterCount()
            // trailing arguments into one array.
            MethodHandle m = (bootstrapHandle1()).asCollector(Object[].class, mt.parameterCount());
            m = MethodHandles.insertArguments(m, 0, l, ms, name, mt);
            // explicitCastArguments adapts the Object-typed adapter to the site's exact type so
            // that invokeExact callers match it.
            ms.setTarget(MethodHandles.explicitCastArguments(m, mt));
            return ms;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(name).append(" : ").append(mt.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    private static Method findInheritedMethod(Class<?> c, String name, Class<?> ret, int n, Class<?>[] pts) {
        Method m = findDeclaredMethod(c, name, ret, n, pts);
        if (m != null) return m;
        Class<?>[] ints = c.getInterfaces();
        if (ints != null) {
            for (int i = 0; i < ints.length; i++) {
                Method m2 = findInheritedMethod(ints[i], name, ret, n, pts);
                if (m2 != null) return m2;
            }
        }
        return null;
    }

    /**
     * A String slot is resolved with Class.forName on its decoded name and then replaced by the
     * Class, so later calls skip forName.
     */
    private static Class<?> loadClass(long bits) {
        int idx = decodeSlot(bits);
        Object v = cache[idx];
        Class<?> c;
        try {
            if (v instanceof String) {
                c = Class.forName(names[idx]);
                cache[idx] = c;
                return c;
            }
        } catch (Exception e) {
            // Wraps only the exception text, so the original exception is not attached as a cause.
            throw new RuntimeException(e.toString());
        }
        c = (Class<?>) v;
        return c;
    }

    // Resolves the call site on first use, then invokes the resolved handle.
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite ms, String name, MethodType mt, Object[] args) {
        try {
            // The key is always the last argument and must be a boxed Long.
            long key = (Long) args[args.length - 1];
            MethodHandle mh = resolveHandle(lookup, ms, name, mt, key);
            // Retargets the site, so later calls run the resolved handle directly and do not
            // return here.
            ms.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            // This first call still runs through the new handle, with args spread back into
            // positional arguments.
            return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Links the call site in cell 0 on first use and invokes it with exact (int, long) → String
     * typing.
     */
    private static String siteString0(int arg0, long arg1) {
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(0, LinkageCell.site((bootstrapHandle0()), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // The LinkageError is stored, so every later call fails the same way without
                // linking again.
                linkageCell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the target's type to be exactly (int, long)String, which site
            // checks when it links.
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * The bootstrap handle is looked up once and kept in cell 1, shared by all four string sites.
     */
    private static MethodHandle bootstrapHandle0() {
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DynamicAccessor8.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException thrown) {
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(thrown));
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linkageCell.get();
    }

    private static MethodType bootstrapType0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as siteString0 but uses cell 2.
     */
    private static String siteString1(int arg0, long arg1) {
        LinkageCell linkageCell = LinkageCell.cells.get(2);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(2, LinkageCell.site((bootstrapHandle0()), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same as siteString0 but uses cell 3.
     */
    private static String siteString2(int arg0, long arg1) {
        LinkageCell linkageCell = LinkageCell.cells.get(3);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(3, LinkageCell.site((bootstrapHandle0()), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same as siteString0 but uses cell 4.
     */
    private static String siteString3(int arg0, long arg1) {
        LinkageCell linkageCell = LinkageCell.cells.get(4);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(4, LinkageCell.site((bootstrapHandle0()), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * The handle is kept in cell 5 and is what bootstrap binds as each site's first target.
     */
    private static MethodHandle bootstrapHandle1() {
        LinkageCell linkageCell = LinkageCell.cells.get(5);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(5, MethodHandles.lookup().findStatic(DynamicAccessor8.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException thrown) {
                linkageCell = LinkageCell.keep(5, null, LinkageCell.failure(thrown));
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(5, null, error);
            }
        }
        return (MethodHandle) linkageCell.get();
    }

    private static MethodType dispatchType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds a linked value or the LinkageError from linking it, and exactly one of the two is used
     * by get.
     */
    private static final class LinkageCell {
        /**
         * Indices 0 to 5 are shared by the methods above, and a slot holding null means not linked
         * yet.
         */
        static final AtomicReferenceArray<LinkageCell> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(6);
        }

        LinkageCell(Object obj, LinkageError linkageError) {
            this.value = obj;
            this.error = linkageError;
        }

        /**
         * compareAndSet makes the first stored cell win when threads race, and every caller gets
         * back the cell that is actually stored.
         */
        static LinkageCell keep(int index, Object obj, LinkageError linkageError) {
            cells.compareAndSet(index, null, new LinkageCell(obj, linkageError));
            return cells.get(index);
        }

        /**
         * Throws the same stored error object on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrapHandle, Object... args) {
            try {
                Object made = bootstrapHandle.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the site's expected MethodType, and a site with another target type
                // is rejected.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs a bootstrap that takes a Lookup first; the result goes through an identity handle
         * of the class in args[2], so a value of the wrong type fails the call.
         */
        static Object constant(MethodHandle bootstrapHandle, Object... args) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * An existing LinkageError cause is returned as is; otherwise the exception type is mapped
         * to the closest LinkageError, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause chain keeps the deepest available cause, falling back to the reflective
            // exception itself.
            linkageError.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return linkageError;
        }

        /**
         * Type erasure lets this rethrow any Throwable, checked or not, unchanged; it never
         * returns, and callers write throw pass(t) only to satisfy the compiler.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
