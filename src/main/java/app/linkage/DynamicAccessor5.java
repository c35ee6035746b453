/*
 * Resolves classes, fields and methods at run time from encoded descriptor strings and links them
 * into mutable call sites, and exposes an instance accessor for a UUID and one for a double, each
 * built through a BaseLink invoker. decodeIndex picks a table slot from a long key and XOR-decodes
 * that slot's string once into strings. resolveClass, resolveField and resolveMethod parse the
 * decoded text and cache the reflective result back into resolved. bootstrap creates a
 * MutableCallSite whose first call runs invokeSite, which resolves a handle, retargets the site
 * and invokes it. LinkageCell slots lazily cache the bootstrap handle and the call sites, or the
 * LinkageError raised while creating them, which every later call rethrows.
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
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DynamicAccessor5 extends BaseLink {
    /**
     * Built once per instance from the name that stringSite0 yields, with UUID.class and an empty
     * Class array as the other arguments to methodLink.
     */
    private final ReflectiveInvoker3 uuidSite = methodLink(stringSite0(4595, 326348083791728L), true, UUID.class, new Class[0]);
    /**
     * Each slot holds either a String, meaning not yet resolved, or the resolved Class, Field or
     * Method; every resolver tests instanceof String to tell the two apart.
     */
    private static final Object[] resolved;
    /**
     * Decoded descriptor text, filled lazily by decodeIndex; a non-null slot means decoding
     * already happened and is skipped.
     */
    private static final String[] strings;
    private final ReflectiveInvoker3 doubleSite = methodLink(stringSite1(4596, 326348083791728L), true, double.class, new Class[0]);
    /**
     * The initial target is invokeSiteHandle with lookup, site, name and type bound in front and
     * all call arguments collected into an Object[]; explicitCastArguments adapts it to the site's
     * type, so the first call lands in invokeSite, which replaces this target.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lk, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeSiteHandle().asCollector(Object[].class, type.parameterCount()), 0, lk, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Static bridge so code without access to the private toUuid can still reach it through an
     * instance.
     */
    static UUID uuidOf(DynamicAccessor5 a, Object obj) {
        return a.toUuid(obj);
    }

    private UUID toUuid(Object obj) {
        // The invoker's result is cast to UUID, so a different return type fails here with
        // ClassCastException.
        return (UUID)this.uuidSite.invoke(obj);
    }

    // The descriptor holds owner, name, parameter types and return type, separated by char 8;
    // each class is given as a base-36 key into the resolution table.
    private static Method resolveMethod(long cipher) {
        // Called first so strings[idx] is decoded before the descriptor is parsed below.
        int idx = decodeIndex(cipher);
        Object cached = resolved[idx];
        // A non-String slot is a Method cached by an earlier call and is returned directly at the
        // end.
        if (cached instanceof String) {
            String spec = strings[idx];
            int p1 = spec.indexOf(8);
            long ownerKey = Long.parseLong(spec.substring(0, p1), 36);
            Class owner = resolveClass(ownerKey);
            int p2 = spec.indexOf(8, p1 + 1);
            String name = spec.substring(p1 + 1, p2);
            int start = p2;
            int paramCount = -1;
            // Counts the separators after the name: each type key, the return type included, must
            // end with char 8. For example "owner␈name␈A␈R␈" gives paramCount 2.
            do {
                ++paramCount;
            } while ((start = spec.indexOf(8, start + 1)) > -1);
            // The last key is the return type, so it is left out of the parameter array; a spec
            // with no type keys gives size -1 and throws NegativeArraySizeException.
            Class[] paramTypes = new Class[paramCount - 1];
            Class retClass = null;
            int idxStart = p2 + 1;
            // retClass keeps the last key parsed, which is the return type once the loop ends.
            for (int i = 0; i < paramCount; i++) {
                int idxEnd = spec.indexOf(8, idxStart);
                long retKey = Long.parseLong(spec.substring(idxStart, idxEnd), 36);
                retClass = resolveClass(retKey);
                if (i < paramCount - 1) {
                    paramTypes[i] = retClass;
                }
                idxStart = idxEnd + 1;
            }
            // First pass checks methods declared on the owner and each superclass, up to
            // java.lang.Object.
            Class search = owner;
            do {
                Method result = DynamicAccessor5.findDeclaredMethod(search, name, retClass, paramCount - 1, paramTypes);
                if (result != null) {
                    resolved[idx] = result;
                    return result;
                }
                if (!search.getName().equals("java.lang.Object")) {
                    // A null superclass, as for an interface owner, leads to resolveClass being
                    // called with a fixed key, its result discarded, and the class walk ending.
                    if ((search = search.getSuperclass()) == null) {
                        resolveClass(238752256418134L);
                        break;
                    }
                    continue;
                }
                break;
            } while (true);
            // Second pass checks every interface of each class in the chain, recursing through
            // superinterfaces.
            search = owner;
            while (true) {
                Class[] ifaces;
                if ((ifaces = search.getInterfaces()) != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method result = DynamicAccessor5.findMethodInHierarchy(ifaces[i], name, retClass, paramCount - 1, paramTypes);
                        if (result != null) {
                            resolved[idx] = result;
                            return result;
                        }
                    }
                }
                if (search.getName().equals("java.lang.Object")) break;
                if ((search = search.getSuperclass()) != null) continue;
                // When the chain ends before java.lang.Object, the walk continues from the class
                // resolved from the fixed key.
                search = (Class)DynamicAccessor5.resolveClass(238752256418134L);
            }
            // No match in either pass; the message lists owner, return type, name and parameters,
            // e.g. "NoSuchMethodException in Owner R name(A, B)".
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(retClass.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < paramTypes.length; i++) {
                message.append(paramTypes[i].getName());
                if (i + 1 >= paramTypes.length) continue;
                message.append(", ");
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method)cached;
    }

    /**
     * The last argument must be a boxed Long holding the descriptor key; the returned handle
     * ignores it.
     */
    private static Object invokeSite(MethodHandles.Lookup lk, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle mh = resolveHandle(lk, site, name, type, (Long)args[args.length - 1]);
            // Retargeting the site means later calls go straight to the resolved member instead of
            // coming back here.
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // Spreads the collected array back into separate arguments for this first call.
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // Passes any Throwable, checked ones included, to the caller unchanged.
            throw DynamicAccessor5.rethrow(t);
        }
    }

    /**
     * Requires an exact match: same name, identical return class and identical class for each
     * parameter, with no subtype or boxing conversion; only methods declared on owner are checked.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class retType, int paramCount, Class[] paramTypes) {
        Method[] methods;
        for (Method m : methods = owner.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getReturnType() != retType) continue;
            Class[] params = m.getParameterTypes();
            if (params.length != paramCount) continue;
            boolean match = true;
            // Keeps looping after a mismatch, but any single differing parameter clears match.
            for (int i = 0; i < paramCount; i++) {
                if (params[i] == paramTypes[i]) continue;
                match = false;
            }
            if (match) {
                return m;
            }
        }
        return null;
    }
    /**
     * Delegates to the invoker's double-returning path, so the value comes back as a primitive.
     */
    public double toDouble(Object obj) {
        return doubleSite.invokeDouble(obj);
    }

    /**
     * Slots 0, 2, 3 and 4 get String markers so the resolvers treat them as unresolved. Slot 1
     * already holds int.class, so resolveClass returns it without Class.forName, and because
     * strings[1] is non-null decodeIndex returns early for it.
     */
    private static void initTable() {
        Object[] resolved = DynamicAccessor5.resolved;
        resolved[0] = "";
        resolved[1] = int.class;
        strings[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Matches only fields declared directly on owner, by equal name and identical type class.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields;
        for (Field f : fields = owner.getDeclaredFields()) {
            if (!f.getName().equals(name) || f.getType() != type) continue;
            return f;
        }
        return null;
    }

    // The descriptor holds owner, name and field type, separated by char 8.
    private static Field resolveField(long cipher) {
        int idx = decodeIndex(cipher);
        Object cached = resolved[idx];
        if (cached instanceof String) {
            String spec = strings[idx];
            int p1 = spec.indexOf(8);
            long ownerKey = Long.parseLong(spec.substring(0, p1), 36);
            Class owner = DynamicAccessor5.resolveClass(ownerKey);
            int p2 = spec.indexOf(8, p1 + 1);
            String name = spec.substring(p1 + 1, p2);
            long typeKey = Long.parseLong(spec.substring(p2 + 1), 36);
            Class fieldType = DynamicAccessor5.resolveClass(typeKey);
            // Per class: own declared fields, then its interfaces recursively, then move to the
            // superclass.
            Class search = owner;
            while (true) {
                Field result = DynamicAccessor5.findDeclaredField(search, name, fieldType);
                if (result != null) {
                    resolved[idx] = result;
                    return result;
                }
                Class[] ifaces = search.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Field result2 = DynamicAccessor5.findFieldInHierarchy(ifaces[i], name, fieldType);
                        if (result2 != null) {
                            resolved[idx] = result2;
                            return result2;
                        }
                    }
                }
                if (search.getName().equals("java.lang.Object")) break;
                if ((search = search.getSuperclass()) != null) continue;
                search = (Class)DynamicAccessor5.resolveClass(238752256418134L);
            }
            // Reached only when java.lang.Object was searched without a match.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
            throw new RuntimeException(message.toString());
        }
        return (Field)cached;
    }

    // The top bits select the table slot; the lower bits carry the XOR key used to
    // decode that slot's string once into the strings table.
    private static int decodeIndex(long v) {
        // The top 18 bits select the slot; a slot already decoded returns at once, so decoding
        // happens once per slot.
        int index = (int)(v >>> 46);
        if (strings[index] != null) {
            return index;
        }
        Object cached = resolved[index];
        if (cached instanceof String) {
            // Six bits select the base subtracted from every offset below.
            int k = (int)(v >>> 42 & 0x3FL);
            int base = switch (k) {
                case 0 -> 37;
                case 1 -> 53;
                case 2 -> 6;
                case 3 -> 17;
                case 4 -> 60;
                case 5 -> 27;
                case 6 -> 14;
                case 7 -> 21;
                case 8 -> 55;
                case 9 -> 54;
                case 10 -> 24;
                case 11 -> 8;
                case 12 -> 31;
                case 13 -> 5;
                case 14 -> 35;
                case 15 -> 28;
                case 16 -> 4;
                case 17 -> 52;
                case 18 -> 62;
                case 19 -> 19;
                case 20 -> 32;
                case 21 -> 12;
                case 22 -> 3;
                case 23 -> 13;
                case 24 -> 43;
                case 25 -> 50;
                case 26 -> 57;
                case 27 -> 45;
                case 28 -> 33;
                case 29 -> 1;
                case 30 -> 16;
                case 31 -> 0;
                case 32 -> 42;
                case 33 -> 51;
                case 34 -> 59;
                case 35 -> 44;
                case 36 -> 2;
                case 37 -> 63;
                case 38 -> 34;
                case 39 -> 10;
                case 40 -> 20;
                case 41 -> 7;
                case 42 -> 15;
                case 43 -> 56;
                case 44 -> 29;
                case 45 -> 22;
                case 46 -> 46;
                case 47 -> 58;
                case 48 -> 41;
                case 49 -> 36;
                case 50 -> 39;
                case 51 -> 40;
                case 52 -> 25;
                case 53 -> 18;
                case 54 -> 26;
                case 55 -> 9;
                case 56 -> 47;
                case 57 -> 23;
                case 58 -> 11;
                case 59 -> 49;
                case 60 -> 61;
                case 61 -> 30;
                case 62 -> 38;
                default -> 48;
            };
            int[] offsets = new int[6];
            for (int i = 0; i < 6; ++i) {
                // Takes six 7-bit groups from the low 42 bits, highest group first, minus base,
                // wrapped into 0..127. For example group 10 with base 20 gives -10, and adding 128
                // yields 118.
                int off = (int)(v >>> (5 - i) * 7 & 0x7FL) - base;
                if (off < 0) {
                    off += 128;
                }
                offsets[i] = off;
            }
            char[] chars = ((String)cached).toCharArray();
            // Offsets repeat every six characters; a zero offset stops the loop and leaves the
            // remaining characters unchanged.
            for (int i = 0; i < chars.length; ++i) {
                int off = offsets[i % offsets.length];
                if (off == 0) break;
                char[] arrc = chars;
                int n = i;
                arrc[n] = (char)(arrc[n] ^ off);
            }
            // Storing the result makes every later call with this slot return at the early check.
            strings[index] = new String(chars);
        }
        return index;
    }

    // The first character of the call-site name selects the kind of handle:
    // field getter/setter (instance or static), or virtual, static or special method.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lk, MutableCallSite site, String name, MethodType type, long cipher) {
        // Only the first character of the call-site name is read; the rest of the name does not
        // affect which handle is built.
        char op = name.charAt(0);
        MethodHandle mh = null;
        Method method = null;
        Field field = null;
        try {
            if (op == 'J' || op == '\u00cd' || op == '\u00e5' || op == 'Y') {
                field = DynamicAccessor5.resolveField(cipher);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                mh = op == 'J' ? lk.findGetter(owner, fieldName, fieldType) : (op == '\u00cd' ? lk.findSetter(owner, fieldName, fieldType) : (op == '\u00e5' ? lk.findStaticGetter(owner, fieldName, fieldType) : lk.findStaticSetter(owner, fieldName, fieldType)));
            } else {
                method = DynamicAccessor5.resolveMethod(cipher);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType sig = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                mh = op == '\u00a4' ? lk.findVirtual(owner, methodName, sig) : (op == 'w' ? lk.findStatic(owner, methodName, sig) : lk.findSpecial(owner, methodName, sig, owner));
            }
            // Appends an ignored long parameter at the last position so the handle accepts the
            // trailing key that every call site passes.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message carries the exception's class, the member resolved so far and its text,
            // but the original exception is not attached as cause.
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The unchecked cast lets checked Throwables leave without a throws clause; it never returns
     * normally, and the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Loads the decoded name with Class.forName on first use and caches the Class in resolved.
     */
    private static Class resolveClass(long cipher) {
        Object object = null;
        int idx = DynamicAccessor5.decodeIndex(cipher);
        Object cached = resolved[idx];
        try {
            if (cached instanceof String) {
                Class cls = Class.forName(strings[idx]);
                resolved[idx] = cls;
                return cls;
            }
        } catch (Exception e) {
            // Only the exception's string form is kept; its stack trace is lost.
            throw new RuntimeException(e.toString());
        }
        return (Class)cached;
    }

    /**
     * Depth-first: the class's own declared methods, then each superinterface in getInterfaces
     * order; the first match wins.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class retType, int paramCount, Class[] paramTypes) {
        Method result = DynamicAccessor5.findDeclaredMethod(owner, name, retType, paramCount, paramTypes);
        if (result != null) {
            return result;
        }
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                if ((result = DynamicAccessor5.findMethodInHierarchy(ifaces[i], name, retType, paramCount, paramTypes)) == null) continue;
                return result;
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findMethodInHierarchy, applied to fields.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field result = DynamicAccessor5.findDeclaredField(owner, name, type);
        if (result != null) {
            return result;
        }
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                if ((result = DynamicAccessor5.findFieldInHierarchy(ifaces[i], name, type)) == null) continue;
                return result;
            }
        }
        return null;
    }

    public DynamicAccessor5() {
        // The setting passed to BaseLink is fixed for every instance.
        super(Settings.UUID_DOUBLE_ACCESSOR);
    }

    /**
     * Uses cell slot 0; the call site is linked once, and a LinkageError from linking is stored so
     * every later call rethrows it.
     */
    private static String stringSite0(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(DynamicAccessor5.bootstrapHandle(), MethodHandles.lookup(), "", DynamicAccessor5.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static call type (int, long)String to match the site exactly,
            // so argument types and the String cast must stay as they are.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 1 caches the handle for every call site built here; reflection failures are converted
     * by failure into LinkageErrors before being stored.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DynamicAccessor5.class, "", DynamicAccessor5.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the same shape as bootstrap.
     */
    private static MethodType bootstrapType() {
        Class[] arrclass = new Class[3];
        arrclass[0] = MethodHandles.Lookup.class;
        arrclass[1] = String.class;
        arrclass[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, arrclass);
    }

    /**
     * Must match the invokeExact calls in stringSite0 and stringSite1.
     */
    private static MethodType stringSiteType() {
        Class[] arrclass = new Class[2];
        arrclass[0] = Integer.TYPE;
        arrclass[1] = Long.TYPE;
        return MethodType.methodType(String.class, arrclass);
    }

    /**
     * Same steps as stringSite0 but with slot 2, so it links a separate call site.
     */
    private static String stringSite1(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(DynamicAccessor5.bootstrapHandle(), MethodHandles.lookup(), "", DynamicAccessor5.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 3 caches the handle that bootstrap binds as each new site's first target.
     */
    private static MethodHandle invokeSiteHandle() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(DynamicAccessor5.class, "", DynamicAccessor5.invokeSiteType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(3, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(3, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Matches invokeSite's parameters: lookup, site, name, type and the collected argument array.
     */
    private static MethodType invokeSiteType() {
        Class[] arrclass = new Class[5];
        arrclass[0] = MethodHandles.Lookup.class;
        arrclass[1] = MutableCallSite.class;
        arrclass[2] = String.class;
        arrclass[3] = MethodType.class;
        arrclass[4] = Object[].class;
        return MethodType.methodType(Object.class, arrclass);
    }

    static {
        // Both arrays must exist before initTable writes into them, and they have five slots to
        // match it.
        resolved = new Object[5];
        strings = new String[5];
        DynamicAccessor5.initTable();
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking; get returns one or
     * throws the other.
     */
    private static final class LinkageCell {
        /**
         * Four slots, indexed 0 to 3 by the methods above.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int slot, Object value, LinkageError error) {
            // Only the first stored cell survives; a thread losing the race reads back the
            // winner's cell, so all threads share one value or one error.
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                // The same stored error is thrown on every call, so a failed link is never
                // retried.
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] must be the expected MethodType; a result that is not a CallSite, or whose
         * target type differs, is rejected.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object called = bootstrap.invokeWithArguments(args);
                if (!(called instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)called).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return called;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                // Errors pass through as they are; any other Throwable is wrapped in
                // BootstrapMethodError.
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup; its result is
         * converted through an identity handle for the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Returns the cause if it is already a LinkageError; otherwise maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
         * forms, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            Throwable throwable = error.getCause();
            if (throwable instanceof LinkageError) {
                return (LinkageError)throwable;
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original's cause when present, otherwise the exception itself.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * Same unchecked-throw trick as rethrow, used by the string sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

}
