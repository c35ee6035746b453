/*
 * Reads typed values out of Gson objects and arrays, giving null, false or an empty string when a
 * member is absent, JSON null or the wrong shape, and gathers numeric array entries into integer
 * lists with optional remapping through ValueMapper. getElement filters missing and null members,
 * getValue adds a primitive check, and each public getter supplies only the conversion. A second
 * layer links strings, classes, fields and methods at run time: decodeIndex XOR-decodes linkCache
 * strings into decodedNames, the resolve methods cache the resolved objects back in linkCache, and
 * bootstrap with invokeLinked binds them into MutableCallSite targets.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * All members are static, and the link methods rely on the static initializer having filled
 * decodedNames and linkCache first.
 */
public class JsonFields {

    @Nullable
    public static Integer getInteger(JsonObject object, String name) {
        // Gson's getAsInt parses string primitives, so a member like "abc" throws
        // NumberFormatException instead of giving null; only absent, JSON null and non-primitive
        // members return null.
        return getValue(object, name, JsonPrimitive::getAsInt);
    }

    @Nullable
    public static Short getShort(JsonObject object, String name) {
        // Follows the same null rules as getInteger; any narrowing to short happens inside Gson's
        // conversion.
        return getValue(object, name, JsonPrimitive::getAsShort);
    }

    @Nullable
    public static Long getLong(JsonObject object, String name) {
        return getValue(object, name, JsonPrimitive::getAsLong);
    }

    @Nullable
    public static Double getDouble(JsonObject object, String name) {
        return getValue(object, name, JsonPrimitive::getAsDouble);
    }

    @Nullable
    public static Boolean getBoolean(JsonObject object, String name) {
        // Gson's getAsBoolean parses non-boolean primitives from their text, so the string "TRUE"
        // gives true while the number 1 gives false.
        return getValue(object, name, JsonPrimitive::getAsBoolean);
    }

    public static boolean getBooleanValue(JsonObject object, String name) {
        // Unboxing happens only after the null check, so absent and JSON null members read as
        // false rather than throwing.
        Boolean value = getBoolean(object, name);
        return value != null && value;
    }

    @Nullable
    public static String getString(JsonObject object, String name) {
        // Numbers and booleans are primitives too, so 42 comes back as "42"; objects and arrays
        // give null.
        return getElement(object, name, element ->
                element.isJsonPrimitive() ? element.getAsString() : null);
    }

    @Nullable
    public static JsonObject getJsonObject(JsonObject object, String name) {
        return getElement(object, name, element ->
                element.isJsonObject() ? element.getAsJsonObject() : null);
    }

    @Nullable
    public static JsonArray getJsonArray(JsonObject object, String name) {
        return getElement(object, name, element ->
                element.isJsonArray() ? element.getAsJsonArray() : null);
    }

    @Nullable
    private static <T> T getValue(JsonObject object, String name, Function<JsonPrimitive, T> mapper) {
        // Wrapping the mapper here means each typed conversion only ever receives a primitive,
        // never an object or array.
        return getElement(object, name, element -> {
            if (!element.isJsonPrimitive()) return null;
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            return mapper.apply(primitive);
        });
    }

    @Nullable
    private static <T> T getElement(JsonObject object, String name, Function<JsonElement, T> mapper) {
        // Gson returns null for an absent member and a JsonNull for an explicit null; both stop
        // here, so no mapper ever has to handle either case.
        JsonElement element = object.get(name);
        if (element == null || element.isJsonNull()) return null;
        return mapper.apply(element);
    }

    @Nullable
    public static String getDecodedStringOrNull(JsonObject object, String name) {
        String value = getString(object, name);
        // TextCodec.decode is reached only for primitive values, so a missing or null member never
        // reaches the decoder.
        if (value == null) return null;
        return TextCodec.decode(value);
    }

    public static String getDecodedStringOrEmpty(JsonObject object, String name) {
        // Absent and JSON null members give the empty string, so callers never receive null from
        // this method.
        if (object.get(name) == null || object.get(name).isJsonNull()) return "";
        String decoded = object.get(name).getAsString();
        // Only text that begins with the decodeStringA prefix is decoded; any other value is
        // returned exactly as stored.
        if (decoded.startsWith(decodeStringA(9120, 348509743954087L))) {
            // split treats the decodeStringB result as a regular expression, and index 1 takes the
            // segment between its first and second match, so the text must contain at least one
            // match.
            decoded = TextCodec.decode(decoded.split(decodeStringB(9121, 348509743954087L))[1]);
        }
        return decoded;
    }

