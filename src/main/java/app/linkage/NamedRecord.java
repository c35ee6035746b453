/*
 * Holds one record (an optional UUID, a mutable stamp and name, and three fixed flags) and builds
 * it from a Gson element in fromJson. The JSON keys are not literals: each stringSiteN method
 * lazily links a call site, keeps it in a CallSiteLinkage cell, and invokes it with an index and a
 * packed key. The static part is a reflective linker. decodeString maps a packed long to a slot of
 * the two five-entry tables and XOR-decodes that slot's text once; resolveClass, resolveField and
 * resolveMethod then parse the text and cache the Class, Field or Method. createCallSite and
 * bootstrapInvoke give a MutableCallSite a first target that resolves the member through
 * createHandle, retargets the site and performs the call; the static initializer must fill the
 * tables first.
 */
package app.linkage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

public class NamedRecord {
    /**
     * Set by the constructor or setUuid; fromJson leaves it null when its first string lookup
     * yields null.
     */
    private @Nullable UUID uuid;
    private long stamp;
    private String name;
    /**
     * The three flags are final, set only by the constructor, and have getters but no setters.
     */
    private final boolean enabled;
    private final boolean visible;
    private final boolean locked;
    /**
     * Per slot, holds the still-encoded String until resolution replaces it with the Class, Field
     * or Method; the slot index is taken from the top bits of the packed long.
     */
    private static final Object[] $DECODE_CACHE = new Object[5];
    /**
     * Decoded text per slot; a non-null entry tells decodeString the slot is already done, as slot
     * 1 is from the start.
     */
    private static final String[] $DECODE_STRINGS = new String[5];

    public String getNameUpper() {
        // Uses the default locale and throws NullPointerException if name was set to null.
        return name.toUpperCase();
    }

