/*
 * Keeps an owner and name pair and, behind it, a small reflective linker driven by packed long
 * keys. The static block fills the tables and builds the two shared instances from strings fetched
 * through lazily built call sites. Each long key carries a table slot and a key selector:
 * decodeEntry turns the slot's string into text in decoded, resolveClass turns that into a Class,
 * and resolveMethod or resolveField parse it into a member, each replacing the cache entry with
 * the resolved object. resolveHandle and linkAndInvoke turn such a member into a method handle
 * installed on a MutableCallSite.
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

public class MemberRef {

    public static MemberRef primary;
    private String owner;
    /**
     * Decoded text per slot, filled once by decodeEntry and read by resolveClass, resolveMethod
     * and resolveField.
     */
    private static final String[] decoded = new String[5];
    public static MemberRef secondary;
    /**
     * Per-slot state: a String until resolved, then the Class, Method or Field it names; the
     * instanceof String test is what tells the two apart.
     */
    private static final Object[] cache = new Object[5];
    private String name;

    static  {
        // The tables must be filled before any slot is read; both arrays already exist because
        // static initializers run in textual order.
        initTables();
        // secondary is built before primary, and each of the four strings comes through its own
        // call site cell.
        secondary = create(decodeString0(3877, 313117820993052L), decodeString1(3878, 313117820993052L));
        primary = create(decodeString2(3879, 313117820993052L), decodeString3(3880, 313117820993052L));
    }

    /**
     * Looks in the declared methods of cls, then depth first through its interfaces and their
     * superinterfaces; superclasses are not visited, so resolveMethod walks those itself. Returns
     * null when nothing matches.
     */
    private static Method findMethod(Class<?> cls, String name, Class<?> ret, int count, Class<?>[] args) {
        Method m = findDeclaredMethod(cls, name, ret, count, args);
        if (m != null) {
            return m;
        }
        Class<?>[] i = cls.getInterfaces();
        if (i != null) {
            for (int a = 0; a < i.length; a++) {
                m = findMethod(i[a], name, ret, count, args);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Matches by exact name and identical type, so a field whose type is a subtype or supertype of
     * type is not found.
     */
    private static Field findDeclaredField(Class<?> cls, String name, Class<?> type) {
        Field[] f = cls.getDeclaredFields();
        for (int a = 0; a < f.length; a++) {
            if (f[a].getName().equals(name) && f[a].getType() == type) {
                return f[a];
            }
        }
        return null;
    }

    // The descriptor holds the owner class key, the method name, the parameter class keys
    // and finally the return class key, each followed by a backspace character.
    private static Method resolveMethod(long slotKey) {
        // decodeEntry fills decoded[slot] on first use; the cache still holding a String means the
        // method has not been resolved yet.
        int slot = decodeEntry(slotKey);
        Object value = cache[slot];
        if (value instanceof String) {
            String desc = decoded[slot];
            int p = desc.indexOf('\b');
            // Class keys are base-36 text parsed to a long and passed to resolveClass, which
            // decodes its own slot.
            long hex = Long.parseLong(desc.substring(0, p), 36);
            Class<?> owner = resolveClass(hex);
            int start = p + 1;
            p = desc.indexOf('\b', start);
            String name = desc.substring(start, p);
            // Counts the terminators after the name, which is the number of class keys: for two
            // parameters and a return type, count ends at 3 and args gets length 2.
            int count = -1;
            int scan = p;
            do {
                scan++;
                count++;
            } while ((scan = desc.indexOf('\b', scan)) > -1);
            Class<?>[] args = new Class[count - 1];
            Class<?> ret = null;
            start = p + 1;
            // Every key is resolved into ret, but only the first count - 1 go into args, so ret
            // ends as the last key, the return type.
            for (p = 0; p < count; p++) {
                int end = desc.indexOf('\b', start);
                hex = Long.parseLong(desc.substring(start, end), 36);
                ret = resolveClass(hex);
                if (p < args.length) {
                    args[p] = ret;
                }
                start = end + 1;
            }
            Class<?> cls = owner;
            // First pass: methods declared directly on owner and on each superclass up to
            // java.lang.Object, with exact return and parameter types.
            while (true) {
                Method m = findDeclaredMethod(cls, name, ret, count - 1, args);
                if (m != null) {
                    cache[slot] = m;
                    return m;
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = resolveClass(240612378681547L);
                    break;
                }
            }
            // Second pass: the interfaces of owner and of each superclass, each searched with
            // findMethod.
            cls = owner;
            while (true) {
                Class<?>[] i = cls.getInterfaces();
                if (i != null) {
                    for (p = 0; p < i.length; p++) {
                        Method m = findMethod(i[p], name, ret, count - 1, args);
                        if (m != null) {
                            cache[slot] = m;
                            return m;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    // No break follows here, so the walk goes on from the class of that fixed key.
                    cls = resolveClass(240612378681547L);
                }
            }
            // Both passes failed; the message lists owner, return type, name and parameter types,
            // and the cache keeps its String, so a later call searches again.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
            for (p = 0; p < args.length; ) {
                sb.append(args[p].getName());
                if (++p < args.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) value;
    }

    /**
     * Builds a call site of type t whose first target gathers the caller's arguments into an
     * Object[] and calls the linkHandle target with l, the site, n and t bound in front;
     * explicitCastArguments adapts that handle back to t. n lands where linkType puts the flags
     * String.
     */
    private static CallSite bootstrapCallSite(Lookup l, String n, MethodType t) {
        MutableCallSite s = new MutableCallSite(t);
        try {
            s.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkHandle().asCollector(Object[].class, t.parameterCount()), 0, l, s, n, t), t));
        } catch (Exception e) {
            // A failure while building the target is reported with the site name and type, the
            // original kept as cause.
            throw new RuntimeException("" + " : " + n + " : " + t.toString(), e);
        }
        return s;
    }

    public String getOwner() {
        String owner = this.owner;
        return owner;
    }

    public String getName() {
        String name = this.name;
        return name;
    }

    /**
     * Declared fields of cls first, then its interfaces recursively; superclasses are left to
     * resolveField.
     */
    private static Field findField(Class<?> cls, String name, Class<?> type) {
        Field f = findDeclaredField(cls, name, type);
        if (f != null) {
            return f;
        }
        Class<?>[] i = cls.getInterfaces();
        if (i != null) {
            for (int a = 0; a < i.length; a++) {
                f = findField(i[a], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    static MemberRef create(String owner, String name) {
        MemberRef ref = new MemberRef(owner, name);
        return ref;
    }

    private static Field resolveField(long slotKey) {
        int slot = decodeEntry(slotKey);
        Object value = cache[slot];
        // A field descriptor is owner key, name, then type key; the type key runs to the end of
        // the text, so unlike method keys it has no trailing terminator.
        if (value instanceof String) {
            String desc = decoded[slot];
            int p = desc.indexOf('\b');
            long hex = Long.parseLong(desc.substring(0, p), 36);
            Class<?> owner = resolveClass(hex);
            int start = p + 1;
            p = desc.indexOf('\b', start);
            String name = desc.substring(start, p);
            start = p + 1;
            hex = Long.parseLong(desc.substring(start), 36);
            Class<?> type = resolveClass(hex);
            Class<?> cls = owner;
            // Each level checks the class's declared fields, then its interfaces, before moving to
            // the superclass; reaching java.lang.Object without a match throws and caches nothing.
            while (true) {
                Field f = findDeclaredField(cls, name, type);
                if (f != null) {
                    cache[slot] = f;
                    return f;
                }
                Class<?>[] i = cls.getInterfaces();
                if (i != null) {
                    for (p = 0; p < i.length; p++) {
                        f = findField(i[p], name, type);
                        if (f != null) {
                            cache[slot] = f;
                            return f;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = resolveClass(240612378681547L);
                }
            }
        }
        return (Field) value;
    }

    /**
     * Slot 1 starts already resolved to int.class with its text set, so decodeEntry skips it and
     * resolveClass returns it without Class.forName; every other slot starts as a String
     * transformed on first use.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        decoded[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Requires the same name, the identical return type and exactly count parameters identical in
     * order; the inner loop leaves i equal to count only when none differ.
     */
    private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> ret, int count, Class<?>[] args) {
        Method[] m = cls.getDeclaredMethods();
        for (int a = 0; a < m.length; a++) {
            if (m[a].getName().equals(name) && m[a].getReturnType() == ret) {
                Class<?>[] p = m[a].getParameterTypes();
                if (p.length == count) {
                    int i;
                    for (i = 0; i < count; i++) {
                        if (p[i] != args[i]) {
                            break;
                        }
                    }
                    if (i == count) {
                        return m[a];
                    }
                }
            }
        }
        return null;
    }

    private MemberRef(String owner, String name) {
        String ownerValue = owner;
        this.owner = ownerValue;
        String nameValue = name;
        this.name = nameValue;
    }

    /**
     * The first char of flags picks the handle: 234, 98, 119 and 198 give instance getter,
     * instance setter, static getter and static setter for the resolved field; 225 gives a virtual
     * method, 235 a static one, and any other code a special invocation with owner as caller.
     */
    private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String flags, MethodType methodType, long slotKey) {
        Object handle = null;
        Field field = null;
        Method method = null;
        int code = flags.charAt(0);
        try {
            if (code == 234 || code == 98 || code == 119 || code == 198) {
                field = resolveField(slotKey);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type = field.getType();
                if (code == 234) {
                    handle = lookup.findGetter(owner, name, type);
                } else if (code == 98) {
                    handle = lookup.findSetter(owner, name, type);
                } else if (code == 119) {
                    handle = lookup.findStaticGetter(owner, name, type);
                } else {
                    handle = lookup.findStaticSetter(owner, name, type);
                }
            } else {
                method = resolveMethod(slotKey);
                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (code == 225) {
                    handle = lookup.findVirtual(owner, name, type);
                } else if (code == 235) {
                    handle = lookup.findStatic(owner, name, type);
                } else {
                    handle = lookup.findSpecial(owner, name, type, owner);
                }
            }
            // Adds an ignored long parameter at the last position so the handle accepts the
            // trailing slot key the call site passes; methodType must therefore end in that long.
            handle = MethodHandles.dropArguments((MethodHandle) handle, methodType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ");
            if (field != null) {
                message.append(field.toString());
            } else if (method != null) {
                message.append(method.toString());
            } else {
                message.append(" null ");
            }
            message.append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
        return (MethodHandle) handle;
    }

    /**
     * Runs on a call through the site before relinking: the last caller argument is the Long slot
     * key, the resolved handle replaces the site's target so later calls skip this path, and the
     * current call is completed by spreading all caller arguments, key included, into that handle.
     */
    private static Object linkAndInvoke(Lookup lookup, MutableCallSite site, String flags, MethodType methodType, Object[] callerArgs) {
        try {
            long slotKey = ((Long) callerArgs[callerArgs.length - 1]).longValue();
            MethodHandle target = resolveHandle(lookup, site, flags, methodType, slotKey);
            site.setTarget(MethodHandles.explicitCastArguments(target, methodType));
            return target.asSpreader(Object[].class, callerArgs.length).invoke(callerArgs);
        } catch (Throwable t) {
            // rethrow lets checked throwables from invoke pass through without wrapping.
            throw rethrow(t);
        }
    }

    // Decodes the string of a slot once; the XOR key is derived from the bits of slotKey.
    private static int decodeEntry(long slotKey) {
        // The top 18 bits give the slot, which must be below 5, the length of cache and decoded.
        int slot = (int) (slotKey >>> 46);
        // decoded doubles as a done flag: once set, a slot's text is never transformed again, and
        // slot 1 is preset in initTables.
        if (decoded[slot] == null) {
            Object value = cache[slot];
            if (value instanceof String) {
                int key;
                // Bits 42 to 47 select one of 64 keys.
                switch ((int) ((slotKey >>> 42) & 0x3f)) {
                    case 0: key = 35; break;
                    case 1: key = 49; break;
                    case 2: key = 7; break;
                    case 3: key = 50; break;
                    case 4: key = 46; break;
                    case 5: key = 11; break;
                    case 6: key = 19; break;
                    case 7: key = 23; break;
                    case 8: key = 16; break;
                    case 9: key = 45; break;
                    case 10: key = 15; break;
                    case 11: key = 27; break;
                    case 12: key = 55; break;
                    case 13: key = 10; break;
                    case 14: key = 9; break;
                    case 15: key = 22; break;
                    case 16: key = 30; break;
                    case 17: key = 47; break;
                    case 18: key = 2; break;
                    case 19: key = 24; break;
                    case 20: key = 25; break;
                    case 21: key = 17; break;
                    case 22: key = 36; break;
                    case 23: key = 44; break;
                    case 24: key = 52; break;
                    case 25: key = 58; break;
                    case 26: key = 12; break;
                    case 27: key = 34; break;
                    case 28: key = 57; break;
                    case 29: key = 28; break;
                    case 30: key = 54; break;
                    case 31: key = 4; break;
                    case 32: key = 48; break;
                    case 33: key = 62; break;
                    case 34: key = 14; break;
                    case 35: key = 26; break;
                    case 36: key = 39; break;
                    case 37: key = 51; break;
                    case 38: key = 56; break;
                    case 39: key = 6; break;
                    case 40: key = 29; break;
                    case 41: key = 3; break;
                    case 42: key = 5; break;
                    case 43: key = 21; break;
                    case 44: key = 8; break;
                    case 45: key = 37; break;
                    case 46: key = 13; break;
                    case 47: key = 18; break;
                    case 48: key = 40; break;
                    case 49: key = 42; break;
                    case 50: key = 31; break;
                    case 51: key = 20; break;
                    case 52: key = 0; break;
                    case 53: key = 41; break;
                    case 54: key = 60; break;
                    case 55: key = 1; break;
                    case 56: key = 38; break;
                    case 57: key = 61; break;
                    case 58: key = 53; break;
                    case 59: key = 59; break;
                    case 60: key = 32; break;
                    case 61: key = 63; break;
                    case 62: key = 33; break;
                    default: key = 43; break;
                }
                int[] offsets = new int[6];
                int i = 0;
                // Six 7-bit groups are taken from bits 35 down to 0, each minus the key modulo
                // 128: a group of 5 with key 9 gives 124.
                do {
                    int off = (int) ((slotKey >>> 7 * (5 - i)) & 0x7f) - key;
                    if (off < 0) {
                        off += 128;
                    }
                    offsets[i] = off;
                } while (++i < offsets.length);
                char[] chars = ((String) value).toCharArray();
                // Offsets repeat every six chars; a zero offset ends the loop, leaving that char
                // and all after it unchanged.
                for (i = 0; i < chars.length; i++) {
                    int off = offsets[i % offsets.length];
                    if (off == 0) {
                        break;
                    }
                    chars[i] = (char) (chars[i] ^ off);
                }
                decoded[slot] = new String(chars);
            }
        }
        return slot;
    }

    /**
     * Loads the class named by the slot's decoded text on first use and caches it in place of the
     * string; a load failure becomes a RuntimeException carrying only the exception's text.
     */
    private static Class<?> resolveClass(long classKey) {
        Class<?> type = null;
        int slot = decodeEntry(classKey);
        Object value = cache[slot];
        try {
            if (value instanceof String) {
                type = Class.forName(decoded[slot]);
                cache[slot] = type;
                return type;
            }
        } catch (Exception ee) {
            throw new RuntimeException(ee.toString());
        }
        type = (Class<?>) value;
        return type;
    }

    /**
     * T is inferred as RuntimeException at call sites, so any Throwable, checked or not, is thrown
     * unchanged without a throws clause; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 holds a call site built once by invoking the bootstrapHandle target with a lookup, a
     * name and the type (int, long) String; invokeExact needs exactly that type, which
     * CallSiteLinkage.site checks. A linkage failure is stored in the cell as well, so every later
     * call rethrows the same error instead of retrying.
     */
    private static String decodeString0(int index, long key) {
        String text;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                Lookup caller = MethodHandles.lookup();
                Object site = CallSiteLinkage.site(bootstrapHandle(), caller, "", stringSiteType());
                // keep publishes with compareAndSet, so when two threads race, both use whichever
                // linkage was stored first.
                linkage = CallSiteLinkage.keep(0, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            CallSite site = (CallSite)linkage.get();
            text = (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
        return text;
    }

    /**
     * Looks up, once, a static method of MemberRef with type (Lookup, String, MethodType) CallSite
     * and keeps it in cell 1; reflective failures are converted to the matching LinkageError by
     * failure and cached like any other.
     */
    private static MethodHandle bootstrapHandle() {
        MethodHandle handle;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                Lookup lookup = MethodHandles.lookup();
                Class<?> owner = MemberRef.class;
                String name = "";
                MethodType type = bootstrapType();
                MethodHandle target = lookup.findStatic(owner, name, type);
                linkage = CallSiteLinkage.keep(1, target, null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        handle = (MethodHandle)linkage.get();
        return handle;
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type of the string call sites, matching the int index and long key passed to invokeExact.
     */
    private static MethodType stringSiteType() {
        Class[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decodeString0, using cell 2.
     */
    private static String decodeString1(int index, long key) {
        String text;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Lookup caller = MethodHandles.lookup();
                Object site = CallSiteLinkage.site(bootstrapHandle(), caller, "", stringSiteType());
                linkage = CallSiteLinkage.keep(2, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            CallSite site = (CallSite)linkage.get();
            text = (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
        return text;
    }

    /**
     * Same as decodeString0, using cell 3.
     */
    private static String decodeString2(int index, long key) {
        String text;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Lookup caller = MethodHandles.lookup();
                Object site = CallSiteLinkage.site(bootstrapHandle(), caller, "", stringSiteType());
                linkage = CallSiteLinkage.keep(3, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            CallSite site = (CallSite)linkage.get();
            text = (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
        return text;
    }

    /**
     * Same as decodeString0, using cell 4.
     */
    private static String decodeString3(int index, long key) {
        String text;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                Lookup caller = MethodHandles.lookup();
                Object site = CallSiteLinkage.site(bootstrapHandle(), caller, "", stringSiteType());
                linkage = CallSiteLinkage.keep(4, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            CallSite site = (CallSite)linkage.get();
            text = (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
        return text;
    }

    /**
     * Same caching as bootstrapHandle, in cell 5, for a static method of type linkType;
     * bootstrapCallSite binds its first four arguments.
     */
    private static MethodHandle linkHandle() {
        MethodHandle handle;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                Lookup lookup = MethodHandles.lookup();
                Class<?> owner = MemberRef.class;
                String name = "";
                MethodType type = linkType();
                MethodHandle target = lookup.findStatic(owner, name, type);
                linkage = CallSiteLinkage.keep(5, target, null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        handle = (MethodHandle)linkage.get();
        return handle;
    }

    /**
     * The parameters line up with those of linkAndInvoke: lookup, site, flags, method type and the
     * collected caller arguments.
     */
    private static MethodType linkType() {
        Class[] parameters = new Class[5];
        parameters[0] = Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Write-once cell holding either a value or the LinkageError met while producing it; cells has
     * six entries, indexed 0 to 5 by the methods above.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(6);
        final LinkageError error;
        final Object value;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows a stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle and accepts the result only if it is a CallSite whose
         * target type equals args[2], the requested type; an Error passes through as it is and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object...args) {
            try {
                Object raw = boot.invokeWithArguments(args);
                if (!(raw instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)raw).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                Object obj = raw;
                return obj;
            } catch (Error bootError) {
                throw bootError;
            } catch (Throwable bootError) {
                throw new BootstrapMethodError(bootError);
            }
        }

        static Object constant(MethodHandle boot, Object...args) {
            try {
                MethodHandle bootHandle = boot;
                if (bootHandle.type().parameterCount() >= 2 && bootHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object raw = bootHandle.invokeWithArguments(args);
                    return MethodHandles.identity((Class<?>)args[2]).invoke(raw);
                }
                throw new BootstrapMethodError();
            } catch (Error bootError) {
                throw bootError;
            } catch (Throwable bootError) {
                throw new BootstrapMethodError(bootError);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the error follows the exception
         * type: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, else
         * IncompatibleClassChangeError, with the original cause, or the exception itself,
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException re) {
            if (re.getCause() instanceof LinkageError) {
                return (LinkageError)re.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) {
                error = new IllegalAccessError(re.getMessage());
            }
            if (re instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(re.getMessage());
            }
            if (re instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(re.getMessage());
            }
            error.initCause(re.getCause() == null ? re : re.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow in the enclosing class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
