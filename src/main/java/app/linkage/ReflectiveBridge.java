/*
 * Resolves classes, methods and fields from packed long keys and links them into call sites that
 * read or write fields or call methods through method handles. A key's top bits pick a slot in two
 * parallel static tables: resolvedMembers holds a String placeholder until the slot is resolved
 * and then the Class, Method or Field, while memberNames holds the spec text produced by
 * decodeSlot. bootstrapCallSite installs a first target that, on its first call, resolves the
 * member through resolveHandle and swaps the real handle in. LinkageCell caches bootstrap handles
 * and call sites once per slot. The instance initializer builds the two invokers that copyList and
 * copyToArrayList use.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReflectiveBridge extends BaseLink {
    /**
     * Both public invokers are assigned by the instance initializer, so every construction builds
     * them again.
     */
    public ReflectiveInvoker3 listInvoker;
    public ReflectiveInvoker3 arrayListInvoker;

    /**
     * Indexed by the slot from decodeSlot and filled by initTables. A String entry means the slot
     * is unresolved; resolveClass, resolveMethod and resolveField replace it with the reflective
     * object, so later lookups skip the search.
     */
    private static final Object[] resolvedMembers = new Object[5];
    /**
     * Spec text per slot, written once by decodeSlot; a non-null entry tells decodeSlot that the
     * slot is already decoded.
     */
    private static final String[] memberNames = new String[5];

    public ReflectiveBridge() {
        super(LinkTypes.BRIDGE);
    }

    /**
     * Returns the Class for a key's slot, loading it by its decoded name on first use and caching
     * it. Any loading failure becomes a RuntimeException that carries only the original's
     * toString. A slot that already holds a non-String, such as slot 1 with int.class, is returned
     * as is.
     */
    private static Class resolveClass(long siteKey) {
        int siteId = decodeSlot(siteKey);
        Object v = resolvedMembers[siteId];
        try {
            if (v instanceof String) {
                Class c = Class.forName(memberNames[siteId]);
                resolvedMembers[siteId] = c;
                return c;
            }
        } catch (Exception t) {
            throw new RuntimeException(t.toString());
        }
        return (Class) v;
    }

    /**
     * Matches declared methods only, by name, identical return type and identical parameter
     * classes in order. There is no widening or boxing, so an int parameter never matches Integer.
     * Returns null when nothing matches.
     */
    private static Method findDeclaredMethod(Class type, String name, Class ret, int argc, Class[] argTypes) {
        Method[] methods = type.getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals(name) && m.getReturnType() == ret) {
                Class[] params = m.getParameterTypes();
                if (params.length == argc) {
                    boolean match = true;
                    for (int i = 0; i < argc; i++) {
                        if (params[i] != argTypes[i]) {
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

    /**
     * Searches the type and then its interfaces depth-first, returning the first match;
     * superclasses are not visited here, because resolveMethod walks them itself.
     */
    private static Method findInheritedMethod(Class type, String name, Class ret, int argc, Class[] argTypes) {
        Method m = findDeclaredMethod(type, name, ret, argc, argTypes);
        if (m != null) return m;
        for (Class iface : type.getInterfaces()) {
            m = findInheritedMethod(iface, name, ret, argc, argTypes);
            if (m != null) return m;
        }
        return null;
    }

    /**
     * Parses a spec of owner key, name, then type keys, each field ended by the character with
     * code 8; owner and type keys are base 36. The last type key is the return type and the ones
     * before it are parameters. Example: owner<8>name<8>a<8>b<8>r<8> gives argc 3, argTypes {a, b}
     * and ret r.
     */
    private static Method resolveMethod(long siteKey) {
        int siteId = decodeSlot(siteKey);
        Object v = resolvedMembers[siteId];
        if (v instanceof String) {
            String spec = memberNames[siteId];
            int sep1 = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, sep1), 36));
            int sep2 = spec.indexOf(8, ++sep1);
            String name = spec.substring(sep1, sep2);
            Class ret = null;
            int argc = -1;
            int pos = sep2;
            // Counts the separators after the name. Because each type key has a trailing
            // separator, this equals the number of type keys, return type included.
            do { argc++; } while((pos = spec.indexOf(8, ++pos)) > -1);
            Class[] argTypes = new Class[argc - 1];
            pos = ++sep2;
            for (int i = 0; i < argc; i++) {
                int next = spec.indexOf(8, pos);
                // ret takes every parsed type in turn, so after the loop it holds the last one,
                // the return type.
                ret = resolveClass(Long.parseLong(spec.substring(pos, next), 36));
                if (i < argTypes.length) argTypes[i] = ret;
                pos = next + 1;
            }
            // walk class hierarchy
            for (Class cur = owner; ; ) {
                Method m = findDeclaredMethod(cur, name, ret, argTypes.length, argTypes);
                if (m != null) { resolvedMembers[siteId] = m; return m; }
                if (cur.getName().equals("java.lang.Object")) break;
                if ((cur = cur.getSuperclass()) == null) {
                    resolveClass(230721012125589L);
                    break;
                }
            }
            // walk interfaces
            for (Class cur = owner; ; ) {
                Class[] ifaces = cur.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method m = findInheritedMethod(ifaces[i], name, ret, argTypes.length, argTypes);
                        if (m != null) { resolvedMembers[siteId] = m; return m; }
                    }
                }
                if (cur.getName().equals("java.lang.Object")) break;
                if ((cur = cur.getSuperclass()) == null) cur = resolveClass(230721012125589L);
            }
            // Reached only when neither pass finds a match; the message lists the owner, return
            // type, name and parameter types.
            StringBuffer err = new StringBuffer();
            err.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
               .append(ret.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < argTypes.length; i++) {
                err.append(argTypes[i].getName());
                if (i + 1 < argTypes.length) err.append(", ");
            }
            err.append(')');
            throw new RuntimeException(err.toString());
        }
        return (Method) v;
    }

    /**
     * Matches declared fields only, by exact name and exact type.
     */
    private static Field findDeclaredField(Class type, String name, Class valType) {
        Field[] fields = type.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(name) && f.getType() == valType) return f;
        }
        return null;
    }

    /**
     * Like findInheritedMethod, searches the type and then its interfaces depth-first, which is
     * where interface constants are declared.
     */
    private static Field findField(Class type, String name, Class valType) {
        Field f = findDeclaredField(type, name, valType);
        if (f != null) return f;
        Class[] ifaces = type.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findField(ifaces[i], name, valType);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * The spec is owner key, name and type key, with code-8 separators between them and none at
     * the end, so the type key runs to the end of the text. Unlike resolveMethod, each class's own
     * fields and its interfaces' fields are checked in one pass before moving to the superclass.
     * The error is raised once java.lang.Object has been searched.
     */
    private static Field resolveField(long siteKey) {
        int siteId = decodeSlot(siteKey);
        Object v = resolvedMembers[siteId];
        if (v instanceof String) {
            String spec = memberNames[siteId];
            int sep1 = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, sep1), 36));
            int sep2 = spec.indexOf(8, ++sep1);
            String name = spec.substring(sep1, sep2);
            sep2++;
            Class valType = resolveClass(Long.parseLong(spec.substring(sep2), 36));
            for (Class cur = owner; ; ) {
                Field f = findDeclaredField(cur, name, valType);
                if (f != null) { resolvedMembers[siteId] = f; return f; }
                Class[] ifaces = cur.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        f = findField(ifaces[i], name, valType);
                        if (f != null) { resolvedMembers[siteId] = f; return f; }
                    }
                }
                if (cur.getName().equals("java.lang.Object")) {
                    StringBuffer err = new StringBuffer();
                    err.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                       .append(valType.getName()).append(' ').append(name);
                    throw new RuntimeException(err.toString());
                }
                cur = cur.getSuperclass();
                if (cur == null) cur = resolveClass(230721012125589L);
            }
        }
        return (Field) v;
    }

    /**
     * Creates a mutable call site whose first target is the handle from stringBootstrap1, with
     * caller, site, name and type bound in front and all call arguments collected into one Object
     * array. explicitCastArguments adapts that handle to the site's exact type so the site accepts
     * it as a target.
     */
    private static CallSite bootstrapCallSite(Lookup caller, String callName, MethodType calleeType) {
        MutableCallSite callsite = new MutableCallSite(calleeType);
        try {
            MethodHandle boundBootstrap = stringBootstrap1()
                    .asCollector(Object[].class, calleeType.parameterCount());
            boundBootstrap = MethodHandles.insertArguments(boundBootstrap, 0, caller, callsite, callName, calleeType);
            callsite.setTarget(MethodHandles.explicitCastArguments(boundBootstrap, calleeType));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + callName + " : " + calleeType.toString(), e);
        }
        return callsite;
    }

    /**
     * First-call path of a site from bootstrapCallSite. The last argument is the long member key.
     * The resolved handle replaces the site target, so later calls go straight to the member, and
     * this call is completed by spreading the collected arguments into it. Any throwable, checked
     * ones included, is rethrown unchanged.
     */
    private static Object bootstrapInvoke(Lookup caller, MutableCallSite callsite, String callName, MethodType boundType, Object[] args) {
        try {
            long key = ((Long) args[args.length - 1]).longValue();
            MethodHandle target = resolveHandle(caller, callsite, callName, boundType, key);
            callsite.setTarget(MethodHandles.explicitCastArguments(target, boundType));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The first char of callName chooses the access: 204 is an instance getter, 90 an instance
     * setter, 228 a static getter and 201 a static setter. Any other char means a method: 253 is
     * virtual, 249 static, and anything else special, with the owner as caller class. Lookups use
     * the caller's Lookup, so its access rules apply.
     */
    private static MethodHandle resolveHandle(Lookup caller, MutableCallSite callsite, String callName, MethodType boundType, long key) {
        MethodHandle mh;
        Method method = null;
        Field field = null;
        char kind = callName.charAt(0);
        try {
            if (kind == 204 || kind == 90 || kind == 228 || kind == 201) {
                Class owner, valType;
                String name;
                field = resolveField(key);
                owner = field.getDeclaringClass();
                name = field.getName();
                valType = field.getType();
                if (kind == 204) { mh = caller.findGetter(owner, name, valType); }
                else if (kind == 90) { mh = caller.findSetter(owner, name, valType); }
                else if (kind == 228) { mh = caller.findStaticGetter(owner, name, valType); }
                else { mh = caller.findStaticSetter(owner, name, valType); }
            } else {
                Class owner, ret;
                Class[] argTypes;
                String name;
                method = resolveMethod(key);
                owner = method.getDeclaringClass();
                name = method.getName();
                ret = method.getReturnType();
                argTypes = method.getParameterTypes();
                MethodType handleType = MethodType.methodType(ret, argTypes);
                if (kind == 253) { mh = caller.findVirtual(owner, name, handleType); }
                else if (kind == 249) { mh = caller.findStatic(owner, name, handleType); }
                else { mh = caller.findSpecial(owner, name, handleType, owner); }
            }
            // Appends an ignored long parameter so the handle accepts the trailing member key that
            // the call site passes. Example: for a site of type (Object, long) and a handle taking
            // (Object), parameterCount is 2, so the long is inserted at index 1.
            mh = MethodHandles.dropArguments(mh, boundType.parameterCount() - 1, long.class);
            return mh;
        } catch (Exception t) {
            // The message names the exception class and the member found so far, or null if
            // resolving the member itself failed.
            StringBuilder err = new StringBuilder();
            err.append(t.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(t.toString());
            throw new RuntimeException(err.toString());
        }
    }

    /**
     * Both copy methods call their invoker with a null first argument and the collection as
     * second, then cast the result.
     */
    public List copyList(List l) {
        return (List) listInvoker.invokeObjectResult(null, l);
    }

    public ArrayList copyToArrayList(Iterable l) {
        return (ArrayList) arrayListInvoker.invokeObjectResult(null, l);
    }

    {
        // Instance initializer: runs on each construction and builds both invokers from strings
        // obtained through the two string call sites, with slots 193 and 194 and the same key.
        listInvoker = staticMethodLink(stringSite0(193, 307509831142173L), false, List.class, List.class);
        arrayListInvoker = staticMethodLink(stringSite1(194, 307509831142173L), false, ArrayList.class, Iterable.class);
    }

    /**
     * Every slot except 1 starts with a String placeholder, which the resolve methods treat as
     * unresolved. Slot 1 is prefilled with int.class, so resolveClass returns it without loading
     * anything.
     */
    private static void initTables() {
        resolvedMembers[0] = "";
        resolvedMembers[1] = int.class;
        memberNames[1] = "java/lang/Integer";
        resolvedMembers[2] = "";
        resolvedMembers[3] = "";
        resolvedMembers[4] = "";
    }

    static {
        initTables();
    }

    /**
     * Returns the slot held in bits 46 and up of the key. On the first call for an unresolved
     * slot, it also decodes that slot's placeholder into memberNames. Bits 42 to 47 pick a seed
     * from the table below.
     */
    private static int decodeSlot(long siteKey) {
        int siteId = (int) (siteKey >>> 46);
        if (memberNames[siteId] != null) return siteId;
        Object initializer = resolvedMembers[siteId];
        if (!(initializer instanceof String)) return siteId;
        int seed = 41;
        switch ((int) ((siteKey >>> 42) & 63)) {
            case 0x00 /*  0 */: seed = 45; break;
            case 0x01 /*  1 */: seed = 30; break;
            case 0x02 /*  2 */: seed = 17; break;
            case 0x03 /*  3 */: seed = 3; break;
            case 0x04 /*  4 */: seed = 1; break;
            case 0x05 /*  5 */: seed = 32; break;
            case 0x06 /*  6 */: seed = 60; break;
            case 0x07 /*  7 */: seed = 39; break;
            case 0x08 /*  8 */: seed = 59; break;
            case 0x09 /*  9 */: seed = 40; break;
            case 0x0a /* 10 */: seed = 25; break;
            case 0x0b /* 11 */: seed = 31; break;
            case 0x0c /* 12 */: seed = 26; break;
            case 0x0d /* 13 */: seed = 6; break;
            case 0x0e /* 14 */: seed = 35; break;
            case 0x0f /* 15 */: seed = 28; break;
            case 0x10 /* 16 */: seed = 62; break;
            case 0x11 /* 17 */: seed = 5; break;
            case 0x12 /* 18 */: seed = 38; break;
            case 0x13 /* 19 */: seed = 19; break;
            case 0x14 /* 20 */: seed = 51; break;
            case 0x15 /* 21 */: seed = 23; break;
            case 0x16 /* 22 */: seed = 36; break;
            case 0x17 /* 23 */: seed = 57; break;
            case 0x18 /* 24 */: seed = 2; break;
            case 0x19 /* 25 */: seed = 37; break;
            case 0x1a /* 26 */: seed = 55; break;
            case 0x1b /* 27 */: seed = 61; break;
            case 0x1c /* 28 */: seed = 52; break;
            case 0x1d /* 29 */: seed = 47; break;
            case 0x1e /* 30 */: seed = 15; break;
            case 0x1f /* 31 */: seed = 58; break;
            case 0x20 /* 32 */: seed = 13; break;
            case 0x21 /* 33 */: seed = 16; break;
            case 0x22 /* 34 */: seed = 27; break;
            case 0x23 /* 35 */: seed = 33; break;
            case 0x24 /* 36 */: seed = 7; break;
            case 0x25 /* 37 */: seed = 44; break;
            case 0x26 /* 38 */: seed = 29; break;
            case 0x27 /* 39 */: seed = 21; break;
            case 0x28 /* 40 */: seed = 54; break;
            case 0x29 /* 41 */: seed = 49; break;
            case 0x2a /* 42 */: seed = 12; break;
            case 0x2b /* 43 */: seed = 24; break;
            case 0x2c /* 44 */: seed = 46; break;
            case 0x2d /* 45 */: seed = 0; break;
            case 0x2e /* 46 */: seed = 4; break;
            case 0x2f /* 47 */: seed = 34; break;
            case 0x30 /* 48 */: seed = 14; break;
            case 0x31 /* 49 */: seed = 53; break;
            case 0x32 /* 50 */: seed = 11; break;
            case 0x33 /* 51 */: seed = 48; break;
            case 0x34 /* 52 */: seed = 10; break;
            case 0x35 /* 53 */: seed = 43; break;
            case 0x36 /* 54 */: seed = 9; break;
            case 0x37 /* 55 */: seed = 50; break;
            case 0x38 /* 56 */: seed = 8; break;
            case 0x39 /* 57 */: seed = 42; break;
            case 0x3a /* 58 */: seed = 56; break;
            case 0x3b /* 59 */: seed = 22; break;
            case 0x3c /* 60 */: seed = 63; break;
            case 0x3d /* 61 */: seed = 20; break;
            case 0x3e /* 62 */: seed = 18; break;
            case 0x3f /* 63 */: seed = 41; break;
        }
        // Six 7-bit groups are taken from the low 42 bits, highest group first, and each is
        // reduced by the seed modulo 128. Example: a group of 5 with a seed of 20 gives 5 - 20 +
        // 128 = 113.
        int base = seed;
        int[] state = new int[6];
        for (int i = 0; i < state.length; i++) {
            int part = (int) ((siteKey >>> (7 * (5 - i))) & 127) - base;
            if (part < 0) part += 128;
            state[i] = part;
        }
        // Each character is XORed with the masks in turn, cycling every six characters; a zero
        // mask stops decoding and leaves the rest of the text as it was.
        char[] out = ((String) initializer).toCharArray();
        for (int i = 0; i < out.length; i++) {
            int mask = state[i % state.length];
            if (mask == 0) break;
            out[i] = (char) (out[i] ^ mask);
        }
        // Storing the result makes the early return above fire on later calls for this slot.
        memberNames[siteId] = new String(out);
        return siteId;
    }

    /**
     * Holds either a value or the LinkageError raised while computing it, in one of four shared
     * slots, so a failed link fails the same way on every later use.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(4);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored cell, and a thread that loses the race
            // returns the winner's cell, so all callers see one result.
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs a call-site bootstrap and checks that it returned a CallSite whose target type
         * equals args[2], the requested type. Errors pass through, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Runs a constant bootstrap, requiring at least two parameters with a Lookup first, and
         * casts the result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective failures to matching linkage errors, returning a LinkageError cause
         * directly. The checks run in order, so a later match overrides an earlier one. The cause
         * is kept so the original trace survives.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) out = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) out = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) out = new NoSuchFieldError(error.getMessage());
            out.initCause(error.getCause() == null ? error : error.getCause());
            return out;
        }

        /**
         * Throws its argument unchanged; the unchecked type parameter lets a checked throwable
         * leave a method that doesn't declare it. The return type only lets callers write throw in
         * front of the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Same unchecked rethrow as LinkageCell.pass, used by bootstrapInvoke.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

    /**
     * Links call site cell 0 on first use through stringBootstrap0, then invokes its target with
     * the slot and key to get a String. A link failure is cached and rethrown on every call.
     */
    private static String stringSite0(int slot, long key) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(stringBootstrap0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by both string sites; reflective lookup failures
     * pass through failure before they are cached.
     */
    private static MethodHandle stringBootstrap0() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ReflectiveBridge.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Signature of a call-site bootstrap: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parts = new Class<?>[3];
        parts[0] = MethodHandles.Lookup.class;
        parts[1] = String.class;
        parts[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parts);
    }

    /**
     * Type of both string sites, (int, long) to String, matching the parameters of stringSite0 and
     * stringSite1.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parts = new Class<?>[2];
        parts[0] = int.class;
        parts[1] = long.class;
        return MethodType.methodType(String.class, parts);
    }

    /**
     * Same as stringSite0, but with its own call site in cell 2.
     */
    private static String stringSite1(int slot, long key) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(stringBootstrap0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Cell 3 caches the handle that bootstrapCallSite binds; its type must match the parameters of
     * bootstrapInvoke.
     */
    private static MethodHandle stringBootstrap1() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(ReflectiveBridge.class, "", bootstrapInvokeType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(3, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the signature of
     * bootstrapInvoke.
     */
    private static MethodType bootstrapInvokeType() {
        Class<?>[] parts = new Class<?>[5];
        parts[0] = MethodHandles.Lookup.class;
        parts[1] = MutableCallSite.class;
        parts[2] = String.class;
        parts[3] = MethodType.class;
        parts[4] = Object[].class;
        return MethodType.methodType(Object.class, parts);
    }
}
