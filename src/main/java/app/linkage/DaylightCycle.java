/*
 * Sets the world clock from a user setting and carries its own reflective linkage support. The
 * constructor registers the decimal setting daylightCurve. A cached config value of 15 selects
 * onTick, which stores the derived time in worldTime for applyWorldTime to hand to a WorldState;
 * any other value lets syncWorldTime write the time straight into the event's clock. Constructor
 * strings come from decodeSite0 to decodeSite3, which lazily build call sites and memoize them in
 * CallSiteLinker cells. The static tables decodedStrings and linkCache, filled once by the static
 * initializer, back decodeString, loadClass, resolveField and resolveMethod, and resolveHandle
 * turns what those resolve into method handles for bootstrapCall.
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

public class DaylightCycle extends BaseHook {

    /**
     * Plain-text copies of linkCache entries, indexed by the same slot; a non-null entry means
     * decodeString has already run for that slot.
     */
    private static final String[] decodedStrings;

    /**
     * One slot per key, holding an encoded String until loadClass, resolveField or resolveMethod
     * replaces it with the resolved Class, Field or Method, so each slot is resolved at most once.
     */
    private static final Object[] linkCache = new Object[5];

    static {
        // The array must exist before initStrings writes into slot 1, so this order is required.
        decodedStrings = new String[5];
        initStrings();
    }

    // Unmasks the cached string whose slot is held in the top bits of the key; returns the slot
    private static int decodeString(long encoded) {
        // The slot index must be below 5, the length of both tables, or this throws
        // ArrayIndexOutOfBoundsException.
        int index = (int)(encoded >>> 46);
        if (decodedStrings[index] != null) {
            return index;
        }
        // Slots already holding a resolved Class, Field or Method are left alone; only String
        // entries are unmasked.
        Object cached = linkCache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        // Bits 42 to 47 select a seed from the table below; values above 62 take the default
        // branch.
        int sv = (int)(encoded >>> 42 & 0x3f);
        int seed;
        switch (sv) {
        case 0: seed = 18; break;
        case 1: seed = 8; break;
        case 2: seed = 58; break;
        case 3: seed = 27; break;
        case 4: seed = 24; break;
        case 5: seed = 29; break;
        case 6: seed = 56; break;
        case 7: seed = 13; break;
        case 8: seed = 40; break;
        case 9: seed = 17; break;
        case 10: seed = 36; break;
        case 11: seed = 4; break;
        case 12: seed = 63; break;
        case 13: seed = 46; break;
        case 14: seed = 55; break;
        case 15: seed = 14; break;
        case 16: seed = 45; break;
        case 17: seed = 23; break;
        case 18: seed = 48; break;
        case 19: seed = 49; break;
        case 20: seed = 42; break;
        case 21: seed = 31; break;
        case 22: seed = 28; break;
        case 23: seed = 41; break;
        case 24: seed = 54; break;
        case 25: seed = 30; break;
        case 26: seed = 12; break;
        case 27: seed = 38; break;
        case 28: seed = 61; break;
        case 29: seed = 52; break;
        case 30: seed = 47; break;
        case 31: seed = 6; break;
        case 32: seed = 25; break;
        case 33: seed = 33; break;
        case 34: seed = 9; break;
        case 35: seed = 51; break;
        case 36: seed = 57; break;
        case 37: seed = 26; break;
        case 38: seed = 11; break;
        case 39: seed = 2; break;
        case 40: seed = 0; break;
        case 41: seed = 37; break;
        case 42: seed = 22; break;
        case 43: seed = 7; break;
        case 44: seed = 39; break;
        case 45: seed = 20; break;
        case 46: seed = 60; break;
        case 47: seed = 34; break;
        case 48: seed = 32; break;
        case 49: seed = 3; break;
        case 50: seed = 50; break;
        case 51: seed = 21; break;
        case 52: seed = 35; break;
        case 53: seed = 5; break;
        case 54: seed = 43; break;
        case 55: seed = 53; break;
        case 56: seed = 44; break;
        case 57: seed = 15; break;
        case 58: seed = 59; break;
        case 59: seed = 16; break;
        case 60: seed = 10; break;
        case 61: seed = 1; break;
        case 62: seed = 19; break;
        default: seed = 62; break;
        }
        int[] keys = new int[6];
        for (int k = 0; k < keys.length; k++) {
            // Each key is one 7-bit group from bits 0 to 41, most significant first, so keys[0]
            // comes from bits 35 to 41 and keys[5] from bits 0 to 6.
            int b = (int)(encoded >>> (7 * (keys.length - 1 - k)) & 0x7f);
            // Subtraction wraps modulo 128: a group of 5 with a seed of 10 gives -5, then 123.
            b -= seed;
            if (b < 0) {
                b += 128;
            }
            keys[k] = b;
        }
        String encoded_str = (String)cached;
        char[] data = encoded_str.toCharArray();
        // Keys are applied cyclically, with character k using keys[k % 6]; a zero key stops the
        // loop and leaves every later character unchanged.
        for (int k = 0; k < data.length; k++) {
            int key = keys[k % keys.length];
            if (key == 0) {
                break;
            }
            data[k] ^= key;
        }
        // Only the plain copy is stored; linkCache keeps the masked String until a resolver
        // replaces it with a resolved member.
        decodedStrings[index] = new String(data);
        return index;
    }

    /**
     * Checks only fields declared directly on clazz, matching the name by equals and the type by
     * identity, so a subtype or boxed type does not match; returns null when none fits.
     */
    private static Field findDeclaredField(Class<?> clazz, String name, Class<?> fieldType) {
        Field[] declaredFields = clazz.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * A cached config value of 15 hands this work to onTick instead, and a fixed clock is left
     * untouched.
     */
    @MethodHint
    public void syncWorldTime(ActionEvent3 evt) {
        try {
            if (Config3.getCachedValue() == 15) return;
        } catch (RenderException e) {
            throw wrapException(e);
        }
        try {
            if (evt.getClock().isFixed()) return;
        } catch (RenderException e) {
            throw wrapException(e);
        }
        // The setting is shifted back by six and wrapped into 0 to 24, then scaled by 1000: a
        // value of 3 gives -3, then 21, then 21000; a value of 12 gives 6000.
        double hours = daylightCurve.getValue().doubleValue() - 6.0;
        if (hours < 0.0) hours += 24.0;
        try {
            evt.getClock().setTime(Math.round(hours * 1000.0));
            // setTime is called on every pass, but setDayTime only runs when the cached config
            // value is at least 35.
            if (Config3.getCachedValue() >= 35) {
                evt.getClock().setDayTime(Math.round(hours * 1000.0));
            }
        } catch (RenderException e) {
            throw wrapException(e);
        }
    }

    /**
     * Runs once from the static initializer. Slot 1 gets a Class and a matching decoded name up
     * front, so loadClass returns it without calling Class.forName.
     */
    private static void initStrings() {
        linkCache[0] = "";
        linkCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    /**
     * Created in the constructor and read on every sync or tick, so it is never null once
     * construction finishes.
     */
    private DecimalValue daylightCurve;
    /**
     * Written only by onTick and read by applyWorldTime; it stays 0 until the first tick that
     * passes the config check.
     */
    private long worldTime;

    public DaylightCycle() {
        super(Strings.get(6387), Defaults.quaternary, Strings.get(6388));
        // The label strings come from call sites linked on first use; each helper keeps its own
        // CallSiteLinker cell, so a failed link is recorded and thrown again on later calls.
        daylightCurve = DecimalValue.withStep(this, decodeSite0(6389, 287172096560302L), decodeSite1(6390, 287172096560302L), decodeSite2(6391, 287172096560302L), 0.0, 12.0, 24.0, 1.0);
        worldTime = 0L;
        addAlias(decodeSite3(6392, 287172096560302L));
        addSettings(new ConfigItem[]{daylightCurve});
    }

    /**
     * Searches clazz's own declared methods, then each of its interfaces recursively, depth first
     * in declaration order, and returns the first exact match; superclasses of clazz are not
     * visited.
     */
    private static Method findMethodDeep(Class<?> clazz, String name,
            Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method method = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                if ((method = findMethodDeep(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Turns a slot into a Class: a String entry is loaded by its decoded name and the Class is
     * stored back into linkCache, so later calls go straight to the cast below.
     */
    private static Class<?> loadClass(long encoded) {
        Class<?> clazz = null;
        int idx = decodeString(encoded);
        Object cached = linkCache[idx];
        try {
            if (cached instanceof String) {
                clazz = Class.forName(decodedStrings[idx]);
                linkCache[idx] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            // Any load failure, such as ClassNotFoundException, becomes an unchecked exception
            // that carries only the original exception's text.
            throw new RuntimeException(e.toString());
        }
        clazz = (Class<?>)cached;
        return clazz;
    }

    /**
     * Returns the exception unchanged, so each catch site rethrows the same RenderException.
     */
    private static RenderException wrapException(RenderException e) {
        return e;
    }

    // Entry layout: owner, name and type separated by '\b', class keys in base 36
    private static Field resolveField(long encoded) {
        int idx = decodeString(encoded);
        Object cached = linkCache[idx];
        if (!(cached instanceof String)) {
            return (Field)cached;
        }
        String entry = decodedStrings[idx];
        int start;
        // Character 8 is the '\b' separator; the owner and type keys are base-36 text parsed to a
        // long and passed back through loadClass.
        int end = entry.indexOf(8, start = 0);
        Class<?> owner = loadClass(Long.parseLong(entry.substring(start, end), 36));
        start = end + 1;
        end = entry.indexOf(8, start);
        String name = entry.substring(start, end);
        start = end + 1;
        // The type token is the last one and has no trailing separator, so it runs to the end of
        // the entry.
        Class<?> type = loadClass(Long.parseLong(entry.substring(start), 36));
        Class<?> clz = owner;
        Field f;
        // Walks up from the owner. At each level it checks declared fields, then the interfaces of
        // that class recursively, and then moves to the superclass.
        while ((f = findDeclaredField(clz, name, type)) == null) {
            Class<?>[] ifaces = clz.getInterfaces();
            if (ifaces != null) {
                for (int k = 0; k < ifaces.length; ++k) {
                    if ((f = findFieldDeep(ifaces[k], name, type)) != null) {
                        linkCache[idx] = f;
                        return f;
                    }
                }
            }
            // Reaching Object without a match ends the search with a message that names the owner,
            // the type and the field name.
            if (clz.getName().equals("java.lang.Object")) {
                StringBuffer msg = new StringBuffer();
                msg.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                throw new RuntimeException(msg.toString());
            }
            Class<?> superClz = clz.getSuperclass();
            // A class with no superclass continues the walk from the class loaded under a fixed
            // key.
            clz = superClz != null ? superClz : loadClass(219267992235083L);
        }
        // The resolved Field replaces the String in the slot, so the next call returns it at the
        // early check.
        linkCache[idx] = f;
        return f;
    }

    // Entry layout: owner, name, parameter types and return type separated by '\b'
    private static Method resolveMethod(long encoded) {
        int idx = decodeString(encoded);
        Object cached = linkCache[idx];
        if (!(cached instanceof String)) {
            return (Method)cached;
        }
        String entry = decodedStrings[idx];
        int start;
        int end = entry.indexOf(8, start = 0);
        Class<?> owner = loadClass(Long.parseLong(entry.substring(start, end), 36));
        start = end + 1;
        end = entry.indexOf(8, start);
        String name = entry.substring(start, end);
        // Counts the separators after the name, and that equals the number of type tokens because
        // each type, including the last, ends with '\b'. For "O\bN\bP\bR\b" the loop finds two, so
        // tokens is 2 and paramCount is 1.
        int tokens = -1;
        int nextIndex = end;
        do {
            ++tokens;
        } while ((nextIndex = entry.indexOf(8, nextIndex + 1)) > -1);
        Class<?> returnType = null;
        int paramCount = tokens - 1;
        Class<?>[] paramTypes = new Class[paramCount];
        start = end + 1;
        // Every token is loaded into returnType, but only the first paramCount go into paramTypes,
        // so the last token remains as the return type.
        for (int k = 0; k < tokens; ++k) {
            end = entry.indexOf(8, start);
            returnType = loadClass(Long.parseLong(entry.substring(start, end), 36));
            if (k < paramCount) {
                paramTypes[k] = returnType;
            }
            start = end + 1;
        }
        Class<?> clz = owner;
        Method m;
        // First pass: methods declared on the owner and its superclasses, stopping at Object or
        // when a class has no superclass.
        while ((m = findDeclaredMethod(clz, name, returnType, paramCount, paramTypes)) == null) {
            if (clz.getName().equals("java.lang.Object")) {
                break;
            }
            if ((clz = clz.getSuperclass()) == null) {
                loadClass(219267992235083L);
                break;
            }
        }
        if (m != null) {
            linkCache[idx] = m;
            return m;
        }
        // Second pass: restarts at the owner and searches the interfaces at each level of the
        // superclass chain, recursively through findMethodDeep.
        clz = owner;
        while (true) {
            Class<?>[] ifaces;
            if ((ifaces = clz.getInterfaces()) != null) {
                for (int k = 0; k < ifaces.length; ++k) {
                    if ((m = findMethodDeep(ifaces[k], name, returnType, paramCount, paramTypes)) != null) {
                        linkCache[idx] = m;
                        return m;
                    }
                }
            }
            if (clz.getName().equals("java.lang.Object")) break;
            Class<?> superClz;
            clz = (superClz = clz.getSuperclass()) != null ? superClz : loadClass(219267992235083L);
        }
        // Nothing matched, so the message lists owner, return type, name and the comma-separated
        // parameter types.
        StringBuffer msg = new StringBuffer();
        msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        for (int k = 0; k < paramCount; ++k) {
            msg.append(paramTypes[k].getName());
            if (k + 1 >= paramCount) continue;
            msg.append(", ");
        }
        msg.append(')');
        throw new RuntimeException(msg.toString());
    }

    /**
     * Same search order as findMethodDeep, applied to fields: declared fields first, then each
     * interface recursively, returning null when nothing matches.
     */
    private static Field findFieldDeep(Class<?> clazz, String name, Class<?> fieldType) {
        Field f = findDeclaredField(clazz, name, fieldType);
        if (f != null) {
            return f;
        }
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findFieldDeep(interfaces[i], name, fieldType);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Hands over whatever onTick last stored, or 0 before the first qualifying tick.
     */
    @MethodHint
    public void applyWorldTime(WorldState state) {
        state.setWorldTime(worldTime);
    }

    /**
     * Requires an exact match on name, on return type by identity, and on every parameter type in
     * order; paramTypes must hold at least paramCount entries.
     */
    private static Method findDeclaredMethod(Class<?> clazz, String name,
            Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method[] declaredMethods = clazz.getDeclaredMethods();
        for (Method method : declaredMethods) {
            if (!method.getName().equals(name) ||
                method.getReturnType() != returnType) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != paramCount) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < paramCount; i++) {
                if (params[i] != paramTypes[i]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return method;
            }
        }
        return null;
    }

    /**
     * Runs only when the cached config value is exactly 15, the one case syncWorldTime skips, and
     * uses the same hour-to-tick formula.
     */
    @MethodHint
    public void onTick(ActionEvent2 evt) {
        try {
            if (Config3.getCachedValue() != 15) return;
        } catch (RenderException e) {
            throw wrapException(e);
        }
        double hours = daylightCurve.getValue().doubleValue() - 6.0;
        if (hours < 0.0) hours += 24.0;
        worldTime = Math.round(hours * 1000.0);
    }

    /**
     * Runs on the first call through a site set up by bootstrap. The last argument carries the
     * member key as a Long, and the resolved handle becomes the site's permanent target, so later
     * calls skip this method.
     */
    private static Object bootstrapCall(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = resolveHandle(lookup, callSite, name, type, ((Long)arguments[arguments.length - 1]).longValue());
            // explicitCastArguments adapts the handle's exact types to the site type, which may
            // use wider or boxed types.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The first call is completed here by spreading the collected arguments, since the
            // site was entered through the collector rather than the new target.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Throws any Throwable, checked or not, without wrapping. The declared return type lets
     * callers write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    // The first character of op selects field getter/setter (static or not) or virtual/static/special method
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String op, MethodType type, long encodedRef) {
        MethodHandle handle = null;
        Method method = null;
        Field field = null;
        char kind = op.charAt(0);
        try {
            // Four kind characters select field access; every other character falls through to
            // method resolution.
            if (kind == '\u00d0' || kind == 'q' || kind == '\u00c6' || kind == '\u00d5') {
                field = resolveField(encodedRef);
                Class<?> declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == '\u00d0') {
                    handle = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (kind == 'q') {
                    handle = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (kind == '\u00c6') {
                    handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(encodedRef);
                Class<?> declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00c2') {
                    handle = lookup.findVirtual(declaringClass, methodName, methodType);
                } else if (kind == '\u00f8') {
                    handle = lookup.findStatic(declaringClass, methodName, methodType);
                } else {
                    // Any kind other than the virtual and static ones is resolved with
                    // findSpecial, passing the declaring class as the special caller.
                    handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
                }
            }
            // Adds a long parameter at the site's last position so the handle accepts and ignores
            // the key argument the call site passes.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // The failure message names the exception class, the field or method reached so far
            // (or " null "), and the exception text.
            StringBuilder msg = new StringBuilder();
            msg.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    /**
     * Starts each site with a target that pre-binds lookup, site, name and type and gathers the
     * call arguments into an Object[], so the first call enters a handle shaped like
     * bootstrapCall.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return callSite;
    }

    private static String decodeSite0(int arg0, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                // Built at most once per cell; a LinkageError is stored too, so every later call
                // rethrows that error instead of retrying.
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which is why the cast to
            // String sits directly on the call.
            return (String)((CallSite)linker.get()).getTarget().invokeExact(arg0, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Memoized in cell 1; reflective failures are turned into LinkageErrors by failure so they can
     * be stored like the others.
     */
    private static MethodHandle bootstrapHandle0() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(DaylightCycle.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle)linker.get();
    }

    /**
     * The (Lookup, String, MethodType) to CallSite shape of a call-site factory, matching
     * bootstrap.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * The type every decodeSite helper requests and then calls with invokeExact.
     */
    private static MethodType bootstrapType1() {
        Class<?>[] params = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same pattern as decodeSite0, using cell 2.
     */
    private static String decodeSite1(int arg0, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(arg0, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same pattern as decodeSite0, using cell 3.
     */
    private static String decodeSite2(int arg0, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(arg0, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same pattern as decodeSite0, using cell 4.
     */
    private static String decodeSite3(int arg0, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(arg0, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Memoized in cell 5. The type from bootstrapType2 matches bootstrapCall's parameter list.
     */
    private static MethodHandle bootstrapHandle1() {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(5, MethodHandles.lookup().findStatic(DaylightCycle.class, "", bootstrapType2()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(5, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(5, null, e);
            }
        }
        return (MethodHandle)linker.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) to Object, the shape bootstrap
     * pre-binds and then collects into.
     */
    private static MethodType bootstrapType2() {
        Class<?>[] params = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Holds one memoized link result, either a value or the LinkageError raised while building it.
     */
    private static final class CallSiteLinker {
        /**
         * Six cells, one per helper: 0 and 2 to 4 for the decodeSite helpers, and 1 and 5 for the
         * bootstrap handles.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int idx, Object value, LinkageError error) {
            // Only the first writer to an empty cell wins; the later get returns the winner, so
            // racing threads all use the same result.
            cells.compareAndSet(idx, null, new CallSiteLinker(value, error));
            return cells.get(idx);
        }

        /**
         * A stored error is thrown again on each call, so a failed link keeps failing the same
         * way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[0] is the lookup and args[2] the requested MethodType; the factory's result must be
         * a CallSite whose target has exactly that type.
         */
        static Object site(MethodHandle factory, Object... args) {
            try {
                Object instance = factory.invokeWithArguments(args);
                if (!(instance instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)instance).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return instance;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                // Errors pass through unchanged and other throwables are wrapped in
                // BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle constantFactory, Object... args) {
            try {
                if (constantFactory.type().parameterCount() < 2 || constantFactory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object constant = constantFactory.invokeWithArguments(args);
                return MethodHandles.identity((Class)args[2]).invoke(constant);
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype, or returns the cause
         * directly when it already is one.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            LinkageError error;
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            error = new IncompatibleClassChangeError(ex.getMessage());
            // Later checks override earlier ones, with IncompatibleClassChangeError as the
            // fallback for unlisted exception types.
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The error's cause is the original exception's cause when present, otherwise the
            // exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the decodeSite helpers for failures from
         * invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }



}
