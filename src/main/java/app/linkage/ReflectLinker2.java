/*
 * Turns packed long references into method handles for lazily linked mutable call sites, resolving
 * the field or method each reference names. linkSite gives every site a first target that forwards
 * its collected arguments to bootstrapInvoke. bootstrapInvoke reads the trailing long reference,
 * builds a getter, setter or method handle through createHandle, retargets the site and finishes
 * the call. Resolution goes through decryptEntry, which fills the shared strings table once per
 * slot, then through resolveClass, resolveMethod or resolveField, which replace the slot's cache
 * entry with the loaded Class, Method or Field. initTables must fill the static tables before any
 * resolution, and the Linkage cells memoize handles and the call site, storing link failures so
 * they recur unchanged.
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

public class ReflectLinker2 extends BaseLink {

    /**
     * Field initializers run after super(Constants.LINK_KEY) returns, so the call site behind
     * siteCall is linked by the first construction at the latest; index 371 and the key reach the
     * site target unchanged.
     */
    final FieldAccessor target = fieldLinkTyped(siteCall(371, 340770734810027L), LinkFlags.DEFAULT, Constants.ACCESSOR_KEY);

    private Object run() {
        return target.getObject(null);
    }

    public ReflectLinker2() {
        super(Constants.LINK_KEY);
    }

    private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site, String desc, MethodType type,
            long ref) {
        // The first character of desc selects the handle kind: the four field codes go through
        // resolveField, and any other code goes through resolveMethod.
        char opcode = desc.charAt(0);
        // These are declared outside the try so the catch can name whichever member was resolved
        // before the failure; both stay null when resolution itself throws, and the message then
        // carries " null ".
        Field field = null;
        Method method = null;
        try {
            MethodHandle target;
            // The field codes map, in order, to an instance getter, an instance setter, a static
            // getter and a static setter.
            if (opcode == 238 || opcode == 202 || opcode == 254 || opcode == 222) {
                field = resolveField(ref);
                Class<?> owner = field.getDeclaringClass();
                String fname = field.getName();
                Class<?> ftype = field.getType();
                if (opcode == 238) {
                    target = caller.findGetter(owner, fname, ftype);
                } else if (opcode == 202) {
                    target = caller.findSetter(owner, fname, ftype);
                } else if (opcode == 254) {
                    target = caller.findStaticGetter(owner, fname, ftype);
                } else {
                    target = caller.findStaticSetter(owner, fname, ftype);
                }
            } else {
                method = resolveMethod(ref);
                Class<?> owner = method.getDeclaringClass();
                String mname = method.getName();
                // The exact return and parameter types of the resolved Method are used, so the
                // lookup binds that very member rather than an overload.
                MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 251 gives a virtual handle with the receiver first and 232 gives a static one.
                // Every other code gives a special handle with owner as its own special caller,
                // which needs the lookup to have private access to owner.
                if (opcode == 251) {
                    target = caller.findVirtual(owner, mname, mtype);
                } else if (opcode == 232) {
                    target = caller.findStatic(owner, mname, mtype);
                } else {
                    target = caller.findSpecial(owner, mname, mtype, owner);
                }
            }
            // accept the trailing long reference argument and ignore it
            MethodHandle h = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
            return h;
        } catch (Exception ex) {
            // Any lookup or resolution exception becomes a RuntimeException with the message
            // "exception class : member : exception text", without the original attached as a
            // cause.
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ")
                    .append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * strings holds decoded text per slot. cache holds either the still-encoded String or the
     * resolved Class, Method or Field. Both are indexed by the top bits of a reference and shared
     * by every resolver.
     */
    private static final String[] strings = new String[5];
    private static final Object[] cache = new Object[5];

    static {
        // The tables must be filled before any static resolver reads them.
        initTables();
    }

    /**
     * Slot 1 holds both a name and int.class, so decryptEntry returns at once for it and
     * resolveClass hands back the class without decoding. The other slots start as strings and are
     * decoded on first use.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        strings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Decodes the table entry selected by the top bits of ref once and returns its index.
    private static int decryptEntry(long ref) {
        // The slot index is ref shifted right by 46, so bits 46 and above pick the table slot.
        int idx = (int) (ref >>> 46);
        // A slot whose text is already decoded returns at once, so each slot is decoded only once,
        // even after cache has been replaced by a resolved member.
        if (strings[idx] != null)
            return idx;
        Object entry = cache[idx];
        if (entry instanceof String) {
            int shift;
            // Bits 42 to 47 choose a shift amount from this fixed table; the selector value 63
            // falls to the default.
            switch ((int) (ref >>> 42 & 63)) {
            case 0:
                shift = 29;
                break;
            case 1:
                shift = 42;
                break;
            case 2:
                shift = 20;
                break;
            case 3:
                shift = 63;
                break;
            case 4:
                shift = 15;
                break;
            case 5:
                shift = 25;
                break;
            case 6:
                shift = 37;
                break;
            case 7:
                shift = 56;
                break;
            case 8:
                shift = 59;
                break;
            case 9:
                shift = 1;
                break;
            case 10:
                shift = 14;
                break;
            case 11:
                shift = 49;
                break;
            case 12:
                shift = 36;
                break;
            case 13:
                shift = 2;
                break;
            case 14:
                shift = 34;
                break;
            case 15:
                shift = 52;
                break;
            case 16:
                shift = 51;
                break;
            case 17:
                shift = 8;
                break;
            case 18:
                shift = 6;
                break;
            case 19:
                shift = 22;
                break;
            case 20:
                shift = 55;
                break;
            case 21:
                shift = 45;
                break;
            case 22:
                shift = 12;
                break;
            case 23:
                shift = 0;
                break;
            case 24:
                shift = 24;
                break;
            case 25:
                shift = 27;
                break;
            case 26:
                shift = 32;
                break;
            case 27:
                shift = 13;
                break;
            case 28:
                shift = 41;
                break;
            case 29:
                shift = 7;
                break;
            case 30:
                shift = 50;
                break;
            case 31:
                shift = 11;
                break;
            case 32:
                shift = 31;
                break;
            case 33:
                shift = 28;
                break;
            case 34:
                shift = 53;
                break;
            case 35:
                shift = 5;
                break;
            case 36:
                shift = 38;
                break;
            case 37:
                shift = 62;
                break;
            case 38:
                shift = 58;
                break;
            case 39:
                shift = 61;
                break;
            case 40:
                shift = 26;
                break;
            case 41:
                shift = 10;
                break;
            case 42:
                shift = 54;
                break;
            case 43:
                shift = 47;
                break;
            case 44:
                shift = 40;
                break;
            case 45:
                shift = 35;
                break;
            case 46:
                shift = 19;
                break;
            case 47:
                shift = 39;
                break;
            case 48:
                shift = 9;
                break;
            case 49:
                shift = 60;
                break;
            case 50:
                shift = 4;
                break;
            case 51:
                shift = 30;
                break;
            case 52:
                shift = 17;
                break;
            case 53:
                shift = 18;
                break;
            case 54:
                shift = 23;
                break;
            case 55:
                shift = 43;
                break;
            case 56:
                shift = 44;
                break;
            case 57:
                shift = 46;
                break;
            case 58:
                shift = 57;
                break;
            case 59:
                shift = 33;
                break;
            case 60:
                shift = 48;
                break;
            case 61:
                shift = 16;
                break;
            case 62:
                shift = 21;
                break;
            default:
                shift = 3;
                break;
            }
            // The key is made of six 7-bit groups from the low 42 bits of ref, highest first, each
            // reduced by shift modulo 128. For example, a group of 5 with shift 29 gives 5 − 29 =
            // −24, then −24 + 128 = 104.
            byte[] enc = new byte[6];
            for (int i = 0; i < 6; i++) {
                int b = (int) (ref >>> (7 * (5 - i)) & 127) - shift;
                if (b < 0)
                    b += 128;
                enc[i] = (byte) b;
            }
            char[] chars = ((String) entry).toCharArray();
            // Each char is XORed with the key byte at its position modulo 6. A zero key byte stops
            // the loop, leaving that char and all later ones as they were.
            for (int i = 0; i < chars.length; i++) {
                int b = enc[i % enc.length] & 255;
                if (b == 0)
                    break;
                chars[i] = (char) (chars[i] ^ b);
            }
            // Storing the decoded text also marks the slot as done for the early return at the top
            // of this method.
            strings[idx] = new String(chars);
        }
        return idx;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Handles the first call through a linked site. The last element of args is the boxed long
     * reference, from which a handle is built. The site is retargeted so later calls go straight
     * to that handle, and this call is completed by spreading args into it.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite site, String desc, MethodType type,
            Object[] args) {
        try {
            long ref = (Long) args[args.length - 1];
            MethodHandle target = createHandle(caller, site, desc, type, ref);
            // explicitCastArguments adapts the handle to the site type with casting and unboxing
            // conversions, because setTarget demands an exact type match.
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            // The spreader uses the unadapted handle, which already accepts the trailing long, so
            // every element of args, including the reference, is passed.
            return (Object) target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns the first method declared directly on cls (inherited ones excluded) whose name
     * matches and whose return type and first paramCount parameter types are the same Class
     * objects. For example, an int parameter does not match Integer. Returns null when none
     * matches.
     */
    private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> retType, int paramCount, Class<?>[] paramTypes) {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == retType) {
                Class<?>[] ptypes = m.getParameterTypes();
                if (ptypes.length == paramCount) {
                    boolean match = true;
                    for (int i = 0; i < paramCount; i++) {
                        if (ptypes[i] != paramTypes[i]) {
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

    /**
     * Checks cls, then each of its interfaces depth first in declaration order, recursing into
     * superinterfaces; superclasses are not visited here.
     */
    private static Method findMethodInHierarchy(Class<?> cls, String name, Class<?> retType, int paramCount, Class<?>[] paramTypes) {
        Method m = findDeclaredMethod(cls, name, retType, paramCount, paramTypes);
        if (m != null)
            return m;
        Class<?>[] ifaces = cls.getInterfaces();
        if (ifaces != null)
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethodInHierarchy(ifaces[i], name, retType, paramCount, paramTypes);
                if (m != null)
                    return m;
            }
        return null;
    }

    /**
     * Parses decoded text of the form classKey\bname\btype\b...\btype\b, with keys in base 36, the
     * last type being the return type and the rest the parameters. The Method found replaces the
     * string in cache, so later calls skip parsing and searching.
     */
    private static Method resolveMethod(long ref) {
        int idx = decryptEntry(ref);
        Object entry = cache[idx];
        if (entry instanceof String) {
            String s = strings[idx];
            int sep = s.indexOf('\b');
            Class<?> cls = resolveClass(Long.parseLong(s.substring(0, sep), Character.MAX_RADIX));
            int nameEnd = s.indexOf('\b', sep + 1);
            String name = s.substring(sep + 1, nameEnd);
            // count ends as the number of '\b' after the name, one per type key. For example,
            // "K\bf\bA\bB\bR\b" has three after "f", giving count 3, parameters A and B, and
            // return type R.
            int count = -1;
            int pos = nameEnd;
            do
                ++count;
            while ((pos = s.indexOf('\b', pos + 1)) > -1);
            Class<?>[] paramTypes = new Class<?>[count - 1];
            Class<?> retType = null;
            int start = nameEnd + 1;
            for (int i = 0; i < count; i++) {
                sep = s.indexOf('\b', start);
                long typeKey = Long.parseLong(s.substring(start, sep), Character.MAX_RADIX);
                // Every key is resolved into retType, so after the loop it holds the last one, the
                // return type, while the earlier ones fill paramTypes.
                retType = resolveClass(typeKey);
                if (i < paramTypes.length)
                    paramTypes[i] = retType;
                start = sep + 1;
            }
            Method m = null;
            Class<?> current = cls;
            // Walks the declared methods from cls up the superclass chain, stopping at a match or
            // at java.lang.Object.
            while (true) {
                m = findDeclaredMethod(current, name, retType, paramTypes.length, paramTypes);
                if (m != null)
                    break;
                String className = current.getName();
                if (className.equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(239931208983226L);
                    break;
                }
            }
            // The interfaces of each class in the chain are searched only when no class declares
            // the method, so a class method wins over an interface method with the same signature.
            if (m == null) {
                current = cls;
                while (true) {
                    Class<?>[] ifaces = current.getInterfaces();
                    if (ifaces != null)
                        for (int i = 0; i < ifaces.length; i++) {
                            m = findMethodInHierarchy(ifaces[i], name, retType, paramTypes.length, paramTypes);
                            if (m != null) {
                                cache[idx] = m;
                                return m;
                            }
                        }
                    String className = current.getName();
                    if (className.equals("java.lang.Object"))
                        break;
                    current = current.getSuperclass();
                    if (current == null) {
                        current = resolveClass(239931208983226L);
                    }
                }
                // Reaching Object without a match throws a RuntimeException listing the owner,
                // return type, name and parameter type names.
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(retType.getName()).append(' ')
                        .append(name).append('(');
                for (int i = 0; i < paramTypes.length; i++) {
                    sb.append(paramTypes[i].getName());
                    if (i + 1 < paramTypes.length)
                        sb.append(", ");
                }
                sb.append(')');
                throw new RuntimeException(sb.toString());
            }
            cache[idx] = m;
            return m;
        }
        return (Method) entry;
    }

    /**
     * Loads the decoded name with Class.forName on first use and caches the Class in the slot. A
     * loading failure becomes a RuntimeException carrying only the exception text.
     */
    private static Class<?> resolveClass(long ref) {
        Class<?> cls = null;
        int idx = decryptEntry(ref);
        Object nameObj = cache[idx];
        try {
            if (nameObj instanceof String) {
                cls = Class.forName(strings[idx]);
                cache[idx] = cls;
                return cls;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class<?>) nameObj;
    }

    /**
     * Returns the field declared directly on cls with this name and exactly this type, or null.
     */
    private static Field findDeclaredField(Class<?> cls, String name, Class<?> retType) {
        for (Field m : cls.getDeclaredFields()) {
            if (m.getName().equals(name) && m.getType() == retType) {
                return m;
            }
        }
        return null;
    }

    /**
     * Checks cls, then its interfaces and their superinterfaces depth first.
     */
    private static Field findFieldInHierarchy(Class<?> cls, String name, Class<?> retType) {
        Field m = findDeclaredField(cls, name, retType);
        if (m != null)
            return m;
        Class<?>[] ifaces = cls.getInterfaces();
        if (ifaces != null)
            for (int i = 0; i < ifaces.length; i++) {
                m = findFieldInHierarchy(ifaces[i], name, retType);
                if (m != null)
                    return m;
            }
        return null;
    }

    /**
     * Decoded text has the form classKey\bname\btypeKey, with the type key running to the end. The
     * search goes upward class by class, checking each class's own fields and then its interfaces
     * before the superclass, and caches the Field found.
     */
    private static Field resolveField(long ref) {
        int idx = decryptEntry(ref);
        Object entry = cache[idx];
        if (entry instanceof String) {
            String s = strings[idx];
            int sep = s.indexOf('\b');
            Class<?> cls = resolveClass(Long.parseLong(s.substring(0, sep), Character.MAX_RADIX));
            int nameEnd = s.indexOf('\b', sep + 1);
            String name = s.substring(sep + 1, nameEnd);
            long typeKey = Long.parseLong(s.substring(nameEnd + 1), Character.MAX_RADIX);
            Class<?> retType = resolveClass(typeKey);
            Field m = null;
            Class<?> current = cls;
            while (true) {
                m = findDeclaredField(current, name, retType);
                if (m != null) {
                    cache[idx] = m;
                    return m;
                }
                Class<?>[] ifaces = current.getInterfaces();
                if (ifaces != null)
                    for (int i = 0; i < ifaces.length; i++) {
                        m = findFieldInHierarchy(ifaces[i], name, retType);
                        if (m != null) {
                            cache[idx] = m;
                            return m;
                        }
                    }
                String className = current.getName();
                // Throws once Object itself has been checked without a match.
                if (className.equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(retType.getName()).append(' ')
                            .append(name);
                    throw new RuntimeException(sb.toString());
                }
                current = current.getSuperclass();
                if (current == null)
                    current = resolveClass(239931208983226L);
            }
        }
        return (Field) entry;
    }

    // Bootstrap for the obfuscated call sites: links each site to bootstrapInvoke on first use.
    private static CallSite linkSite(MethodHandles.Lookup caller, String desc, MethodType type) {
        // The site starts with a target that collects its arguments into an Object[] and forwards
        // them to the invoker handle, with caller, the site itself, desc and type bound in front.
        // bootstrapInvoke replaces this target on the first call.
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, caller, site, desc, type), type));
            return site;
        } catch (Exception ex) {
            // A failure while building the first target is rethrown with desc and the site type in
            // the message and the original exception as cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(desc).append(" : ")
                    .append(type.toString()).toString(), ex);
        }
    }

    /**
     * Static route into the private instance method run.
     */
    static Object callRun(ReflectLinker2 linker) {
        return linker.run();
    }

    // Links the dynamic call site on first use and invokes it.
    private static String siteCall(int index, long key) {
        // Cell 0 holds the linked call site or the LinkageError from linking, so linking is tried
        // once and a failure is rethrown on every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, hence the String cast and the
            // primitive arguments; anything the target throws passes out unwrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 memoizes the bootstrap handle. A reflective failure is turned into the matching
     * LinkageError by Linkage.failure and stored like any other.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectLinker2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and type are the parameters of a bootstrap that returns a CallSite.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType siteType() {
        // Every site made by siteCall must have this type; Linkage.site checks the returned site's
        // target against it.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle invokerHandle() {
        // Cell 2 memoizes the handle that linkSite binds into every site as its first target, with
        // the same failure handling as cell 1.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ReflectLinker2.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokerType() {
        // These match the four leading values linkSite binds plus the collected argument array;
        // the Object return lets explicitCastArguments adapt the handle to any site return type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {

        /**
         * Index 0 holds the call site, 1 the bootstrap handle and 2 the invoker handle; each cell
         * holds either a value or a LinkageError.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first stored result win when threads race. The cell
            // returned holds that winner, which may differ from the one this caller built.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every get, so a failed link fails the same way each
            // time.
            if (error != null)
                throw error;
            return value;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * Runs the bootstrap with (lookup, name, type), then checks that the result is a CallSite
         * whose target type equals args[2]. Errors pass through, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object cs = bootstrap.invokeWithArguments(args);
                if (!(cs instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) cs).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap taking at least two parameters with a Lookup first. Its
                // result then goes through an identity handle of the class in args[2], so a result
                // that can't convert to that type fails and is wrapped in BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. An existing LinkageError cause is
         * returned as is; otherwise IllegalAccess, NoSuchMethod and NoSuchField become their Error
         * counterparts, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError)
                return (LinkageError) x.getCause();
            LinkageError error = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException)
                error = new IllegalAccessError(x.getMessage());
            if (x instanceof NoSuchMethodException)
                error = new NoSuchMethodError(x.getMessage());
            if (x instanceof NoSuchFieldException)
                error = new NoSuchFieldError(x.getMessage());
            // The cause is the exception's own cause when there is one, else the exception itself.
            error.initCause(x.getCause() == null ? x : x.getCause());
            return error;
        }

    }

}