    @Nullable
    public static UUID getUuid(JsonObject object, String name) {
        String string = getString(object, name);
        if (string == null) return null;
        // Malformed UUID text is reported as null instead of propagating IllegalArgumentException,
        // so callers see bad and missing values alike.
        try {
            return UUID.fromString(string);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Null entries, nested objects or arrays, strings and booleans are all skipped; only number
     * primitives are kept, narrowed by getAsInt.
     */
    public static List<Integer> getIntegers(JsonArray array) {
        List<Integer> list = new ArrayList<>();
        for (JsonElement element : array) {
            if (element.isJsonNull()) continue;
            if (!element.isJsonPrimitive()) continue;
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (!primitive.isNumber()) continue;
            list.add(primitive.getAsInt());
        }
        return list;
    }

    /**
     * Zero is dropped both before and after mapping, only positive values are remapped, and 27 is
     * dropped after mapping. With remap false, [0, 5, -3, 27] gives [5, -3]; with remap true, -3
     * is kept unmapped and 5 is kept unless ValueMapper turns it into 0 or 27.
     */
    public static List<Integer> getIntegers(JsonArray array, boolean remap) {
        List<Integer> values = getIntegers(array);
        List<Integer> result = new ArrayList<>();
        for (Integer value : values) {
            if (value.intValue() == 0) continue;
            if (remap && value.intValue() > 0) {
                value = ValueMapper.map(value);
            }
            if (value.intValue() == 0) continue;
            if (value.intValue() == 27) continue;
            result.add(value);
        }
        return result;
    }

    /**
     * Decoded text for each slot, filled lazily by decodeIndex; it shares its index with
     * linkCache, so both arrays must keep the same length.
     */
    private static final String[] decodedNames;
    // holds encoded strings until they are resolved to a Class, Method or Field
    private static final Object[] linkCache = new Object[5];

    /**
     * Mode value read by getMode and written by setMode; it starts at zero as an ordinary static
     * int.
     */
    private static int status;

    static {
        // decodedNames must be allocated before initStrings runs, because initStrings writes slot
        // 1 of it.
        decodedNames = new String[5];
        initStrings();
        if (getMode()!=0)
            setMode(60);
    }

    /**
     * The call site is built once and kept in cell 0; if building it fails with a LinkageError,
     * that error is cached instead, and every later call rethrows it through target().
     */
    private static String decodeStringA(int idx, long dKey) {
        CallSiteLink link = CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLink.putSafe(0, CallSiteLink.callLinkSite(getClinit(), MethodHandles.lookup(), "", decodeUtf8Base64Type()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.putSafe(0, null, error);
            }
        }
        try {
            // invokeExact demands the exact (int, long)String type that decodeUtf8Base64Type
            // declares, so the String cast and the primitive argument types must not change.
            return (String) ((CallSite) link.target()).getTarget().invokeExact(idx, dKey);
        } catch (Throwable thrown) {
            throw CallSiteLink.rethrow(thrown);
        }
    }

    /**
     * Same steps as decodeStringA but with its own cell 2, so the two decoders link independent
     * call sites.
     */
    private static String decodeStringB(int idx, long dKey) {
        CallSiteLink link = CallSiteLink.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLink.putSafe(2, CallSiteLink.callLinkSite(getClinit(), MethodHandles.lookup(), "", decodeUtf8Base64Type()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.putSafe(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.target()).getTarget().invokeExact(idx, dKey);
        } catch (Throwable thrown) {
            throw CallSiteLink.rethrow(thrown);
        }
    }

    /**
     * Looks up a static handle of this class with the bootstrap signature and keeps it, or the
     * LinkageError that lookup produced, in cell 1 for reuse.
     */
    private static MethodHandle getClinit() {
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLink.putSafe(1, MethodHandles.lookup().findStatic(JsonFields.class, "", bsiType()), null);
            } catch (ReflectiveOperationException error) {
                link = CallSiteLink.putSafe(1, null, CallSiteLink.reflectionError(error));
            } catch (LinkageError error) {
                link = CallSiteLink.putSafe(1, null, error);
            }
        }
        return (MethodHandle) link.target();
    }

    public static int getStatusCode() {
        // Returns 107 when the mode is zero and 0 for any other mode.
        return getMode()==0?107:0;
    }

    public static int getMode() {
        return status;
    }

    public static void setMode(int status) {
        JsonFields.status = status;
    }

    /**
     * The first target collects every call argument into an Object array and prepends lookup,
     * site, name and type, so the first call lands in invokeLinked. For a call type (int,
     * long)String the collector gathers both arguments into an Object[2], and
     * explicitCastArguments adapts the Object result back to String.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String callName, MethodType callType) {
        MutableCallSite site = new MutableCallSite(callType);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
                    invokeLinked().asCollector(Object[].class, callType.parameterCount()), 0, lookup, site, callName, callType), callType));
            return site;
        }catch (Exception e) {
            // The failure message carries the call name and type so a broken link can be traced to
            // its call.
            throw new RuntimeException(new StringBuilder().append("")
                    .append(" : ").append(callName).append(" : ").append(callType.toString()).toString(), e);

        }
    }

    /**
     * The last argument must be the boxed long key. The site target is replaced before this first
     * call runs, so later calls go straight to the resolved member without linking again.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String callName, MethodType callType, Object[] args) {
        try {
            long key = (Long)args[args.length - 1];
            MethodHandle handle = constructCallableMethod(lookup, site, callName, callType, key);
            site.setTarget(MethodHandles.explicitCastArguments(handle, callType));
            // The resolved handle still accepts the dropped trailing long, so spreading all args,
            // key included, matches its arity.
            Object result = handle.asSpreader(Object[].class, args.length).invoke(args);
            return result;
        } catch (Throwable thrown) {
            // throwUnchecked passes checked exceptions through unwrapped, so callers see the
            // original throwable.
            throw throwUnchecked(thrown);
        }
    }

    /**
     * Keeps the handle to the linking method with the bssType signature, or the LinkageError from
     * looking it up, in cell 3.
     */
    private static MethodHandle invokeLinked() {
        CallSiteLink link = CallSiteLink.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLink.putSafe(3, MethodHandles.lookup().findStatic(JsonFields.class, "", bssType()), null);
            } catch (ReflectiveOperationException error) {
                link = CallSiteLink.putSafe(3, null, CallSiteLink.reflectionError(error));
            } catch (LinkageError error) {
                link = CallSiteLink.putSafe(3, null, error);
            }
        }
        return (MethodHandle) link.target();
    }

    /**
     * The cast to T is erased at run time, so any Throwable escapes unchanged; the
     * RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The first character of callName selects the access: 'F' instance getter, 'É' instance
     * setter, 'ä' static getter, 'q' static setter, 'ì' virtual call, 'p' static call, and any
     * other character a special call with the declaring class as caller.
     */
    private static MethodHandle constructCallableMethod(MethodHandles.Lookup lookup, MutableCallSite site, String callName, MethodType callType, long hashData) {

        Field field = null;
        Method method = null;

        try {

            MethodHandle handle;
            char prefix = callName.charAt(0);

            if (prefix == 'F' || prefix == 'É' || prefix == 'ä' || prefix =='q') {

                field = resolveField(hashData);

                Class cDec = field.getDeclaringClass();
                String name = field.getName();
                Class cPar = field.getType();

                if (prefix == 'F') {
                    handle = lookup.findGetter(cDec, name, cPar);
                } else if (prefix == 'É') {
                    handle = lookup.findSetter(cDec, name, cPar);
                } else if (prefix == 'ä'){
                    handle = lookup.findStaticGetter(cDec, name, cPar);
                } else {
                    handle = lookup.findStaticSetter(cDec, name, cPar);
                }

            } else {

                method = resolveMethod(hashData);

                Class cDec = method.getDeclaringClass();
                String name = method.getName();
                MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (prefix=='ì') {
                    handle = lookup.findVirtual(cDec, name, mtype);
                } else if (prefix=='p') {
                    handle = lookup.findStatic(cDec, name, mtype);
                } else {
                    handle = lookup.findSpecial(cDec, name, mtype, cDec);
                }
            }

            // For a call type (int, long)String and a resolved static (int)String, dropping a long
            // at position 1 yields (int, long)String, so the key is accepted and ignored.
            return MethodHandles.dropArguments(handle, callType.parameterCount()-1, long.class);  // ignore the trailing long key

        } catch (Exception e) {
            StringBuilder msg = new StringBuilder();
            // The message names the field or method if resolution got that far, or " null " if it
            // failed earlier.
            Object o2 = field != null ? field : ( method != null ? method : " null ");
            msg.append(e.getClass().getName()).append(" : ").append(o2.toString()).append(" : ").append(e.toString());
            throw new RuntimeException(msg.toString());
        }
    }


    /**
     * The decoded text is a base-36 class reference, a backspace, the field name, a backspace and
     * a base-36 type reference. For "abc\bname\bxyz", p1 is 3, p2 is 8, the name is "name" and
     * "xyz" is the type reference. The search climbs the superclass chain, trying declared fields
     * and then interfaces at each level, and caches the first hit in linkCache.
     */
    private static Field resolveField(long hashData) {

        int idx = decodeIndex(hashData);
        Object b = linkCache[idx];
        Field field;

        // A slot that no longer holds a String already holds the resolved Field, which is returned
        // directly.
        if (b instanceof String) {
            String s = decodedNames[idx];
            int p1 = s.indexOf(8);
            int p2 = s.indexOf(8, p1 + 1);
            int p2p = p2 + 1;
            Class<?> cDec = resolveClass(Long.parseLong(s.substring(0, p1), 36));
            String name = s.substring(p1 + 1, p2);
            Class<?> cPar = resolveClass(Long.parseLong(s.substring(p2p), 36));
            Class<?> cc = cDec;
            do {

                field = findField(cc, name, cPar);
                if (field != null) {
                    linkCache[idx] = field;
                    return field;
                } else {
                    Class<?>[] itfs = cc.getInterfaces();
                    if (itfs != null) {
                        for (int i = 0; i < itfs.length; i++) {
                            field = findFieldRecursive(itfs[i], name, cPar);
                            if (field != null) {
                                linkCache[idx] = field;
                                return field;
                            }
                        }
                    }
                }
                // The walk ends only after java.lang.Object has been searched, with a message
                // naming class, type and field.
                if (cc.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchFieldException").append(" in ").append(cDec.getName()).append(' ').append(cPar.getName()).append(' ').append(name);
                    throw new RuntimeException(msg.toString());
                }
                cc = cc.getSuperclass();
                // When the chain ends without reaching Object, the walk resumes from the class
                // that a fixed reference resolves to.
                if (cc == null) cc = resolveClass(275602010977694L);
            } while (true);

        } else return (Field) b;
    }

    /**
     * Types are compared by identity, so a field declared with a subtype or supertype of cPar does
     * not match.
     */
    private static Field findField(Class<?> cDec, String name, Class<?> cPar) {

        Field[] fields = cDec.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == cPar) return field;
        }
        return null;
    }

    /**
     * Searches depth-first through the interface and all of its superinterfaces, returning the
     * first match.
     */
    private static Field findFieldRecursive(Class<?> cc, String name, Class<?> cPar) {

        Field field = findField(cc, name, cPar);
        if (field != null) {
            return field;
        }
        Class<?>[] itfs = cc.getInterfaces();
        if (itfs != null) {
            for (int i = 0; i < itfs.length; i++) {
                field = findFieldRecursive(itfs[i], name, cPar);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;

    }

    /**
     * Each class reference is followed by a backspace, and after the name come the parameter
     * references and then the return reference. For "C\bname\bA\bR\b" the count loop finds 2
     * references, so nPar is 1, cPars holds A and cPar ends as R. Declared methods up the
     * superclass chain are tried first, then interfaces at each level.
     */
    private static Method resolveMethod(long hashData) {

        int idx = decodeIndex(hashData);
        Object b = linkCache[idx];
        Method method = null;
        Class<?> cDec, cPar, cc;
        String name;

        if (b instanceof String) {

            int pos, pos2;
            String s = decodedNames[idx];
            int p1 = s.indexOf(8);
            int p2 = s.indexOf(8, p1 + 1);
            pos = p2 + 1;

            cDec = resolveClass(Long.parseLong(s.substring(0, p1), 36));

            name = s.substring(p1 + 1, p2);

            pos2 = p2;
            p2 = -1;
            do {
                p2++;
                pos2++;
            } while((pos2 = s.indexOf(8, pos2)) > -1);
            // One less than the reference count, because the final reference is the return type
            // rather than a parameter.
            int nPar = p2-1;
            Class<?>[] cPars = new Class<?>[nPar];

            pos2 = 0;
            do {
                p1 = pos;
                pos = s.indexOf(8, pos);  // 8 = \b
                cPar = resolveClass(Long.parseLong(s.substring(p1, pos), 36));
                // Only the first nPar references go into cPars; the last one stays in cPar as the
                // return type.
                if (pos2 < nPar) cPars[pos2] = cPar;
                pos++;
                pos2++;
            } while (pos2 < p2);

            cc = cDec;

            do {
                method = findDeclaredMethod(cc, name, cPar, nPar, cPars);
                if (method != null) {
                    linkCache[idx] = method;
                    return method;
                }
                if (cc.getName().equals("java.lang.Object")) break;
                cc = cc.getSuperclass();
                if (cc == null) {
                    resolveClass(275602010977694L);
                    break;
                }
            } while (true);

            cc = cDec;
            do {
                Class<?>[] itfs = cc.getInterfaces();
                if (itfs != null) {
                    for (int i = 0; i < itfs.length; i++) {
                        method = findMethodRecursive(itfs[i], name, cPar, nPar, cPars);
                        if (method != null) {
                            linkCache[idx] = method;
                            return method;
                        }
                    }
                }
                if (cc.getName().equals("java.lang.Object")) break;
                cc = cc.getSuperclass();
                if (cc == null) cc = resolveClass(275602010977694L);
            } while (true);

            // The message lists the class, return type, name and parameter types of the method
            // that was not found.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException").append(" in ").append(cDec.getName()).append(' ').append(cPar.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < nPar; i++) {
                msg.append(cPars[i].getName());
                if (i + 1 < nPar) msg.append(", ");
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());

        } else return (Method) b;
    }

    /**
     * Same depth-first interface search as findFieldRecursive, applied to declared methods.
     */
    private static Method findMethodRecursive(Class<?> cc, String name, Class<?> cPar, int nPar, Class<?>[] cPars) {

        Method method = findDeclaredMethod(cc, name, cPar, nPar, cPars);
        if (method != null) {
            return method;
        }
        Class<?>[] itfs = cc.getInterfaces();
        if (itfs != null) {
            for (int i = 0; i < itfs.length; i++) {
                method = findMethodRecursive(itfs[i], name, cPar, nPar, cPars);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Name, return type and every parameter type must match exactly and in order; a method
     * returning Object does not match a reference asking for String.
     */
    private static Method findDeclaredMethod(Class<?> cc, String name, Class<?> cPar, int nPar, Class<?>[] cPars) {
        Method[] methods = cc.getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals(name) && m.getReturnType() == cPar) {
                Class<?>[] pars = m.getParameterTypes();
                if (pars.length == nPar) {
                    int i = 0;
                    while (i < nPar) {
                        if (!(pars[i] == cPars[i])) break;
                        i++;
                    }
                    if (i == nPar) return m;
                }
            }
        }
        return null;
    }

    /**
     * A slot still holding a String is loaded with Class.forName on its decoded text and cached.
     * Slot 1 is preset to int.class, so it is returned without any loading.
     */
    private static Class resolveClass(long ref) {

        int idx = decodeIndex(ref);
        Object o = linkCache[idx];

        try {
            if (o instanceof String) {
                Class<?> cc = Class.forName(decodedNames[idx]);
                linkCache[idx] = cc;
                return cc;
            }
        } catch (Exception e) {
            // Only the text of the original exception is kept; its type and stack are not chained.
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) o;

    }

    /**
     * The bits from 46 upward give the slot, which must be below 5. Bits 42 to 47 pick a base from
     * the table, and six 7-bit groups taken from bit 35 down to bit 0, each minus the base and
     * wrapped into 0 to 127, become XOR keys cycled over the characters. For example, a group of
     * 10 with base 30 gives -20, which wraps to 108.
     */
    private static int decodeIndex(long hashData) {
        int idx = (int)(hashData >>> 46);
        // Already decoded slots, and slots holding a resolved object instead of a String, return
        // at once, so a slot is decoded only on its first use.
        if (decodedNames[idx] != null) return idx;
        Object b = linkCache[idx];
        if (!(b instanceof String)) return idx;
        int base = switch ((int)(hashData >>> 42 & 0x3f)) {
            case 0 -> 30;
            case 1 -> 54;
            case 2 -> 38;
            case 3 -> 26;
            case 4 -> 23;
            case 5 -> 57;
            case 6 -> 16;
            case 7 -> 3;
            case 8 -> 61;
            case 9 -> 60;
            case 10 -> 1;
            case 11 -> 5;
            case 12 -> 4;
            case 13 -> 0;
            case 14 -> 2;
            case 15 -> 7;
            case 16 -> 22;
            case 17 -> 12;
            case 18 -> 59;
            case 19 -> 25;
            case 20 -> 44;
            case 21 -> 47;
            case 22 -> 10;
            case 23 -> 18;
            case 24 -> 58;
            case 25 -> 9;
            case 26 -> 14;
            case 27 -> 15;
            case 28 -> 34;
            case 29 -> 39;
            case 30 -> 52;
            case 31 -> 50;
            case 32 -> 21;
            case 33 -> 27;
            case 34 -> 36;
            case 35 -> 29;
            case 36 -> 55;
            case 37 -> 40;
            case 38 -> 46;
            case 39 -> 20;
            case 40 -> 41;
            case 41 -> 43;
            case 42 -> 56;
            case 43 -> 32;
            case 44 -> 28;
            case 45 -> 24;
            case 46 -> 45;
            case 47 -> 48;
            case 48 -> 51;
            case 49 -> 49;
            case 50 -> 63;
            case 51 -> 11;
            case 52 -> 37;
            case 53 -> 6;
            case 54 -> 33;
            case 55 -> 35;
            case 56 -> 53;
            case 57 -> 31;
            case 58 -> 62;
            case 59 -> 42;
            case 60 -> 8;
            case 61 -> 13;
            case 62 -> 17;
            default -> 19;
        };
        short[] hashShift = new short[6];
        for (int i = 0; i < 6; i++) {
            int shift = (int)((hashData >>> (7 * (5 - i))) & 0x7f) - base;
            if (shift < 0) shift += 128;
            hashShift[i] = (short)(shift);
        }
        char[] chars = ((String)b).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int shift = hashShift[i % hashShift.length];
            // A zero key ends decoding, leaving every later character as stored.
            if (shift == 0) break;
            chars[i] ^= shift;
        }
        decodedNames[idx] = new String(chars);
        return idx;
    }


    /**
     * Slot 1 is preset to int.class so resolveClass returns it directly; the other slots start as
     * strings to be decoded on first use.
     */
    private static void initStrings() {
        linkCache[0] = "";
        linkCache[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    /**
     * Declares (int, long)String, which must equal the type that decodeStringA and decodeStringB
     * use with invokeExact.
     */
    private static MethodType decodeUtf8Base64Type() {
        Class<?>[] array = {int.class, long.class};
        return MethodType.methodType(String.class, array);
    }

    /**
     * Declares the (Lookup, String, MethodType)CallSite shape that bootstrap has.
     */
    private static MethodType bsiType() {
        Class<?>[] array = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, array);
    }

    /**
     * Declares the shape of the five-argument invokeLinked, which the collector in bootstrap fills
     * with lookup, site, name, type and the argument array.
     */
    private static MethodType bssType() {
        Class<?>[] array = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Holds either a linked target or the LinkageError from linking it. Cells 0 and 2 hold the two
     * decoder call sites, cell 1 the bootstrap handle and cell 3 the linking handle.
     */
    private static final class CallSiteLink {

        final Object target;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(4);

        CallSiteLink(Object target, LinkageError error) {
            this.target = target;
            this.error = error;
        }

        static CallSiteLink putSafe(int idx, Object target, LinkageError error) {
            // compareAndSet installs only into an empty cell, so when threads race, the first
            // result wins and every caller gets that stored value, including a cached failure.
            cells.compareAndSet(idx, null, new CallSiteLink(target, error));
            return cells.get(idx);
        }

        Object target() {
            // A cached failure is rethrown on every access, so linking is never retried.
            if (error != null) throw error;
            else return target;
        }

        /**
         * args[2] is the requested MethodType; the returned site must be a CallSite whose target
         * has exactly that type. Errors propagate as they are, and any other throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object callLinkSite(MethodHandle lkk, Object ... args) {
            try {
                Object site = lkk.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The handle must take at least two parameters with a Lookup first. The result passes
         * through identity for the Class in args[2], so a value of the wrong type fails with
         * ClassCastException, which is then wrapped in BootstrapMethodError.
         */
        static Object getConstant(MethodHandle lkk, Object ... args) {
            try {
                if (lkk.type().parameterCount() < 2 || lkk.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(lkk.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Each reflective exception maps to its linkage counterpart, with
         * IncompatibleClassChangeError for any other kind. A NoSuchMethodException without a cause
         * becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError reflectionError(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {   // preserve LinkageError class
                return (LinkageError) cause.getCause();
            } else {
                // the most specific error is selected
                LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }
                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }
                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }
                error.initCause(cause.getCause() == null ? cause : cause.getCause());
                return error;
            }
        }

        /**
         * Works like throwUnchecked: the erased cast lets any throwable escape unchanged from code
         * that declares only RuntimeException.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable var1) throws T {
            throw (T)var1;
        }

    }

}
