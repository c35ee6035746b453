/*
 * Defines a draggable node with five boolean flags that saves and restores its X/Y position as
 * JSON and measures the distance from that position to half of the scaled screen width or height.
 * Most of the class is a lazy linking layer. Entries in two static tables are decoded into class,
 * method or field descriptors and resolved by reflection. The results become method handles
 * installed on mutable call sites the first time each site runs. `CallLinkage` cells hold the
 * created call sites and bootstrap handles, or the `LinkageError` from creating them, so each slot
 * is built at most once and a failure repeats on every later use.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Sprite extends DragNode {
    /**
     * Per-instance flags; every one starts false in the constructor and changes only through its
     * setter, and `paused` has no setter in this class.
     */
    private boolean visible2;
    private boolean active2;
    private boolean locked;
    private boolean paused;
    private boolean dirty;

    /**
     * Class-wide value read by `getModeCode` and possibly set to 115 during class initialization;
     * it is shared by all instances.
     */
    private static int mode;
    /**
     * Parallel five-slot tables indexed by the slot taken from a lookup key: `cachedRefs` holds a
     * String entry until it is resolved and then the `Class`, `Method` or `Field`, while
     * `cachedNames` holds the decoded text once decoding has run.
     */
    private static final String[] cachedNames = new String[5];
    private static final Object[] cachedRefs = new Object[5];
    static {
        initTables();
        if (getMode() != 0) {
            setMode(115);
        }
    }

    /**
     * All five flags are set to false explicitly, so a new sprite is invisible, inactive,
     * unlocked, unpaused and clean.
     */
    public Sprite(String name) {
        this.visible2 = false;
        this.active2 = false;
        this.locked = false;
        this.paused = false;
        this.dirty = false;
    }

    @Override
    protected void moveBy(double dx, double dy) {
        super.moveBy(dx, dy);
    }

    /**
     * Always 2.0, because it delegates to `getDefaultScale`, which floors 2.5.
     */
    public double getScale() {
        return getDefaultScale();
    }

    public double getDefaultScale() {
        return Math.floor(2.5);
    }

    public boolean isVisible2() {
        return visible2;
    }

    public void setVisible2(boolean visible2) {
        this.visible2 = visible2;
    }

    public boolean isActive2() {
        return active2;
    }

    public void setActive2(boolean active2) {
        this.active2 = active2;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Extends the parent's JSON with the current X and Y as numbers; the two property keys come
     * from the linked string lookups, each called with its own token and a shared seed.
     */
    @Override
    public JsonObject toJson() {
        JsonObject obj = super.toJson();
        obj.addProperty(linkedString0(4460, 293844059198107L), Double.valueOf(getX()));
        obj.addProperty(linkedString1(4461, 293844059198107L), Double.valueOf(getY()));
        return obj;
    }

    @Override
    public void fromJson(JsonObject obj) {
        super.fromJson(obj);
        // A missing coordinate leaves the current value unchanged rather than resetting it, so
        // partial JSON restores only what it contains.
        Double x = JsonFields.getDouble(obj, linkedString2(4462, 293844059198107L));
        if (x != null) {
            setX(x.doubleValue());
        }
        Double y = JsonFields.getDouble(obj, linkedString3(4463, 293844059198107L));
        if (y != null) {
            setY(y.doubleValue());
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onLayout() {
    }

    @Override
    public void onTick() {
    }

    /**
     * Half the screen height in unscaled units, minus Y, minus 2.5, floored; for example a height
     * of 1080, a scale factor of 2 and Y = 100 give 270 - 100 - 2.5 = 167.5, returned as 167.0.
     */
    public double getRemainingTime() {
        return Math.floor(GameClient.getScreenHeight() / AppController.current.getDisplay().getScaleFactor() / 2.0 - getY() - 2.5);
    }

    /**
     * Same computation on the horizontal axis: half the screen width divided by the scale factor,
     * minus X, minus 2.5, then floored, so the result can be negative when X lies beyond that
     * point.
     */
    public double getRemainingFrames() {
        return Math.floor(GameClient.getScreenWidth() / AppController.current.getDisplay().getScaleFactor() / 2.0 - getX() - 2.5);
    }

    // Decodes the cached entry selected by the key in place and returns its slot.
    private static int decodeIndex(long key) {
        // The top bits of the key pick the table slot, so a key must put a value from 0 to 4 there
        // or the array access throws.
        int slot = (int) (key >>> 46);
        if (cachedNames[slot] != null) {
            return slot;
        }
        Object value = cachedRefs[slot];
        // Entries that already hold a resolved `Class`, `Method` or `Field` skip decoding, as does
        // an entry whose text was already decoded.
        if (!(value instanceof String)) {
            return slot;
        }
        // Six bits of the key (bits 42 to 47) pick one of 64 base offsets from the table below;
        // index 63 falls to the default.
        int idx = (int) (key >>> 42 & 0x3FL);
        int base;
        switch (idx) {
            case 0: base = 17; break;
            case 1: base = 3; break;
            case 2: base = 20; break;
            case 3: base = 10; break;
            case 4: base = 44; break;
            case 5: base = 59; break;
            case 6: base = 33; break;
            case 7: base = 21; break;
            case 8: base = 31; break;
            case 9: base = 13; break;
            case 10: base = 4; break;
            case 11: base = 36; break;
            case 12: base = 5; break;
            case 13: base = 19; break;
            case 14: base = 62; break;
            case 15: base = 56; break;
            case 16: base = 14; break;
            case 17: base = 37; break;
            case 18: base = 28; break;
            case 19: base = 50; break;
            case 20: base = 6; break;
            case 21: base = 63; break;
            case 22: base = 27; break;
            case 23: base = 18; break;
            case 24: base = 8; break;
            case 25: base = 39; break;
            case 26: base = 46; break;
            case 27: base = 57; break;
            case 28: base = 60; break;
            case 29: base = 47; break;
            case 30: base = 24; break;
            case 31: base = 43; break;
            case 32: base = 34; break;
            case 33: base = 29; break;
            case 34: base = 48; break;
            case 35: base = 25; break;
            case 36: base = 61; break;
            case 37: base = 12; break;
            case 38: base = 26; break;
            case 39: base = 16; break;
            case 40: base = 15; break;
            case 41: base = 23; break;
            case 42: base = 52; break;
            case 43: base = 55; break;
            case 44: base = 2; break;
            case 45: base = 1; break;
            case 46: base = 40; break;
            case 47: base = 9; break;
            case 48: base = 49; break;
            case 49: base = 22; break;
            case 50: base = 54; break;
            case 51: base = 11; break;
            case 52: base = 45; break;
            case 53: base = 35; break;
            case 54: base = 7; break;
            case 55: base = 58; break;
            case 56: base = 51; break;
            case 57: base = 42; break;
            case 58: base = 32; break;
            case 59: base = 0; break;
            case 60: base = 41; break;
            case 61: base = 30; break;
            case 62: base = 53; break;
            default: base = 38; break;
        }
        int[] keys = new int[6];
        for (int i = 0; i < keys.length; i++) {
            // Six 7-bit groups are taken from the key, highest first (bits 35-41 down to 0-6), and
            // each has the base subtracted modulo 128; for example a group of 10 with base 17
            // gives -7, which wraps to 121.
            int part = (int) (key >>> 7 * (5 - i) & 0x7FL);
            int adj = part - base;
            if (adj < 0) {
                adj += 128;
            }
            keys[i] = adj;
        }
        char[] data = ((String) value).toCharArray();
        for (int i = 0; i < data.length; i++) {
            // The six masks repeat over the characters in turn; a zero mask ends decoding, leaving
            // any later characters as stored.
            int mask = keys[i % keys.length];
            if (mask == 0) {
                break;
            }
            data[i] ^= mask;
        }
        // The decoded text is kept here while `cachedRefs` keeps the raw entry, so resolvers can
        // tell decoded-but-unresolved slots from resolved ones.
        cachedNames[slot] = new String(data);
        return slot;
    }

    /**
     * Slot 1 is seeded with both a resolved class and its name, so lookups of that slot return
     * `int.class` without decoding; the other four slots start as String entries to be decoded on
     * first use.
     */
    private static void initTables() {
        cachedRefs[0] = "";
        cachedRefs[1] = Integer.TYPE;
        cachedNames[1] = "java/lang/Integer";
        cachedRefs[2] = "";
        cachedRefs[3] = "";
        cachedRefs[4] = "";
    }

    /**
     * Returns the cached class for the key's slot, or decodes the name, loads it with
     * `Class.forName` and replaces the String entry so later calls skip the load.
     */
    private static Class<?> resolveClass(long key) {
        int slot = decodeIndex(key);
        Object value = cachedRefs[slot];
        Class<?> result;
        try {
            if (value instanceof String) {
                result = Class.forName(cachedNames[slot]);
                cachedRefs[slot] = result;
                return result;
            }
        } catch (Exception e) {
            // Any load failure becomes an unchecked exception carrying only the original's text,
            // not the original as cause.
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) value;
    }

    /**
     * Decoded text has the form owner, name, then one or more classes, separated by backspace
     * characters; each class is a base-36 key resolved through `resolveClass`, and each class
     * field after the name must end with a backspace.
     */
    private static Method resolveMethod(long key) {
        int slot = decodeIndex(key);
        Object value = cachedRefs[slot];
        if (!(value instanceof String)) {
            return (Method) value;
        }
        String text = cachedNames[slot];
        int offset = text.indexOf('\b');
        Class<?> owner = resolveClass(Long.parseLong(text.substring(0, offset), 36));
        offset++;
        int next = text.indexOf('\b', offset);
        String name = text.substring(offset, next);
        Class<?> retType = null;
        // Counts the backspaces after the name; each one ends one class, so with three of them
        // there are two parameters plus the return type.
        int paramCount = -1;
        int cursor = next;
        do {
            paramCount++;
            cursor++;
        } while ((cursor = text.indexOf('\b', cursor)) > -1);
        Class<?>[] types = new Class[paramCount - 1];
        next++;
        // The last encoded class is the return type, the ones before it are the parameters.
        for (int i = 0; i < paramCount; i++) {
            int stop = text.indexOf('\b', next);
            retType = resolveClass(Long.parseLong(text.substring(next, stop), 36));
            if (i < types.length) {
                types[i] = retType;
            }
            next = stop + 1;
        }
        // First pass walks the superclass chain from the owner up to `java.lang.Object`, matching
        // name, return type and every parameter type exactly; the first match is cached in the
        // slot.
        Class<?> cursor2 = owner;
        while (true) {
            Method found = findDeclaredMethod(cursor2, name, retType, types.length, types);
            if (found != null) {
                cachedRefs[slot] = found;
                return found;
            }
            if (cursor2.getName().equals("java.lang.Object")) {
                break;
            }
            cursor2 = cursor2.getSuperclass();
            // A null superclass means the walk started from a type with no superclass; the class
            // for the fixed key is resolved and the class walk ends there.
            if (cursor2 == null) {
                resolveClass(251720918503300L);
                break;
            }
        }
        // Second pass checks the interfaces of each class on the same chain, searching each
        // interface and its super-interfaces depth first.
        cursor2 = owner;
        while (true) {
            Class<?>[] ifaces = cursor2.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    Method found = findMethodInInterfaces(ifaces[i], name, retType, types.length, types);
                    if (found != null) {
                        cachedRefs[slot] = found;
                        return found;
                    }
                }
            }
            if (cursor2.getName().equals("java.lang.Object")) {
                break;
            }
            cursor2 = cursor2.getSuperclass();
            if (cursor2 == null) {
                // When the chain runs out, the walk continues from the class resolved by the fixed
                // key and stops once it reaches `java.lang.Object`.
                cursor2 = resolveClass(251720918503300L);
            }
        }
        // No match anywhere gives an unchecked exception naming owner, return type, method name
        // and parameter types in order.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner.getName())
                .append(' ').append(retType.getName()).append(' ')
                .append(name).append('(');
        for (int i = 0; i < types.length; i++) {
            sb.append(types[i].getName());
            if (i + 1 < types.length) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Decoded text is owner, name and field type separated by backspaces; unlike methods, the type
     * here runs to the end of the text with no trailing separator.
     */
    private static Field resolveField(long key) {
        int slot = decodeIndex(key);
        Object value = cachedRefs[slot];
        if (!(value instanceof String)) {
            return (Field) value;
        }
        String text = cachedNames[slot];
        int offset = text.indexOf('\b');
        Class<?> owner = resolveClass(Long.parseLong(text.substring(0, offset), 36));
        offset++;
        int next = text.indexOf('\b', offset);
        String name = text.substring(offset, next);
        Class<?> fieldType = resolveClass(Long.parseLong(text.substring(next + 1), 36));
        Class<?> cursor = owner;
        // At each class on the superclass chain, declared fields are checked before that class's
        // interfaces, so a class field wins over an interface constant with the same name and
        // type.
        while (true) {
            Field found = findDeclaredField(cursor, name, fieldType);
            if (found != null) {
                cachedRefs[slot] = found;
                return found;
            }
            Class<?>[] ifaces = cursor.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    Field via = findFieldInInterfaces(ifaces[i], name, fieldType);
                    if (via != null) {
                        cachedRefs[slot] = via;
                        return via;
                    }
                }
            }
            if (cursor.getName().equals("java.lang.Object")) {
                break;
            }
            cursor = cursor.getSuperclass();
            if (cursor == null) {
                cursor = resolveClass(251720918503300L);
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                .append(fieldType.getName()).append(' ').append(name);
        throw new RuntimeException(sb.toString());
    }

    /**
     * Matches on name and exact type identity, so a field whose type is only a subclass or
     * supertype of the requested one is not found.
     */
    private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Depth-first search of an interface and then its super-interfaces in declaration order; the
     * first hit wins.
     */
    private static Field findFieldInInterfaces(Class<?> iface, String name, Class<?> type) {
        Field direct = findDeclaredField(iface, name, type);
        if (direct != null) {
            return direct;
        }
        Class<?>[] ifaces = iface.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                Field found = findFieldInInterfaces(ifaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Requires the same name, an identical return type and an identical type at every parameter
     * position; the label lets one mismatched parameter skip straight to the next candidate.
     */
    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> retType, int paramCount, Class<?>[] paramTypes) {
        nextMethod:
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == retType) {
                Class<?>[] types = method.getParameterTypes();
                if (types.length != paramCount) {
                    continue;
                }
                for (int i = 0; i < paramCount; i++) {
                    if (types[i] != paramTypes[i]) {
                        continue nextMethod;
                    }
                }
                return method;
            }
        }
        return null;
    }

    /**
     * Same depth-first order as the field search: the interface's own methods first, then each
     * super-interface recursively.
     */
    private static Method findMethodInInterfaces(Class<?> iface, String name, Class<?> retType, int paramCount, Class<?>[] paramTypes) {
        Method direct = findDeclaredMethod(iface, name, retType, paramCount, paramTypes);
        if (direct != null) {
            return direct;
        }
        Class<?>[] ifaces = iface.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                Method found = findMethodInInterfaces(ifaces[i], name, retType, paramCount, paramTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static HookException wrapException(HookException e) {
        return e;
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int value) {
        mode = value;
    }

    /**
     * Returns 13 when the mode is 0 and 0 for any other value.
     */
    public static int getModeCode() {
        int m = getMode();
        try {
            if (m == 0) {
                return 13;
            }
            return 0;
        } catch (HookException e) {
            throw wrapException(e);
        }
    }

    /**
     * Builds this method's call site once, in cell 0, with type (int, long) to String;
     * `invokeExact` needs that exact type, which the int and long arguments and the String cast
     * supply.
     */
    private static String linkedString0(int token, long seed) {
        CallLinkage cell = CallLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0, CallLinkage.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                // A failure to link is stored in the cell instead of retried, so this and every
                // later call rethrow the same error from `get`.
                cell = CallLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(token, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String linkedString1(int token, long seed) {
        CallLinkage cell = CallLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(2, CallLinkage.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(token, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * The call site starts with a target that gathers all call arguments into an array and passes
     * them, after the bound lookup, site, name and type, to the handle from `siteBootstrap`; the
     * cast adapts that handle's Object result and argument types to the site's type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle invoker =
                    MethodHandles.insertArguments(siteBootstrap().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(invoker, type));
            return callSite;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(name).append(" : ").append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    // Resolves the real target on first call, then relinks the call site to it.
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            // The last call argument is the Long lookup key, so every call site using this path
            // must end with a long parameter.
            MethodHandle handle = resolveMethodHandle(lookup, callSite, name, type, ((Long) args[args.length - 1]).longValue());
            // Relinking makes later calls on this site go straight to the resolved handle instead
            // of through this resolver again.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call is still served here by spreading the collected arguments, including
            // the key, into the new handle.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // The first character of the name selects the kind of field or method access.
    private static MethodHandle resolveMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key) {
        // Codes 212, 109, 120 and 223 give instance getter, instance setter, static getter and
        // static setter handles for a field; 162 gives a virtual call, 206 a static call, and any
        // other code a special call with the owner as caller.
        char code = name.charAt(0);
        MethodHandle handle;
        Method m = null;
        Field field = null;
        try {
            if (code == 212 || code == 109 || code == 120 || code == 223) {
                field = resolveField(key);
                Class<?> owner = field.getDeclaringClass();
                String fn = field.getName();
                Class<?> ft = field.getType();
                if (code == 212) {
                    handle = lookup.findGetter(owner, fn, ft);
                } else if (code == 109) {
                    handle = lookup.findSetter(owner, fn, ft);
                } else if (code == 120) {
                    handle = lookup.findStaticGetter(owner, fn, ft);
                } else {
                    handle = lookup.findStaticSetter(owner, fn, ft);
                }
            } else {
                m = resolveMethod(key);
                Class<?> owner = m.getDeclaringClass();
                String mn = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (code == 162) {
                    handle = lookup.findVirtual(owner, mn, mt);
                } else if (code == 206) {
                    handle = lookup.findStatic(owner, mn, mt);
                } else {
                    handle = lookup.findSpecial(owner, mn, mt, owner);
                }
            }
            // A long parameter is appended and ignored, so the handle accepts the trailing key
            // that every call through the site still passes.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Failures, including those thrown by the resolvers, are rethrown unchecked with the
            // exception class, the member found so far or " null ", and the message.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() : m != null ? m.toString() : " null ");
            sb.append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Throws the given throwable unchanged, checked or not, through an unchecked generic cast; the
     * return type only lets callers write `throw rethrow(t)`, and it never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static MethodType stringSiteType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Cell 1 caches the static handle with the (Lookup, String, MethodType) to CallSite shape of
     * `bootstrapCallSite`; a reflective failure is converted to a `LinkageError` and cached like
     * any other.
     */
    private static MethodHandle callSiteBootstrap() {
        CallLinkage cell = CallLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(1, MethodHandles.lookup().findStatic(Sprite.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * Cell 3 caches the static handle with the (Lookup, MutableCallSite, String, MethodType,
     * Object[]) to Object shape of `invokeBootstrap`, used by every call site's first call.
     */
    private static MethodHandle siteBootstrap() {
        CallLinkage cell = CallLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(3, MethodHandles.lookup().findStatic(Sprite.class, "", siteType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallLinkage.keep(3, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallLinkage.keep(3, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType siteType() {
        Class<?>[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Same pattern as the other linked string methods but with cell 4; each method owns one cell,
     * so its call site is created at most once.
     */
    private static String linkedString2(int token, long seed) {
        CallLinkage cell = CallLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(4, CallLinkage.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(token, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Uses cell 5, the last of the six `CallLinkage` slots; slots 0, 2, 4 and 5 hold call sites
     * and 1 and 3 hold bootstrap handles.
     */
    private static String linkedString3(int token, long seed) {
        CallLinkage cell = CallLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(5, CallLinkage.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(token, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    // Lazily linked, once-only cells for call sites and method handles.
    private static final class CallLinkage {
        /**
         * Six slots, each filled at most once; a slot stays null until its first successful
         * `keep`.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int slot, Object value, LinkageError error) {
            CallLinkage created = new CallLinkage(value, error);
            // When two threads race, only the first store succeeds; both then return what is in
            // the slot, so the losing thread's value is discarded.
            cells.compareAndSet(slot, null, created);
            return cells.get(slot);
        }

        /**
         * A cell built from a failure throws that same error on every read, so a broken link fails
         * the same way each time instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap gets the lookup, name and type in that order; a result that is not a
         * `CallSite`, or whose target type differs from the requested type, is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two arguments with a Lookup first; its result is
         * passed through an identity handle for the class in the third argument, which checks it
         * against that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A `LinkageError` cause is returned as is; otherwise the exception is mapped to the
         * matching error (access, missing method or missing field) with
         * `IncompatibleClassChangeError` for anything else.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                LinkageError linkage = (LinkageError) e.getCause();
                return linkage;
            }
            LinkageError converted = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                converted = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original's cause when it has one, otherwise the
            // original exception itself.
            converted.initCause(e.getCause() == null ? e : e.getCause());
            return converted;
        }

        /**
         * Same unchecked rethrow as `rethrow`, used by the linked string methods so any throwable
         * from a call site reaches the caller unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
