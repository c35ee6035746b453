/*
 * Filters a component tree for ToolbarSlot elements whose model name equals a string fetched at
 * run time, and remembers the accepted slot so that filtering that same slot yields only its bar.
 * Strings, classes, methods and fields come from a two-array table: cache holds a masked String
 * until the slot is resolved, then the Class, Method or Field, while names holds the unmasked text
 * once decodeEntry has run. Call sites are linked lazily: bootstrap installs a first target that
 * links the real handle from the key carried in the last argument, then swaps it in.
 * BootstrapLinkage caches each linkage or its error once per slot.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ElementMatcher extends Filter<ToolbarSlot> {
    /**
     * Last slot accepted by accept. filter compares the current component against it, and no shown
     * code resets it, so it persists across calls.
     */
    ToolbarSlot matched = null;
    /**
     * Unmasked text per table slot. A null entry means decodeEntry has not yet processed that
     * slot.
     */
    private static final String[] names = new String[5];
    /**
     * Per-slot value: a String marks an unresolved slot, and a resolved slot holds the Class,
     * Method or Field that replaced it.
     */
    private final static Object[] cache = new Object[5];
    final Context2 factory;

    static {
        // Seeds the table before any resolver runs, since every resolver reads cache and names
        // directly.
        initTable();
    }

    /**
     * Returns the Class for a key's slot. On first use it loads the class with Class.forName from
     * the decoded name and stores the Class back, so later calls skip loading. Any load failure
     * becomes a RuntimeException carrying only the exception's text.
     */
    private static Class resolveClass(long key) {
        int code = decodeEntry(key);
        Object t = cache[code];
        try {
            if (t instanceof String) {
                t = Class.forName(names[code]);
                cache[code] = t;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) t;
    }

    /**
     * Resolves a method entry whose text holds backspace-separated parts: the owner class key, the
     * method name, then one base-36 class key per parameter, with the return type last. The first
     * exact match is cached in place of the text.
     */
    private static Method resolveMethod(long key) {
        int code = decodeEntry(key);
        Object t = cache[code];
        if (t instanceof String) {
            String ctrl = names[code];
            // The base-36 owner key ends at the first backspace.
            int i1 = ctrl.indexOf('\b');
            Class ownr = resolveClass(Long.parseLong(ctrl.substring(0, i1), 36));
            int i2 = ctrl.indexOf('\b', ++i1);
            String name = ctrl.substring(i1, i2);
            int pcnt = -1;
            int i3 = i2;
            // Counts the separators after the name. Each type key is followed by one, so pcnt is
            // the number of type keys including the return type. For example, owner, name, A, R,
            // each ended by a separator, gives pcnt 2 and one parameter, A.
            do {
                pcnt++;
                i3++;
            } while ((i3 = ctrl.indexOf('\b', i3)) > -1);
            Class[] argt = new Class[pcnt-1];
            Class rett = null;
            i3 = i2 + 1;
            // Each parsed key overwrites rett, so after the loop rett is the last key (the return
            // type), and the first pcnt-1 keys fill argt.
            for (int i=0; i<pcnt; i++) {
                int i4 = ctrl.indexOf('\b', i3);
                Class arg = resolveClass(Long.parseLong(ctrl.substring(i3, i4), 36));
                rett = arg;
                if (i<argt.length) {
                    argt[i] = arg;
                }
                i3 = i4 + 1;
            }
            Class current = ownr;
            // First pass: exact lookup in declared methods, walking superclasses up to
            // java.lang.Object.
            while (true) {
                Method method = findDeclaredMethod(current, name, rett, argt.length, argt);
                if (method != null) {
                    t = method;
                    cache[code] = t;
                    return (Method) t;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    // The chain ended without reaching Object, as it does for an interface owner.
                    // A fixed class key is resolved before this pass stops.
                    resolveClass(263222354971881L);
                    break;
                }
            }
            // Second pass: searches the interfaces of the owner and of each superclass, recursing
            // into superinterfaces through findMethod.
            current = ownr;
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i=0; i<interfaces.length; i++) {
                        Method method = findMethod(interfaces[i], name, rett, argt.length, argt);
                        if (method != null) {
                            t = method;
                            cache[code] = t;
                            return (Method) t;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    // An interface has no superclass, so the walk continues from the class behind
                    // a fixed key.
                    current = resolveClass(263222354971881L);
                }
            }
            // No match in either pass. The message names the owner, return type, method name and
            // parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(ownr.getName()).append(' ').append(rett.getName()).append(' ').append(name).append('(');
            for (int i=0; i<argt.length;) {
                sb.append(argt[i].getName());
                if (++i < argt.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) t;
    }

    /**
     * Resolves a field entry with three backspace-separated parts: owner key, field name, and
     * field type key. The type key runs to the end of the text with no trailing separator. At each
     * level it checks declared fields, then interfaces recursively, before moving to the
     * superclass. The first match on both name and exact type is cached.
     */
    private static Field resolveField(long key) {
        int code = decodeEntry(key);
        Object t = cache[code];
        if (t instanceof String) {
            String ctrl = names[code];
            int i1 = ctrl.indexOf('\b');
            Class ownr = resolveClass(Long.parseLong(ctrl.substring(0, i1), 36));
            int i2 = ctrl.indexOf('\b', ++i1);
            String name = ctrl.substring(i1, i2);
            Class argt = resolveClass(Long.parseLong(ctrl.substring(i2+1), 36));
            Class current = ownr;
            while (true) {
                Field field = findDeclaredField(current, name, argt);
                if (field != null) {
                    t = field;
                    cache[code] = t;
                    return (Field) t;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i=0; i<interfaces.length; i++) {
                        Field field2 = findField(interfaces[i], name, argt);
                        if (field2 != null) {
                            t = field2;
                            cache[code] = t;
                            return (Field) t;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(263222354971881L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(ownr.getName()).append(' ').append(argt.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field) t;
    }

    // Decodes the XOR-masked table entry whose index sits in the key's top bits.
    private static int decodeEntry(long key) {
        // The slot index is the key's bits from 46 upward. For example, a key of 2L<<46 selects
        // slot 2.
        int code = (int) (key >>> (2*23));
        String t = names[code];
        // Text already unmasked is reused without further work.
        if (t != null) {
            return code;
        }
        Object value = cache[code];
        // A resolved Class, Method or Field needs no text, so the slot is returned as it is.
        if (!(value instanceof String)) {
            return code;
        }
        int num = 0;
        // Bits 42 to 47 of the key pick a shift from a fixed table. Value 63 falls to the default.
        switch ((int) ((key >>> 42) & 0x3f)) {
            default: num = 53; break;
            case 0: num = 18; break;
            case 1: num = 58; break;
            case 2: num = 23; break;
            case 3: num = 31; break;
            case 4: num = 37; break;
            case 5: num = 49; break;
            case 6: num = 44; break;
            case 7: num = 3; break;
            case 8: num = 60; break;
            case 9: num = 38; break;
            case 10: num = 21; break;
            case 11: num = 48; break;
            case 12: num = 43; break;
            case 13: num = 47; break;
            case 14: num = 55; break;
            case 15: num = 41; break;
            case 16: num = 46; break;
            case 17: num = 12; break;
            case 18: num = 45; break;
            case 19: num = 19; break;
            case 20: num = 35; break;
            case 21: num = 1; break;
            case 22: num = 42; break;
            case 23: num = 40; break;
            case 24: num = 56; break;
            case 25: num = 52; break;
            case 26: num = 0; break;
            case 27: num = 10; break;
            case 28: num = 24; break;
            case 29: num = 50; break;
            case 30: num = 5; break;
            case 31: num = 39; break;
            case 32: num = 13; break;
            case 33: num = 59; break;
            case 34: num = 27; break;
            case 35: num = 36; break;
            case 36: num = 26; break;
            case 37: num = 54; break;
            case 38: num = 22; break;
            case 39: num = 8; break;
            case 40: num = 4; break;
            case 41: num = 16; break;
            case 42: num = 61; break;
            case 43: num = 33; break;
            case 44: num = 34; break;
            case 45: num = 57; break;
            case 46: num = 25; break;
            case 47: num = 51; break;
            case 48: num = 14; break;
            case 49: num = 62; break;
            case 50: num = 9; break;
            case 51: num = 15; break;
            case 52: num = 20; break;
            case 53: num = 11; break;
            case 54: num = 63; break;
            case 55: num = 17; break;
            case 56: num = 28; break;
            case 57: num = 7; break;
            case 58: num = 6; break;
            case 59: num = 29; break;
            case 60: num = 32; break;
            case 61: num = 30; break;
            case 62: num = 2; break;
        }
        final int key1 = num;
        final int[] keys = new int[6];
        // Builds six key values from the low 42 bits, seven bits each. keys[0] comes from bits 35
        // to 41. Each value is reduced by the shift modulo 128. For example, a group of 5 with
        // shift 18 gives 5-18+128=115.
        for (int xx=0; xx<keys.length; xx++) {
            int k = (int) ((key >>> (7*(keys.length-xx-1))) & 0x7f) - key1;
            keys[xx] = k<0 ? 128+k : k;
        }
        final char[] val1 = ((String) value).toCharArray();
        // XORs each char with the key values in turn. A zero key value ends the loop, so the
        // remaining chars stay as stored.
        for (int xx=0; xx<val1.length; xx++) {
            int k = keys[xx % keys.length];
            if (k == 0) {
                break;
            } else {
                val1[xx] ^= k;
            }
        }
        // Storing the text makes later lookups of this slot return at the first check.
        names[code] = new String(val1);
        return code;
    }

    /**
     * Turns a resolved member into a direct handle, chosen by the first char of the call-site
     * name. Four chars select instance getter, instance setter, static getter or static setter on
     * the field. For methods, one char selects a virtual call and another a static call. Any other
     * char gives a special call whose caller class is the declaring class. Lookup failures are
     * rethrown with the member and the cause.
     */
    private static MethodHandle linkMethodHandle(final MethodHandles.Lookup caller, final MutableCallSite site, final String name, final MethodType type, final long key) {
        final char access = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle mh = null;
            if (access=='f' || access=='\u00e0' || access=='R' || access=='\u00ed') {
                field = resolveField(key);
                final Class cls = field.getDeclaringClass();
                final String fieldName = field.getName();
                final Class fieldCls = field.getType();
                if (access=='f') {
                    mh = caller.findGetter(cls, fieldName, fieldCls);
                } else if (access=='\u00e0') {
                    mh = caller.findSetter(cls, fieldName, fieldCls);
                } else if (access=='R') {
                    mh = caller.findStaticGetter(cls, fieldName, fieldCls);
                } else {
                    mh = caller.findStaticSetter(cls, fieldName, fieldCls);
                }
            } else {
                method = resolveMethod(key);
                Class methodCls = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (access=='\u00d2') {
                    mh = caller.findVirtual(methodCls, methodName, methodType);
                } else if (access=='\u00e7') {
                    mh = caller.findStatic(methodCls, methodName, methodType);
                } else {
                    mh = caller.findSpecial(methodCls, methodName, methodType, methodCls);
                }
            }
            // Adds a long parameter at the site type's last position. The handle then takes the
            // key argument that every site call carries and ignores it.
            mh = MethodHandles.dropArguments(mh, type.parameterCount()-1, long.class);
            return mh;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(field!=null ? field.toString() : (method!=null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on the first call through a site. It links the real handle using the key in the last
     * argument and installs it as the site's target, cast to the site type, so later calls skip
     * linking. It then performs this first call by spreading the collected arguments. Throwables
     * pass through unwrapped.
     */
    private static Object invokeLinked(final MethodHandles.Lookup caller, final MutableCallSite site, final String name, final MethodType type, final Object[] args) {
        try {
            final MethodHandle mh = linkMethodHandle(caller, site, name, type, (long) args[args.length-1]);
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Creates a mutable site whose first target is the bootstrap handle with caller, site, name
     * and type bound in front. The call's own arguments are collected into an Object[], and the
     * whole is cast to the site type.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type), type));
            return site;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(name).append(" : ").append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    /**
     * Looks up the static handle of the BOOT_PARTYPES type once and caches it, or its linkage
     * error, in slot 0. Every later call returns the cached handle or rethrows the cached error
     * without retrying.
     */
    private static MethodHandle bootstrapHandle() {
        BootstrapLinkage linked = BootstrapLinkage.cache.get(0);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.reg(0, MethodHandles.lookup().findStatic(ElementMatcher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exc) {
                linked = BootstrapLinkage.reg(0, null, BootstrapLinkage.linkageError(exc));
            } catch (LinkageError error) {
                linked = BootstrapLinkage.reg(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] params = BOOT_PARTYPES;
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Same caching pattern as bootstrapHandle, using slot 2, for a handle that returns a CallSite
     * from a lookup, name and type.
     */
    private static MethodHandle siteBootstrapHandle() {
        BootstrapLinkage linked = BootstrapLinkage.cache.get(2);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.reg(2, MethodHandles.lookup().findStatic(ElementMatcher.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException exc) {
                linked = BootstrapLinkage.reg(2, null, BootstrapLinkage.linkageError(exc));
            } catch (LinkageError error) {
                linked = BootstrapLinkage.reg(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType siteBootstrapType() {
        final Class<?>[] types = SITEBOOT_PARTYPES;
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType siteStringType() {
        final Class<?>[] types = SITESTR_PARTYPES;
        return MethodType.methodType(String.class, types);
    }

    /**
     * Returns a string for an index and key. It invokes a call site of type (int, long) String,
     * built once from the slot-2 handle and cached in slot 1. Errors while building are cached
     * too, and throwables from the call pass through unchecked.
     */
    private static String siteString(int ix, long key) {
        BootstrapLinkage linked = BootstrapLinkage.cache.get(1);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.reg(1, BootstrapLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError e) {
                linked = BootstrapLinkage.reg(1, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(ix, key);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Holds either a linkage result or the LinkageError raised while producing it. cache has three
     * slots: 0 for the bootstrap handle, 1 for the string call site and 2 for the site bootstrap
     * handle.
     */
    private static final class BootstrapLinkage {
        final static AtomicReferenceArray<BootstrapLinkage> cache = new AtomicReferenceArray<BootstrapLinkage>(3);
        final LinkageError error;
        final Object linkage;

        BootstrapLinkage(Object linkage, LinkageError error) {
            this.linkage = linkage;
            this.error = error;
        }

        static BootstrapLinkage reg(int ix, Object data, LinkageError error) {
            // compareAndSet only fills an empty slot, so when threads race the returned entry may
            // be another thread's, and a slot never changes once set.
            cache.compareAndSet(ix, null, new BootstrapLinkage(data, error));
            return cache.get(ix);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return linkage;
        }

        /**
         * Invokes a bootstrap handle and requires a CallSite whose target type equals the type
         * passed in args[2]. Errors pass as they are, and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle mh, Object... args) {
            try {
                Object o = mh.invokeWithArguments(args);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) o).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first. It invokes the handle
         * and passes the result through an identity handle of the class in args[2], which casts it
         * to that class.
         */
        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0)!=MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as it is.
         * Otherwise, IllegalAccess, NoSuchMethod and NoSuchField map to their Error forms, and
         * anything else to IncompatibleClassChangeError. The cause is the original cause, or the
         * exception itself if it has none.
         */
        static LinkageError linkageError(ReflectiveOperationException exc) {
            if (exc.getCause() instanceof LinkageError) {
                return (LinkageError) exc.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exc.getMessage());
                if (exc instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exc.getMessage());
                }
                if (exc instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exc.getMessage());
                }
                if (exc instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exc.getMessage());
                }
                error.initCause(exc.getCause()==null ? exc : exc.getCause());
                return error;
            }
        }

        /**
         * Throws the given throwable through an unchecked type variable, so checked exceptions
         * escape unwrapped. The return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }


    ElementMatcher(Context2 factory, Class cls) {
        super(cls);
        this.factory = factory;
    }

    @Override
    public ArrayList<Component2> filter(Component2 current) {
        if (getType().isInstance(current)) {
            final ArrayList<Component2> children = super.filter(current);
            if (children != null && matched != null && matched.equals(current)) {
                return new ArrayList<Component2>(Arrays.asList(matched.getBar()));
            } 
            return children;
        }
        return null;
    }

    @Override
    public boolean accept(ToolbarSlot x) {
        if (x.getModel().getName().equals(siteString(3938, 322359553956028L))) {
            matched = x;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Slot 1 starts resolved as int.class, so resolveClass returns it without loading. The other
     * slots start as String values, which marks them unresolved.
     */
    private final static void initTable() {
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }


    /**
     * Depth-first search: the declared fields of cls, then each superinterface in order, returning
     * the first field with the same name and exact type.
     */
    private static Field findField(Class cls, String name, Class fieldCls) {
        Field ret = findDeclaredField(cls, name, fieldCls);
        if (ret != null) {
            return ret;
        } else {
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int i=0; i<interfaces.length; i++) {
                    ret = findField(interfaces[i], name, fieldCls);
                    if (ret != null) {
                        return ret;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Matches on name, the identical return type and identical parameter types in order, so
     * subtypes and boxed types never match. The first declared match wins.
     */
    private static Method findDeclaredMethod(Class methodCls, String name, Class returnType, int pCount, Class[] pTypes) {
        final Method[] methods = methodCls.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType()==returnType) {
                final Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == pCount) {
                    boolean matched = true;
                    for (int i=0; i<pCount; i++) {
                        if (parameterTypes[i] != pTypes[i]) {
                            matched = false;
                            break;
                        }
                    }
                    if (matched) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethod(Class cls, String name, Class returnType, int pCount, Class[] pTypes) {
        Method m = findDeclaredMethod(cls, name, returnType, pCount, pTypes);
        if (m != null) {
            return m;
        } else {
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int i=0; i<interfaces.length; i++) {
                    Method m2 = findMethod(interfaces[i], name, returnType, pCount, pTypes);
                    if (m2 != null) {
                        return m2;
                    }
                }
            }
            return null;
        }
    }

    /**
     * The type is compared by identity, so a field whose type is a subtype or a boxed form does
     * not match.
     */
    private static Field findDeclaredField(Class cls, String name, Class fieldCls) {
        final Field[] fields = cls.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(name)) {
                if (f.getType()==fieldCls) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Same unchecked rethrow as BootstrapLinkage.pass, used by invokeLinked.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Parameter lists for the bootstrap handle, the call-site bootstrap and the string site, which
     * takes an int index and a long key.
     */
    private final static Class<?>[] BOOT_PARTYPES = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    private final static Class<?>[] SITEBOOT_PARTYPES = {MethodHandles.Lookup.class, String.class, MethodType.class};
    private final static Class<?>[] SITESTR_PARTYPES = {int.class, long.class};

}
