/*
 * Holds an ordered map from UUID to ResourceRecord, built by fromJson from a JSON object and
 * printed by toString. The static code links members lazily: a long key selects a slot in
 * lookupValues and lookupNames, decryptName transforms that slot's text once, and resolveClass,
 * resolveField and resolveMethod parse it into a Class, Field or Method that replaces the text.
 * bootstrap builds a MutableCallSite whose first call goes through invokeBootstrap, which resolves
 * a handle from the key, relinks the site and runs it. CallSiteLinkage keeps linked handles, or
 * their linkage errors, in three atomic cells.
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

public class UuidEntryMap {
    /**
     * Backing map set by the constructor and returned as is by getEntries, so changes made through
     * either reference are seen by both.
     */
    private final Map<UUID, ResourceRecord> entries;

    UuidEntryMap(Map<UUID, ResourceRecord> map) {
        this.entries = map;
    }

    public Map<UUID, ResourceRecord> getEntries() {
        return this.entries;
    }

    /**
     * Per-slot cache indexed by the high bits of a key; a slot starts as text and is replaced by
     * the resolved Class, Field or Method after its first lookup, which the resolvers detect with
     * instanceof String.
     */
    private static final Object[] lookupValues = new Object[5];

    /**
     * Transformed text for each slot, filled by decryptName; a non-null entry means the slot has
     * already been transformed and is reused as is.
     */
    private static final String[] lookupNames = new String[5];

    /**
     * Returns null for a Java null or a JSON null, otherwise a map with one entry per object
     * member whose value ResourceRecord.fromJson turns into a non-null record. Each member name
     * must be UUID text or UUID.fromString throws IllegalArgumentException, and an element that is
     * not a JSON object makes getAsJsonObject throw.
     */
    @Nullable
    @Contract("!null -> !null; null -> null")
    public static UuidEntryMap fromJson(@Nullable JsonElement element) {
        try {
            try {
                if (element == null || element.isJsonNull()) {
                    return null;
                }
            } catch (HookException m) {
                throw passThrough(m);
            }
        } catch (HookException m) {
            throw passThrough(m);
        }
        JsonObject object = element.getAsJsonObject();
        // LinkedHashMap so iteration and toString follow the order of members in the JSON object.
        Map<UUID, ResourceRecord> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            ResourceRecord record = ResourceRecord.fromJson(entry.getValue());
            try {
                // entries that cannot be parsed are skipped
                if (record == null) {
                    continue;
                }
            } catch (HookException m) {
                throw passThrough(m);
            }
            map.put(UUID.fromString(entry.getKey()), record);
        }
        return new UuidEntryMap(map);
    }

    /**
     * Depth-first search of a type and then its superinterfaces, recursively, returning the first
     * field with the exact name and type; needed because getDeclaredFields on a class does not
     * list fields inherited from its interfaces.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field f = findDeclaredField(owner, name, type);
        if (f != null) return f;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findFieldInHierarchy(interfaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Matches by name and by identical field type (==), so a field declared with a subtype or
     * supertype of the requested type is not found.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();
        int len = fields.length;

        Field match;
        for (int i = 0; i < len; i++) {
            match = fields[i];
            if (match.getName().equals(name) && match.getType() == type) {
                return match;
            }
        }

        return null;
    }

    // Decodes the entry addressed by the key once and caches the result in lookupNames.
    private static int decryptName(long key) {
        // Bits 46 and up of the key select the slot.
        int index = (int) (key >>> 46);
        if (lookupNames[index] != null) {
            return index;
        }
        Object encryptedValue = lookupValues[index];
        if (!(encryptedValue instanceof String)) {
            return index;
        }
        int baseChar;
        // Bits 42 to 47 of the key (six bits, 0 to 63) pick a base offset from the table; only 63
        // falls to the default.
        switch ((int) ((key >>> 42) & 0x3f)) {
            case 0: baseChar = 13; break;
            case 1: baseChar = 57; break;
            case 2: baseChar = 19; break;
            case 3: baseChar = 26; break;
            case 4: baseChar = 33; break;
            case 5: baseChar = 51; break;
            case 6: baseChar = 23; break;
            case 7: baseChar = 27; break;
            case 8: baseChar = 48; break;
            case 9: baseChar = 37; break;
            case 10: baseChar = 7; break;
            case 11: baseChar = 39; break;
            case 12: baseChar = 9; break;
            case 13: baseChar = 22; break;
            case 14: baseChar = 61; break;
            case 15: baseChar = 35; break;
            case 16: baseChar = 63; break;
            case 17: baseChar = 6; break;
            case 18: baseChar = 24; break;
            case 19: baseChar = 47; break;
            case 20: baseChar = 25; break;
            case 21: baseChar = 38; break;
            case 22: baseChar = 31; break;
            case 23: baseChar = 30; break;
            case 24: baseChar = 55; break;
            case 25: baseChar = 36; break;
            case 26: baseChar = 20; break;
            case 27: baseChar = 56; break;
            case 28: baseChar = 32; break;
            case 29: baseChar = 34; break;
            case 30: baseChar = 4; break;
            case 31: baseChar = 8; break;
            case 32: baseChar = 17; break;
            case 33: baseChar = 49; break;
            case 34: baseChar = 0; break;
            case 35: baseChar = 18; break;
            case 36: baseChar = 3; break;
            case 37: baseChar = 41; break;
            case 38: baseChar = 29; break;
            case 39: baseChar = 15; break;
            case 40: baseChar = 28; break;
            case 41: baseChar = 60; break;
            case 42: baseChar = 5; break;
            case 43: baseChar = 53; break;
            case 44: baseChar = 40; break;
            case 45: baseChar = 10; break;
            case 46: baseChar = 1; break;
            case 47: baseChar = 54; break;
            case 48: baseChar = 62; break;
            case 49: baseChar = 58; break;
            case 50: baseChar = 21; break;
            case 51: baseChar = 43; break;
            case 52: baseChar = 50; break;
            case 53: baseChar = 14; break;
            case 54: baseChar = 11; break;
            case 55: baseChar = 2; break;
            case 56: baseChar = 16; break;
            case 57: baseChar = 46; break;
            case 58: baseChar = 42; break;
            case 59: baseChar = 44; break;
            case 60: baseChar = 52; break;
            case 61: baseChar = 59; break;
            case 62: baseChar = 45; break;
            default: baseChar = 12;
        }
        final int len = 6;
        // Six 7-bit groups from the low 42 bits, highest group first, each reduced by the base and
        // wrapped into 0..127; for example a group of 5 with base 13 gives 5 - 13 + 128 = 120.
        int[] xorKey = new int[6];
        for (int i = 0; i < len; i++) {
            int part = (int) ((key >>> (7 * (5 - i))) & 0x7f) - baseChar;
            if (part < 0) part += 128;
            xorKey[i] = part;
        }
        char[] chars = ((String) encryptedValue).toCharArray();
        // Characters are XORed with the key parts in turn, cycling every six characters; the first
        // zero part stops the loop and leaves that character and all later ones unchanged, so if
        // the first group equals the base the text stays as it was.
        for (int i = 0; i < chars.length; i++) {
            int xorPart = xorKey[i % xorKey.length];
            if (xorPart == 0) break;
            chars[i] = (char) (chars[i] ^ xorPart);
        }
        // Storing the result makes later calls for this slot return at the early check above
        // without repeating the transform.
        lookupNames[index] = new String(chars);
        return index;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String desc, MethodType targetType, long token) {
        // The first character of desc chooses the handle kind: four characters select instance or
        // static field getters and setters, 'ó' a virtual method, 'þ' a static method, and any
        // other character a special (non-virtual) call on the declaring class.
        char handleType = desc.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle handle = null;
        try {
            int switchVal = handleType;
            switch (switchVal) {
                case 'j':
                case '¥':
                case 'Ã':
                case 'Ù':
                    field = resolveField(token);
                    Class FdeclaringClass = field.getDeclaringClass();
                    String fieldName = field.getName();
                    Class fieldType = field.getType();
                    switch (switchVal) {
                        case 'j':
                            handle = caller.findGetter(FdeclaringClass, fieldName, fieldType);
                            break;
                        case '¥':
                            handle = caller.findSetter(FdeclaringClass, fieldName, fieldType);
                            break;
                        case 'Ã':
                            handle = caller.findStaticGetter(FdeclaringClass, fieldName, fieldType);
                            break;
                        default:
                            handle = caller.findStaticSetter(FdeclaringClass, fieldName, fieldType);
                            break;
                    }
                    break;
                case 'ó':
                case 'þ':
                default:
                    method = resolveMethod(token);
                    Class MdeclaringClass = method.getDeclaringClass();
                    String methodName = method.getName();
                    MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                    switch (switchVal) {
                        case 'ó':
                            handle = caller.findVirtual(MdeclaringClass, methodName, methodType);
                            break;
                        case 'þ':
                            handle = caller.findStatic(MdeclaringClass, methodName, methodType);
                            break;
                        default:
                            handle = caller.findSpecial(MdeclaringClass, methodName, methodType, MdeclaringClass);
                            break;
                    }
            }
            // The call site passes the long key as its last argument; inserting an ignored long
            // parameter at that position lines the member's handle up with the site's parameter
            // list.
            handle = MethodHandles.dropArguments(handle, targetType.parameterCount() - 1, long.class);
        } catch (Exception e1) {
            // Any lookup failure is rethrown unchecked with the exception class, the field or
            // method being looked up if resolution got that far, and the original exception text.
            String available = "";
            if (field != null) {
                available = available + field.toString();
            } else if (method != null) {
                available = available + method.toString();
            } else {
                available = available + " null ";
            }
            throw new RuntimeException(e1.getClass().getName() + " : " + available + " : " + e1.toString());
        }
        return handle;
    }

    /**
     * The site's first target is the handle from bootstrapHandle with caller, site, desc and type
     * bound in front and every call argument collected into one Object[], cast to the site's type;
     * the first invocation then replaces that target with the resolved member.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String desc, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle resolver = MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, desc, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(resolver, type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + desc + " : " + type.toString(), e);
        }
        return callSite;
    }

    /**
     * Returns its argument unchanged so catch blocks can write throw passThrough(m).
     */
    private static HookException passThrough(HookException m) {
        return m;
    }

    /**
     * Resolves a field from slot text holding owner key, name and type key separated by '\b', the
     * keys being base-36 longs (for example "1z" parses to 71) that resolveClass turns into
     * classes. Each class up the superclass chain is searched, first its declared fields and then
     * its superinterfaces depth-first, and the method throws a RuntimeException once
     * java.lang.Object has been searched without a match.
     */
    private static Field resolveField(long key) {
        int index = decryptName(key);
        Object cached = lookupValues[index];
        if (cached instanceof String) {
            Class owner;
            Class fieldType;
            String data = lookupNames[index];
            int pos = 0;
            int end = data.indexOf('\b', pos);
            owner = resolveClass(Long.parseLong(data.substring(pos, end), 36));
            pos = end + 1;
            end = data.indexOf('\b', pos);
            String name = data.substring(pos, end);
            pos = end + 1;
            fieldType = resolveClass(Long.parseLong(data.substring(pos), 36));
            Class cls = owner;
            Field field = null;
            while (true) {
                field = findDeclaredField(cls, name, fieldType);
                if (field != null) break;
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInHierarchy(interfaces[i], name, fieldType);
                        if (field != null) break;
                    }
                }
                if (field != null) break;
                if (!cls.getName().equals("java.lang.Object")) {
                    cls = cls.getSuperclass();
                    if (cls == null) {
                        // getSuperclass returns null for interfaces and primitives; the walk then
                        // continues from the class resolved by this fixed key.
                        cls = resolveClass(262254947058857L);
                    }
                } else {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(msg.toString());
                }
            }
            // The resolved Field replaces the text in lookupValues, so later keys for this slot
            // return it without parsing.
            cached = field;
            lookupValues[index] = cached;
        }
        return (Field) cached;
    }

    /**
     * Resolves a method from slot text laid out as owner key, name, then one key per parameter and
     * a final return-type key, each followed by '\b'. Declared methods up the superclass chain are
     * tried first, then the superinterfaces of each class in the chain; a found Method is cached
     * in lookupValues, and a miss raises a RuntimeException naming the full signature.
     */
    private static Method resolveMethod(long key) {
        int index = decryptName(key);
        Object cached = lookupValues[index];
        if (cached instanceof String) {
            String data = lookupNames[index];
            int end = data.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(data.substring(0, end), 36));
            int pos = end + 1;
            end = data.indexOf('\b', pos);
            String name = data.substring(pos, end);
            // number of type keys after the name: parameters followed by the return type
            int count = -1;
            // Counting starts at the separator after the name: for owner\bname\bP\bR\b the loop
            // finds the separators after P and R, so count is 2 and paramCount is 1.
            int scan = end;
            do {
                count++;
                scan++;
            } while ((scan = data.indexOf('\b', scan)) > -1);
            int paramCount = count - 1;
            Class[] paramTypesArray = new Class[paramCount];
            Class returnType = null;
            pos = end + 1;
            for (int i = 0; i < count; i++) {
                int next = data.indexOf('\b', pos);
                // returnType takes each parsed class in turn and ends holding the last one, the
                // return type; the earlier ones also fill the parameter array.
                returnType = resolveClass(Long.parseLong(data.substring(pos, next), 36));
                if (i < paramCount) {
                    paramTypesArray[i] = returnType;
                }
                pos = next + 1;
            }
            Class cls = owner;
            while (true) {
                Method method = findDeclaredMethod(cls, name, returnType, paramCount, paramTypesArray);
                if (method != null) {
                    lookupValues[index] = method;
                    return method;
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cls = cls.getSuperclass()) == null) {
                    resolveClass(262254947058857L);
                    break;
                }
            }
            cls = owner;
            while (true) {
                Class[] ifaces = cls.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method method = findMethodInHierarchy(ifaces[i], name, returnType, paramCount, paramTypesArray);
                        if (method != null) {
                            lookupValues[index] = method;
                            return method;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cls = cls.getSuperclass()) == null) {
                    cls = resolveClass(262254947058857L);
                }
            }
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                msg.append(paramTypesArray[i].getName());
                i++;
                if (i < paramCount) {
                    msg.append(", ");
                }
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        }
        return (Method) cached;
    }

    /**
     * Exact match on name, return type and each parameter type by identity, looking only at
     * methods cls itself declares, so callers walk the hierarchy; paramTypes must hold at least
     * paramCount entries.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = cls.getDeclaredMethods();
        int len = methods.length;

        Method match;
        for (int i = 0; i < len; i++) {
            match = methods[i];
            if (match.getName().equals(name) && match.getReturnType() == returnType) {
                Class[] parameterTypes = match.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    boolean isEqual = true;
                    for (int i2 = 0; i2 < paramCount; i2++) {
                        if (parameterTypes[i2] != paramTypes[i2]) {
                            isEqual = false;
                            break;
                        }
                    }
                    if (isEqual) {
                        return match;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public String toString() {
        // The map's own toString output is framed by text from textSite and a closing brace.
        return textSite(3219, 346401264778772L) + this.entries + '}';
    }

    /**
     * The trailing argument is the long key used to resolve the member; the site is relinked to
     * the cast handle so later calls skip resolution, and this first call runs the handle once
     * with the collected arguments spread back out. Failures are rethrown unwrapped through
     * rethrow.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup caller, final MutableCallSite callSite, final String desc, final MethodType targetType, final Object[] args) {
        Object result;
        try {
            MethodHandle handle = resolveHandle(caller, callSite, desc, targetType, ((Long) args[args.length - 1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, targetType));
            result = handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
        return result;
    }

    /**
     * Returns the slot's cached Class, or loads it with Class.forName from the transformed text
     * and caches it; a load failure becomes a RuntimeException carrying the original exception's
     * text.
     */
    private static Class resolveClass(long key) {
        int index = decryptName(key);
        Object cached = lookupValues[index];
        Class c;
        if (cached instanceof String) {
            try {
                c = Class.forName(lookupNames[index]);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
            cached = c;
            lookupValues[index] = cached;
        } else {
            c = (Class) cached;
        }
        return c;
    }

    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method m = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (m != null) return m;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Throws any Throwable, checked or not, without wrapping it, because the cast to T is erased;
     * the declared return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable fragment) throws T {
        throw (T) fragment;
    }

    /**
     * Looks up the bootstrap target once and shares it through cell 0; a lookup failure is stored
     * as a LinkageError, so every later call rethrows that error instead of retrying.
     * bootstrapType gives the same parameter list as invokeBootstrap.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(UuidEntryMap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e2) {
                linkage = CallSiteLinkage.keep(0, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] fill = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, fill);
    }

    /**
     * Links cell 1 to a CallSite made by invoking the handle from textBootstrapHandle with this
     * class's lookup and textType, then calls its target with invokeExact, which needs the target
     * type to be exactly (int, long) to String; site checks this before the site is cached. Errors
     * from the target escape unwrapped through pass.
     */
    private static String textSite(int opcode, long id) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, CallSiteLinkage.site(textBootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(opcode, id);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same caching scheme as bootstrapHandle, using cell 2 and textBootstrapType, the standard
     * bootstrap shape taking Lookup, String and MethodType and returning a CallSite.
     */
    private static MethodHandle textBootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(UuidEntryMap.class, "", textBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e2) {
                linkage = CallSiteLinkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType textBootstrapType() {
        Class<?>[] fill = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, fill);
    }

    private static MethodType textType() {
        Class<?>[] fill = { int.class, long.class };
        return MethodType.methodType(String.class, fill);
    }

    static {
        initConstants();
    }

    /**
     * Slot 1 starts resolved as int.class with its text already set, so decryptName returns at
     * once and resolveClass skips Class.forName for it; the other slots start as text.
     */
    private static void initConstants() {
        lookupValues[0] = "";
        lookupValues[1] = int.class;
        lookupNames[1] = "java/lang/Integer";
        lookupValues[2] = "";
        lookupValues[3] = "";
        lookupValues[4] = "";
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; cells has one slot per
     * lazily linked item: 0 the bootstrap handle, 1 the text call site, 2 the text bootstrap
     * handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        final Object value;

        final LinkageError error;

        CallSiteLinkage(final Object v, final LinkageError e) {
            this.value = v;
            this.error = e;
        }

        /**
         * compareAndSet from null means the first stored result wins when callers race, and every
         * caller gets that stored result back even if its own value differed.
         */
        static CallSiteLinkage keep(final int i, final Object v, final LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteLinkage(v, e));
            return cells.get(i);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails each use the same way.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Runs a bootstrap handle with the given arguments and accepts the result only if it is a
         * CallSite whose target type equals args[2]; Errors pass through, anything else becomes a
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle b, final Object... args) {
            try {
                final Object res = b.invokeWithArguments(args);
                if (!(res instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) res).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return res;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle b, final Object... args) {
            try {
                if (b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(b.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup exception to the matching linkage error (access, method or
         * field, otherwise IncompatibleClassChangeError), returning a LinkageError cause directly
         * and otherwise chaining the cause or the exception itself.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError v = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                v = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                v = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                v = new NoSuchFieldError(e.getMessage());
            v.initCause(e.getCause() == null ? e : e.getCause());
            return v;
        }

        /**
         * Same unwrapped rethrow as rethrow, used by textSite for failures from the linked target.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