    @Nullable
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Depth-first over interfaces only: the class's own declared fields first, then each
     * superinterface in declaration order, recursively; superclasses are not walked here, and null
     * means no field matched both name and exact type.
     */
    private static Field findFieldRecursive(Class cl, String name, Class type) {
        Field f = findDeclaredField(cl, name, type);
        if (f != null)
            return f;
        Class[] interfaces = cl.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field field = findFieldRecursive(interfaces[i], name, type);
                if (field != null)
                    return field;
            }
        }
        return null;
    }

    /**
     * First invocation of a site set up by createCallSite; the trailing element of args is the
     * boxed packed long that names the target member.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lk, MutableCallSite name, String type, MethodType callsite, Object[] args) {
        MethodHandle delegateMH;
        try {
            // A last argument that is not a Long fails with ClassCastException, which the catch
            // rethrows unwrapped.
            long iFlags = ((Long) args[args.length - 1]).longValue();

            MethodHandle delegate = createHandle(lk, name, type, callsite, iFlags);
            // Adapts the member's exact type to the site's declared type, so the installed target
            // matches what the call site expects.
            delegateMH = MethodHandles.explicitCastArguments(delegate, callsite);
            // After this, later calls through the site go straight to the member and skip this
            // method.
            name.setTarget(delegateMH);

            // the initial call must be performed explicitly via the spread method
            MethodHandle spread = delegate.asSpreader(Object[].class, args.length);
            // The spreader passes all args, including the trailing long, which the dropArguments
            // in createHandle discards.
            Object ret = spread.invoke(args);
            return ret;
        } catch (Throwable err) {
            // sneakyThrow rethrows the original throwable as is, checked ones included, without
            // wrapping.
            throw sneakyThrow(err);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only the class's own declared fields, of any visibility; the name must be equal and the type
     * must be the identical Class, with no widening or boxing.
     */
    private static Field findDeclaredField(Class cl, String name, Class type) {
        for (Field m : cl.getDeclaredFields()) {
            if (m.getName().equals(name) && m.getType() == type) {
                return m;
            }
        }
        return null;
    }

    /**
     * The slot's text has three parts separated by '\b': the owner class as a base-36 packed long,
     * the field name, and the field type as a base-36 packed long. The search goes from the owner
     * up the superclass chain, checking declared fields and then interfaces at each level, and
     * stores the found Field in the same slot, so the next call returns it without parsing.
     */
    private static Field resolveField(long hash) {
        final int i1 = decodeString(hash);
        final Object action = $DECODE_CACHE[i1];

        if (!(action instanceof String)) {
            // Already resolved: the slot now holds the Field itself.
            return (Field) action;
        }

        // owner class, field name and field type are separated by '\b'
        final String c = $DECODE_STRINGS[i1];
        int p = c.indexOf('\b');
        // Parsing in radix 36 yields the packed long that resolveClass decodes into the owner
        // class.
        final Class cl = resolveClass(Long.parseLong(c.substring(0, p), 36));

        // ++p steps past the first separator, so the name runs from there up to the second one;
        // the type part is the rest of the string.
        int p2 = c.indexOf('\b', ++p);
        final String name = c.substring(p, p2);

        final Class type = resolveClass(Long.parseLong(c.substring(p2+1), 36));

        Class superCheck = cl;
        while (true) {
            Field m = findDeclaredField(superCheck, name, type);
            if (m != null) {
                $DECODE_CACHE[i1] = m;
                return m;
            }

            // check also if interface or interface of interface, etc.
            Class[] interfaces = superCheck.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field field = findFieldRecursive(interfaces[i], name, type);
                    if (field != null) {
                        $DECODE_CACHE[i1] = field;
                        return field;
                    }
                }
            }

            // Reaching Object with no match ends the walk with a RuntimeException naming the
            // owner, type and field.
            if (superCheck.getName().equals("java.lang.Object")) {
                StringBuffer buf = new StringBuffer();
                buf.append("NoSuchFieldException in ").append(cl.getName()).append(' ').append(type.getName()).append(' ').append(name);
                throw new RuntimeException(buf.toString());
            }
            superCheck = superCheck.getSuperclass();
            if (superCheck == null) {
                superCheck = resolveClass(248320417654854L);
            }
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * After the owner and name, each type entry is base-36 and followed by its own '\b', the last
     * entry being the return type. For example, with one parameter the text is owner, '\b', name,
     * '\b', param, '\b', return, '\b'. The counting loop then finds two separators after the name,
     * count is 2, parameters gets length 1 and type ends as the return class. Two passes follow,
     * first the superclass chain and then all interfaces, and the found Method is cached in the
     * slot.
     */
    private static Method resolveMethod(long hash) {
        final int i1 = decodeString(hash);
        final Object action = $DECODE_CACHE[i1];
        if (!(action instanceof String)) {
            return (Method) action;
        }
        // owner class, method name, then parameter types and return type, separated by '\b'
        final String c = $DECODE_STRINGS[i1];
        int p = c.indexOf('\b');
        final Class cl = resolveClass(Long.parseLong(c.substring(0, p), 36));
        int p2 = c.indexOf('\b', ++p);
        final String name = c.substring(p, p2);
        p = p2;
        // Counts the separators after the one that ends the name; this equals the number of type
        // entries because each entry ends with a separator.
        int count = -1;
        do {
            count++;
            p2 = c.indexOf('\b', ++p2);
        } while (p2 > -1);
        Class[] parameters = new Class[count - 1];
        Class type = null;
        // cp starts just past the separator that ends the name; setting cp to tp and then
        // incrementing it skips each separator in turn.
        for (int i = 0, cp = p + 1; i < count; i++, cp++) {
            int tp = c.indexOf('\b', cp);
            // the last entry is the return type
            type = resolveClass(Long.parseLong(c.substring(cp, tp), 36));
            if (i < parameters.length) {
                parameters[i] = type;
            }
            cp = tp;
        }

        // First pass: methods declared on the owner and each superclass, matched on name, exact
        // return type and exact parameter classes.
        Class superCheck = cl;

        while (true) {
            Method mm = findDeclaredMethod(superCheck, name, type, parameters.length, parameters);
            if (mm != null) {
                $DECODE_CACHE[i1] = mm;
                return mm;
            }
            // Object is the end of the chain for classes.
            if (superCheck.getName().equals("java.lang.Object")) {
                break;
            }
            superCheck = superCheck.getSuperclass();
            if (superCheck == null) {
                resolveClass(248320417654854L);
                break;
            }
        }

        // no method found in super or super-super, we have to check interfaces if the method is defined there
        superCheck = cl;
        // Second pass: the interfaces of the owner and of each superclass, each searched
        // depth-first through findMethodRecursive.
        while (true) {
            Class[] interfaces = superCheck.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method mm = findMethodRecursive(interfaces[i], name, type, parameters.length, parameters);
                    if (mm != null) {
                        $DECODE_CACHE[i1] = mm;
                        return mm;
                    }
                }
            }

            if (superCheck.getName().equals("java.lang.Object")) {
                break;
            }
            superCheck = superCheck.getSuperclass();
            if (superCheck == null) {
                superCheck = resolveClass(248320417654854L);
            }
        }

        // Neither pass matched, so the RuntimeException message spells out the sought signature.
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchMethodException in ").append(cl.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');
        for (int i = 0; i < parameters.length;) {
            buf.append(parameters[i].getName());
            if (++i < parameters.length) {
                buf.append(", ");
            }
        }
        buf.append(')');
        throw new RuntimeException(buf.toString());
    }

    public void setName(String name) {
        this.name = name;
    }

    private static Class resolveClass(long hash) {
        // Loads the class with Class.forName on the decoded text and caches it; an
        // already-resolved slot, such as the preset int.class in slot 1, is returned without
        // loading.
        final int i = decodeString(hash);
        Object action = $DECODE_CACHE[i];
        try {
            if (action instanceof String) {
                Class cl = Class.forName($DECODE_STRINGS[i]);
                $DECODE_CACHE[i] = cl;
                return cl;
            }
        } catch (Exception e) {
            // Any load failure, for example ClassNotFoundException, becomes a RuntimeException
            // that carries only the exception's toString.
            throw new RuntimeException(e.toString());
        }
        return (Class) action;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * The slot index is the top 18 bits of the packed long (hash >>> 46). It returns at once if
     * the slot has decoded text or if its cache entry is no longer a String. Otherwise it builds a
     * six-value key from the long and XORs the cached characters with it into $DECODE_STRINGS. The
     * cache entry keeps its encoded String until a resolver replaces it.
     */
    private static int decodeString(long hash) {
        final int i = (int) (hash >>> 46);
        if ($DECODE_STRINGS[i] != null) {
            return i;
        }

        final Object p = $DECODE_CACHE[i];
        if (!(p instanceof String)) {
            return i;
        }

        int ms = 0;
        // The six bits starting at bit 42 pick a shift from this table; the value 63 falls to the
        // default.
        switch ((int) ((hash >>> 42) & 0x3f)) {
            case 0:
                ms = 20;
                break;
            case 1:
                ms = 21;
                break;
            case 2:
                ms = 3;
                break;
            case 3:
                ms = 58;
                break;
            case 4:
                ms = 60;
                break;
            case 5:
                ms = 57;
                break;
            case 6:
                ms = 31;
                break;
            case 7:
                ms = 49;
                break;
            case 8:
                ms = 62;
                break;
            case 9:
                ms = 52;
                break;
            case 10:
                ms = 8;
                break;
            case 11:
                ms = 10;
                break;
            case 12:
                ms = 18;
                break;
            case 13:
                ms = 17;
                break;
            case 14:
                ms = 55;
                break;
            case 15:
                ms = 53;
                break;
            case 16:
                ms = 61;
                break;
            case 17:
                ms = 7;
                break;
            case 18:
                ms = 29;
                break;
            case 19:
                ms = 19;
                break;
            case 20:
                ms = 56;
                break;
            case 21:
                ms = 14;
                break;
            case 22:
                ms = 28;
                break;
            case 23:
                ms = 43;
                break;
            case 24:
                ms = 36;
                break;
            case 25:
                ms = 38;
                break;
            case 26:
                ms = 47;
                break;
            case 27:
                ms = 15;
                break;
            case 28:
                ms = 0;
                break;
            case 29:
                ms = 9;
                break;
            case 30:
                ms = 39;
                break;
            case 31:
                ms = 48;
                break;
            case 32:
                ms = 32;
                break;
            case 33:
                ms = 25;
                break;
            case 34:
                ms = 37;
                break;
            case 35:
                ms = 33;
                break;
            case 36:
                ms = 51;
                break;
            case 37:
                ms = 2;
                break;
            case 38:
                ms = 16;
                break;
            case 39:
                ms = 35;
                break;
            case 40:
                ms = 12;
                break;
            case 41:
                ms = 23;
                break;
            case 42:
                ms = 27;
                break;
            case 43:
                ms = 46;
                break;
            case 44:
                ms = 24;
                break;
            case 45:
                ms = 63;
                break;
            case 46:
                ms = 40;
                break;
            case 47:
                ms = 26;
                break;
            case 48:
                ms = 5;
                break;
            case 49:
                ms = 34;
                break;
            case 50:
                ms = 59;
                break;
            case 51:
                ms = 41;
                break;
            case 52:
                ms = 22;
                break;
            case 53:
                ms = 42;
                break;
            case 54:
                ms = 30;
                break;
            case 55:
                ms = 44;
                break;
            case 56:
                ms = 6;
                break;
            case 57:
                ms = 54;
                break;
            case 58:
                ms = 13;
                break;
            case 59:
                ms = 4;
                break;
            case 60:
                ms = 11;
                break;
            case 61:
                ms = 45;
                break;
            case 62:
                ms = 1;
                break;
            default:
                ms = 50;
                break;
        }

        // The key comes from six 7-bit groups read from bit 35 down to bit 0, each minus the shift
        // and wrapped into 0..127. For example, a group of 5 with a shift of 20 gives −15, lifted
        // to 113.
        long b7 = 0x7f;
        long cp = 5;
        final int s0 = ms;
        int[] dm = new int[6];
        for (int i2 = 0; i2 < 6; i2++, cp--) {
            int dm1 = ((int) ((hash >>> (cp * 7)) & b7)) - s0;
            if (dm1 < 0) {
                dm1 += 128;
            }
            dm[i2] = dm1;
        }
        final char[] chars = ((String) p).toCharArray();

        // Characters are XORed with the key values in turn, cycling every six characters; a zero
        // key value stops decoding and leaves the remaining characters as they are.
        for (int i2 = 0; i2 < chars.length; i2++) {
            final int offset = dm[i2 % dm.length];
            if (offset == 0) {
                break;
            }
            final char ch = chars[i2];
            chars[i2] = (char) (ch ^ offset);
        }
        $DECODE_STRINGS[i] = new String(chars);
        return i;
    }

    /**
     * The first character of type selects the member kind. Four marker characters mean a field:
     * instance getter, instance setter, static getter or static setter, in the order tested. Any
     * other character means a method: 'é' virtual, 'U' static, and anything else findSpecial with
     * the declaring class as special caller. All lookups go through the lookup lk, so it must have
     * access to the member.
     */
    private static java.lang.invoke.MethodHandle createHandle(java.lang.invoke.MethodHandles.Lookup lk, java.lang.invoke.MutableCallSite site, String type, java.lang.invoke.MethodType callsite, long hash) {
        MethodHandle mh;
        Method m = null;
        Field ff = null;
        final char type2 = type.charAt(0);
        try {
            if (type2 == 'Ã' || type2 == 'ª' || type2 == '£' || type2 == 'ú') {
                ff = resolveField(hash);
                Class cl = ff.getDeclaringClass();
                String name = ff.getName();
                Class mt = ff.getType();

                if (type2 == 'Ã') {
                    mh = lk.findGetter(cl, name, mt);
                } else if (type2 == 'ª') {
                    mh = lk.findSetter(cl, name, mt);
                } else if (type2 == '£') {
                    mh = lk.findStaticGetter(cl, name, mt);
                } else { // ú
                    mh = lk.findStaticSetter(cl, name, mt);
                }
            } else { // method
                m = resolveMethod(hash);
                Class cl = m.getDeclaringClass();
                String name = m.getName();
                Class[] parameterClasses = m.getParameterTypes();
                MethodType methodType = MethodType.methodType(m.getReturnType(), parameterClasses);

                if (type2 == 'é') {
                    mh = lk.findVirtual(cl, name, methodType);
                } else if (type2 == 'U') {
                    mh = lk.findStatic(cl, name, methodType);
                } else {
                    mh = lk.findSpecial(cl, name, methodType, cl);
                }
            }

            // Inserts an ignored long as the last parameter, so the handle takes the same trailing
            // packed-long argument the call site passes.
            return MethodHandles.dropArguments(
                    mh,
                    callsite.parameterCount() - 1,
                    long.class
            );
        } catch (Exception e) {
            StringBuilder buf = new StringBuilder();
            // The message holds the exception class, the resolved field or method if there is one,
            // and the exception text.
            buf.append(e.getClass().getName()).append(" : ").append(ff != null ? ff.toString() : m != null ? m.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(buf.toString());
        }
    }

    public void setUuid(@Nullable UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Slot 1 is preset to int.class with its text already filled, so neither decoding nor
     * Class.forName runs for it; the other slots start as String cache entries.
     */
    private static void initDecodeTables() {
        $DECODE_CACHE[0] = "";
        $DECODE_CACHE[1] = int.class;
        $DECODE_STRINGS[1] = "java/lang/Integer";
        $DECODE_CACHE[2] = "";
        $DECODE_CACHE[3] = "";
        $DECODE_CACHE[4] = "";
    }

    static {
        // Runs at class initialisation, before any static lookup can read the tables.
        initDecodeTables();
    }

    /**
     * Package-private; stores every argument as given, with no null or range checks.
     */
    NamedRecord(@Nullable UUID uuid, long stamp, String name, boolean enabled, boolean visible, boolean locked) {
        this.uuid = uuid;
        this.stamp = stamp;
        this.name = name;
        this.enabled = enabled;
        this.visible = visible;
        this.locked = locked;
    }

    /**
     * The site's first target is the handle from bootstrapHandle0, whose type is bootstrapInvoke's
     * parameter list. It has the caller lookup, the site itself, the type string and the site type
     * bound in front, and the site's own arguments are collected into an Object[]. The first call
     * therefore resolves the member and retargets the site.
     */
    private static java.lang.invoke.CallSite createCallSite(java.lang.invoke.MethodHandles.Lookup lk, String type, java.lang.invoke.MethodType callsite) {
        MutableCallSite mcs = new MutableCallSite(callsite);
        // note lk is caller
        try {
            MethodHandle bootstrap = bootstrapHandle0();
            // Collects every call-site parameter, including the trailing packed long, into the
            // Object[] argument.
            MethodHandle cccs = bootstrap.asCollector(Object[].class, callsite.parameterCount());
            MethodHandle bootstrapSite = MethodHandles.insertArguments(cccs, 0, lk, mcs, type, callsite);
            // Casts to the exact site type, which a MutableCallSite target must have.
            MethodHandle mh = MethodHandles.explicitCastArguments(bootstrapSite, callsite);
            mcs.setTarget(mh);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + type + " : " + callsite.toString(), e);
        }
        return mcs;
    }

    public void setStamp(long stamp) {
        this.stamp = stamp;
    }

    @Contract("!null -> !null; null -> null")
    public static NamedRecord fromJson(@Nullable JsonElement input) {
        try {
            try {
                if (input == null || input.isJsonNull()) {
                    return null;
                }
            } catch (RecordParseException e) {
                throw passException(e);
            }
        } catch (RecordParseException e) {
            throw passException(e);
        }

        final JsonObject object = input.getAsJsonObject();

        @Nullable final String name = JsonFields.getString(object, stringSite0(9596, 332917780525228L));
        UUID uuid;
        try {
            // The UUID is parsed only when the first lookup found a string; otherwise uuid stays
            // null.
            uuid = name != null ? UUID.fromString(object.get(stringSite1(9597, 332917780525228L)).getAsString()) : null;
        } catch (RecordParseException e) {
            throw passException(e);
        }
        // The arguments follow the constructor order: uuid, stamp, name and the three flags.
        return new NamedRecord(
                uuid,
                object.get(stringSite2(9598, 332917780525228L)).getAsLong(), object.get(stringSite3(9599, 332917780525228L)).getAsString(), object.get(stringSite4(9600, 332917780525228L)).getAsBoolean(),
                object.get(stringSite5(9601, 332917780525228L)).getAsBoolean(), object.get(stringSite6(9602, 332917780525228L)).getAsBoolean()
        );
    }

    /**
     * Matches name and identical return type, then exact parameter count and identity of each
     * parameter class, with no assignability. The first match is returned in getDeclaredMethods
     * order, which the platform does not fix.
     */
    private static Method findDeclaredMethod(Class cl, String name, Class type, int parameterLength, Class[] parameters) {
        for (Method m : cl.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == type) {
                Class[] mp = m.getParameterTypes();
                if (mp.length == parameterLength) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterLength) {
                            return m;
                        }
                        if (mp[i] != parameters[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns its argument unchanged, so callers can write throw passException(e).
     */
    private static RecordParseException passException(RecordParseException e) {
        return e;
    }

    /**
     * Same depth-first interface walk as findFieldRecursive, but for methods with an exact
     * signature.
     */
    private static Method findMethodRecursive(Class cl, String name, Class type, int parameterLength, Class[] parameters) {
        Method mm = findDeclaredMethod(cl, name, type, parameterLength, parameters);
        if (mm != null) {
            return mm;
        }

        Class[] interfaces = cl.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                mm = findMethodRecursive(interfaces[i], name, type, parameterLength, parameters);
                if (mm != null) {
                    return mm;
                }
            }
        }
        return null;
    }

    public long getStamp() {
        return stamp;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any throwable, checked or not, leaves unwrapped; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Cached in cell 0. The first caller looks up a static handle on this class with
     * bootstrapType0. A lookup failure is turned into a LinkageError, stored in the cell and
     * rethrown by get on every later call, without retrying. keep's compare-and-set makes the
     * first stored result win when threads race.
     */
    private static MethodHandle bootstrapHandle0() {
        int idx = 0;
        CallSiteLinkage site = CallSiteLinkage.cells.get(idx);
        if (site == null) {
            try {
                MethodHandle dynamicInvoker = MethodHandles.lookup().findStatic(NamedRecord.class, "", bootstrapType0());
                site = CallSiteLinkage.keep(idx, dynamicInvoker, null);
            } catch (ReflectiveOperationException err) {
                site = CallSiteLinkage.keep(idx, null, CallSiteLinkage.failure(err));
            } catch (LinkageError site2) {
                site = CallSiteLinkage.keep(idx, null, site2);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType bootstrapType0() {
        // Matches bootstrapInvoke's parameter list and Object result.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }
    /**
     * Cell 1. On first use it calls the bootstrap from bootstrapHandle1 with this class's lookup,
     * a name and the (int, long) String type; CallSiteLinkage.site checks that the returned target
     * has that type. A link failure is stored and rethrown on each call.
     */
    private static String stringSite0(int idx, long key) {
        CallSiteLinkage csl = CallSiteLinkage.cells.get(1);
        if (csl == null) {
            try {
                MethodHandle method = bootstrapHandle1();
                csl = CallSiteLinkage.keep(1, CallSiteLinkage.site(method, MethodHandles.lookup(), "", bootstrapType2()), null);
            } catch (LinkageError site) {
                csl = CallSiteLinkage.keep(1, null, site);
            }
        }

        try {
            CallSite site2 = (CallSite) csl.get();
            // invokeExact needs this exact call shape, (int, long) returning String, which the
            // (String) cast supplies.
            return (String) site2.getTarget().invokeExact(idx, key);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 2; same caching as bootstrapHandle0, but for the standard bootstrap shape of
     * bootstrapType1.
     */
    private static MethodHandle bootstrapHandle1() {
        int idx = 2;
        CallSiteLinkage site = CallSiteLinkage.cells.get(idx);
        if (site == null) {
            try {
                MethodHandle dynamicInvoker = MethodHandles.lookup().findStatic(NamedRecord.class, "", bootstrapType1());
                site = CallSiteLinkage.keep(idx, dynamicInvoker, null);
            } catch (ReflectiveOperationException err) {
                site = CallSiteLinkage.keep(idx, null, CallSiteLinkage.failure(err));
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(idx, null, error);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType bootstrapType1() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType bootstrapType2() {
        // The type every stringSite target must have: an index and a packed key in, a String out.
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same as stringSite0, cached in cell 3.
     */
    private static String stringSite1(int idx, long key) {
        CallSiteLinkage csl = CallSiteLinkage.cells.get(3);
        if (csl == null) {
            try {
                MethodHandle method = bootstrapHandle1();
                csl = CallSiteLinkage.keep(3, CallSiteLinkage.site(method, MethodHandles.lookup(), "", bootstrapType2()), null);
            } catch (LinkageError site) {
                csl = CallSiteLinkage.keep(3, null, site);
            }
        }

        try {
            CallSite site2 = (CallSite) csl.get();
            return (String) site2.getTarget().invokeExact(idx, key);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Same as stringSite0, cached in cell 4.
     */
    private static String stringSite2(int idx, long key) {
        CallSiteLinkage csl = CallSiteLinkage.cells.get(4);
        if (csl == null) {
            try {
                MethodHandle method = bootstrapHandle1();
                csl = CallSiteLinkage.keep(4, CallSiteLinkage.site(method, MethodHandles.lookup(), "", bootstrapType2()), null);
            } catch (LinkageError site) {
                csl = CallSiteLinkage.keep(4, null, site);
            }
        }

        try {
            CallSite site2 = (CallSite) csl.get();
            return (String) site2.getTarget().invokeExact(idx, key);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Same as stringSite0, cached in cell 5.
     */
    private static String stringSite3(int idx, long key) {
        CallSiteLinkage csl = CallSiteLinkage.cells.get(5);
        if (csl == null) {
            try {
                MethodHandle method = bootstrapHandle1();
                csl = CallSiteLinkage.keep(5, CallSiteLinkage.site(method, MethodHandles.lookup(), "", bootstrapType2()), null);
            } catch (LinkageError site) {
                csl = CallSiteLinkage.keep(5, null, site);
            }
        }

        try {
            CallSite site2 = (CallSite) csl.get();
            return (String) site2.getTarget().invokeExact(idx, key);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Same as stringSite0, cached in cell 6.
     */
    private static String stringSite4(int idx, long key) {
        CallSiteLinkage csl = CallSiteLinkage.cells.get(6);
        if (csl == null) {
            try {
                MethodHandle method = bootstrapHandle1();
                csl = CallSiteLinkage.keep(6, CallSiteLinkage.site(method, MethodHandles.lookup(), "", bootstrapType2()), null);
            } catch (LinkageError site) {
                csl = CallSiteLinkage.keep(6, null, site);
            }
        }

        try {
            CallSite site2 = (CallSite) csl.get();
            return (String) site2.getTarget().invokeExact(idx, key);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Same as stringSite0, cached in cell 7.
     */
    private static String stringSite5(int idx, long key) {
        CallSiteLinkage csl = CallSiteLinkage.cells.get(7);
        if (csl == null) {
            try {
                MethodHandle method = bootstrapHandle1();
                csl = CallSiteLinkage.keep(7, CallSiteLinkage.site(method, MethodHandles.lookup(), "", bootstrapType2()), null);
            } catch (LinkageError site) {
                csl = CallSiteLinkage.keep(7, null, site);
            }
        }
        try {
            CallSite site2 = (CallSite) csl.get();
            return (String) site2.getTarget().invokeExact(idx, key);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Same as stringSite0, cached in cell 8.
     */
    private static String stringSite6(int idx, long key) {
        CallSiteLinkage csl = CallSiteLinkage.cells.get(8);
        if (csl == null) {
            try {
                MethodHandle method = bootstrapHandle1();
                csl = CallSiteLinkage.keep(8, CallSiteLinkage.site(method, MethodHandles.lookup(), "", bootstrapType2()), null);
            } catch (LinkageError site) {
                csl = CallSiteLinkage.keep(8, null, site);
            }
        }

        try {
            CallSite site2 = (CallSite) csl.get();
            return (String) site2.getTarget().invokeExact(idx, key);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }
    /**
     * Each holder keeps either a value or the LinkageError its linking raised. Cells 0 and 2 hold
     * bootstrap handles, and cells 1 and 3 to 8 hold the call sites of stringSite0 to stringSite6.
     */
    private static final class CallSiteLinkage {
        /**
         * Nine cells, indexes 0 to 8, each written once through keep.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // Installs only into an empty cell and then rereads it, so a thread that loses a race
            // gets the winner's holder and all threads share one result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A stored linking failure is thrown again on every access.
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap and requires a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object result = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class)arguments[2]).invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns the cause itself if it is already a LinkageError. Otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the matching
         * Error, and any other exception to IncompatibleClassChangeError. The new error's cause is
         * the exception's own cause, or the exception when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((Error)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        /**
         * Like sneakyThrow, it rethrows the throwable as is.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
