/*
 * Keeps a string-to-string map as a configuration item and moves it to and from Gson JSON. toJson
 * writes each entry into a nested object, passing keys and values through TextCodec.encode behind
 * runtime-built prefixes. fromJson reads that object back, clears the current map and, for marked
 * keys, decodes the second split piece of key and value. Every property name, prefix and separator
 * comes from a siteStringN helper, which links a call site once and caches it in
 * CallSiteCell.cells. The remaining static helpers turn a long cookie into a table slot, a decoded
 * name and then a reflected class, field or method for bootstrapInvoke.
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
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A ConfigItem whose value type is Map<String, String>; the second type argument is this class
 * itself, which is the type asSelf returns.
 */
public class JsonSettings extends ConfigItem<Map<String, String>, JsonSettings> {

    /**
     * Stored as given by the constructor, exposed by getLabel4 and passed along by asSelf.
     */
    private final String label4;
    /**
     * Kept apart from the name given to super so getTitle and asSelf can return and reuse it.
     */
    private final String name3;
    private final String prefix;

    /**
     * Only acts when isEnabled is true, and then gives the stored value a fresh empty
     * LinkedHashMap; the map from getCurrent is not touched here.
     */
    @Override
    public void autoSync() {
        if (isEnabled()) {
            storeValue(new LinkedHashMap<>());
        }
    }

    @Override
    public void setText(String text) {
    }

    /**
     * Map.equals compares key/value pairs without regard to order, so two LinkedHashMaps holding
     * the same pairs in a different insertion order count as equal; the size test just settles
     * unequal sizes early.
     */
    @Override
    public boolean valuesEqual() {
        Map<String, String> map = getCurrent();
        Map<String, String> stored = getValue();
        return map.size() == stored.size() && map.equals(stored);
    }

    /**
     * Builds a new item with a null owner and the same title, prefix and label. The constructor
     * gives it new empty maps, so none of this item's entries are carried over.
     */
    @Override
    public JsonSettings asSelf() {
        return new JsonSettings(null, this.name3, this.prefix, this.label4);
    }

    /**
     * Returns false and leaves the map alone when the property is absent. Otherwise it replaces
     * the whole current map with the JSON content and returns true.
     */
    @Override
    public boolean fromJson(JsonObject json) {
        if (!json.has(siteString0(2519, 336845492771305L))) {
            return false;
        }
        // The cast throws ClassCastException when the property is not a JSON object; this happens
        // before clear, so the current map is still intact in that case.
        Set<Map.Entry<String, JsonElement>> entrySet = ((JsonObject) json.get(siteString1(2520, 336845492771305L))).entrySet();
        // From here on an exception mid-loop leaves the map holding only the entries read so far.
        getCurrent().clear();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            String key = entry.getKey();
            // Gson's getAsString throws for objects, arrays and JSON null, so every value must be
            // a JSON primitive.
            String value = entry.getValue().getAsString();
            if (key.startsWith(siteString2(2521, 336845492771305L))) {
                // String.split treats its argument as a regular expression and index 1 picks the
                // second piece: a key with three pieces keeps only the middle one, and a key
                // without the separator throws ArrayIndexOutOfBoundsException.
                key = TextCodec.decode(key.split(siteString3(2522, 336845492771305L))[1]);
                value = TextCodec.decode(value.split(siteString4(2523, 336845492771305L))[1]);
            }
            // Keys that do not carry the marker are stored exactly as read. When two raw keys
            // yield the same key, the later entry in the JSON object wins.
            putEntry(key, value);
        }
        return true;
    }

    public String getLabel4() {
        return this.label4;
    }

    public String getPrefix() {
        return this.prefix;
    }

    /**
     * The default value given to super and the map passed to storeValue are two separate
     * LinkedHashMap instances.
     */
    public JsonSettings(Object owner, String name, String prefix, String label) {
        super(owner, name, new LinkedHashMap<>());
        storeValue(new LinkedHashMap<>());
        this.name3 = name;
        this.prefix = prefix;
        this.label4 = label;
    }

    /**
     * Plain factory with the same argument order as the constructor.
     */
    public static JsonSettings create(Object owner, String name, String prefix, String label) {
        return new JsonSettings(owner, name, prefix, label);
    }

    @Override
    public JsonObject toJson(boolean includeEmpty) {
        JsonObject json = super.toJson(includeEmpty);
        JsonObject entries = new JsonObject();
        for (Map.Entry<String, String> entry : getCurrent().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Both the property name and its value are a runtime-produced prefix followed by the
            // encoded text; addProperty replaces an earlier property with the same name.
            entries.addProperty(siteString5(2515, 336845492771305L) + TextCodec.encode(key), siteString6(2516, 336845492771305L) + TextCodec.encode(value));
        }
        json.add(siteString7(2517, 336845492771305L), entries);
        // The removal runs after the nested object is added, on the combined object returned by
        // super.toJson.
        json.remove(siteString8(2518, 336845492771305L));
        return json;
    }

    public String getTitle() {
        return this.name3;
    }

    /**
     * Returns the same map object that putEntry and removeEntry change, so a caller's edits act
     * directly on this item's current value.
     */
    public Map<String, String> getEntries() {
        return getCurrent();
    }

    public void putEntry(String name, String value) {
        getCurrent().put(name, value);
    }

    public void removeEntry(String name) {
        getCurrent().remove(name);
    }

    /**
     * Parallel to resolved: slot i holds the text decoded for slot i, filled once by decodeIndex
     * and never cleared.
     */
    private static final String[] names;
    /**
     * Each slot starts as a String placeholder or a Class. resolveClass, resolveField and
     * resolveMethod swap the placeholder for the Class, Field or Method they find, so each slot is
     * looked up once.
     */
    private static final Object[] resolved;

    private static RenderException passThrough(RenderException exception) { return exception; }

    static {
        // Both arrays must exist before initStrings writes into them, and both have five slots,
        // the range of indices a cookie may select.
        resolved = new Object[5];
        names = new String[5];
        initStrings();
    }

    /**
     * Slot 1 is preset to int.class, which resolveClass returns directly. The other four slots
     * hold String placeholders, which the resolvers take as the sign that a slot is still
     * unresolved.
     */
    private static void initStrings() {
        Object[] table = resolved;
        table[0] = "";
        table[1] = int.class;
        names[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    /**
     * Creates a MutableCallSite of the requested type whose first target is the handle from
     * bootstrapInvokeHandle. The call's arguments are collected into an Object[], and lookup,
     * site, name and type are bound in front of them. The first call therefore runs
     * bootstrapInvoke, which relinks the site. Setup failures become a RuntimeException naming the
     * call-site name and type.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapInvokeHandle()
                    .asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, string, methodType), methodType));
            return mutableCallSite;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(string).append(" : ")
                    .append(methodType.toString()).toString(), e);
        }
    }

    /**
     * A slot still holding a String is loaded with Class.forName on its decoded name and cached;
     * any other slot content is cast and returned. Load failures surface as a RuntimeException
     * that keeps only the message text, not the cause.
     */
    private static Class<?> resolveClass(long cookie) {
        int index = decodeIndex(cookie);
        Object value = resolved[index];
        try {
            if (value instanceof String) {
                Class<?> clazz = Class.forName(names[index]);
                resolved[index] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) value;
    }

    // Decodes the name table entry addressed by the cookie and returns its index
    private static int decodeIndex(long cookie) {
        // The top 18 bits pick the slot. Decoding is skipped when the slot's text is already
        // cached or the slot no longer holds a String.
        int index = (int) (cookie >>> 46);
        if (names[index] != null) {
            return index;
        }
        Object value = resolved[index];
        if (!(value instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 give a 6-bit selector from 0 to 63; cases 0 to 62 each map to a distinct
        // shift and 63 falls to the default.
        switch ((int) (cookie >>> 42 & 0x3fL)) {
            case 0: shift = 30; break;
            case 1: shift = 60; break;
            case 2: shift = 21; break;
            case 3: shift = 10; break;
            case 4: shift = 44; break;
            case 5: shift = 14; break;
            case 6: shift = 56; break;
            case 7: shift = 19; break;
            case 8: shift = 63; break;
            case 9: shift = 25; break;
            case 10: shift = 8; break;
            case 11: shift = 43; break;
            case 12: shift = 52; break;
            case 13: shift = 24; break;
            case 14: shift = 22; break;
            case 15: shift = 28; break;
            case 16: shift = 47; break;
            case 17: shift = 23; break;
            case 18: shift = 12; break;
            case 19: shift = 46; break;
            case 20: shift = 36; break;
            case 21: shift = 17; break;
            case 22: shift = 59; break;
            case 23: shift = 20; break;
            case 24: shift = 6; break;
            case 25: shift = 35; break;
            case 26: shift = 0; break;
            case 27: shift = 26; break;
            case 28: shift = 9; break;
            case 29: shift = 55; break;
            case 30: shift = 49; break;
            case 31: shift = 5; break;
            case 32: shift = 32; break;
            case 33: shift = 38; break;
            case 34: shift = 57; break;
            case 35: shift = 33; break;
            case 36: shift = 40; break;
            case 37: shift = 53; break;
            case 38: shift = 15; break;
            case 39: shift = 1; break;
            case 40: shift = 34; break;
            case 41: shift = 48; break;
            case 42: shift = 18; break;
            case 43: shift = 13; break;
            case 44: shift = 45; break;
            case 45: shift = 37; break;
            case 46: shift = 3; break;
            case 47: shift = 27; break;
            case 48: shift = 31; break;
            case 49: shift = 41; break;
            case 50: shift = 11; break;
            case 51: shift = 7; break;
            case 52: shift = 2; break;
            case 53: shift = 42; break;
            case 54: shift = 61; break;
            case 55: shift = 62; break;
            case 56: shift = 50; break;
            case 57: shift = 29; break;
            case 58: shift = 4; break;
            case 59: shift = 51; break;
            case 60: shift = 58; break;
            case 61: shift = 39; break;
            case 62: shift = 54; break;
            default: shift = 16; break;
        }
        int[] key = new int[6];
        for (int j = 0; j < 6; j++) {
            // Splits bits 0 to 41 into six 7-bit groups, highest first, and subtracts the shift
            // modulo 128: a group of 10 with a shift of 30 gives -20, raised to 108.
            int part = (int) (cookie >>> 7 * (5 - j) & 0x7fL) - shift;
            if (part < 0) {
                part += 128;
            }
            key[j] = part;
        }
        char[] chars = ((String) value).toCharArray();
        // Character j is XORed with key[j % 6], so the six parts repeat across the text. The first
        // zero part stops the loop and leaves the rest of the characters as stored.
        for (int j = 0; j < chars.length; j++) {
            int part = key[j % key.length];
            if (part == 0) {
                break;
            }
            chars[j] ^= part;
        }
        names[index] = new String(chars);
        return index;
    }

    /**
     * Matches only methods declared directly on clazz, by equal name, identical return type, equal
     * parameter count and identical type at each position. Returns null when nothing matches;
     * parameters must hold at least count entries.
     */
    private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> returnType, int count, Class<?>[] parameters) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == count) {
                    int i = 0;
                    while (true) {
                        if (i >= count) {
                            return method;
                        }
                        if (parameterTypes[i] != parameters[i]) {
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
     * Checks clazz itself first, then each superinterface depth-first in getInterfaces order,
     * returning the first match.
     */
    private static Method findMethodInInterfaces(Class<?> clazz, String name, Class<?> returnType, int count, Class<?>[] parameters) {
        Method method = findDeclaredMethod(clazz, name, returnType, count, parameters);
        if (method != null) {
            return method;
        }
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; k++) {
                Method found = findMethodInInterfaces(interfaces[k], name, returnType, count, parameters);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Exact match on name and field type among fields declared directly on clazz; inherited fields
     * are not seen.
     */
    private static Field findDeclaredField(Class<?> clazz, String name, Class<?> type) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Same search order as findMethodInInterfaces: the class or interface itself, then its
     * superinterfaces depth-first.
     */
    private static Field findFieldInInterfaces(Class<?> clazz, String name, Class<?> type) {
        Field field = findDeclaredField(clazz, name, type);
        if (field != null) {
            return field;
        }
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; k++) {
                Field found = findFieldInInterfaces(interfaces[k], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first character of the call-site name picks the member kind: codes 77, 229, 252 and 199
     * give an instance getter, an instance setter, a static getter and a static setter for the
     * field. For a method, 102 gives findVirtual, 193 gives findStatic and any other code gives
     * findSpecial with the declaring class as caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long cookie) {
        MethodHandle dropArguments;
        MethodHandle methodHandlebeforeDrop = null;
        Field field = null;
        Method method = null;
        char c = string.charAt(0);
        try {
            if (c == 77 || c == 229 || c == 252 || c == 199) {
                field = resolveField(cookie);
                Class<?> clazz = field.getDeclaringClass();
                String name = field.getName();
                Class<?> clazzType = field.getType();
                if (c == 77) {
                    methodHandlebeforeDrop = lookup.findGetter(clazz, name, clazzType);
                } else if (c == 229) {
                    methodHandlebeforeDrop = lookup.findSetter(clazz, name, clazzType);
                } else if (c == 252) {
                    methodHandlebeforeDrop = lookup.findStaticGetter(clazz, name, clazzType);
                } else {
                    methodHandlebeforeDrop = lookup.findStaticSetter(clazz, name, clazzType);
                }
            } else {
                method = resolveMethod(cookie);
                Class<?> clazz = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (c == 102) {
                    methodHandlebeforeDrop = lookup.findVirtual(clazz, name, methodType2);
                } else if (c == 193) {
                    methodHandlebeforeDrop = lookup.findStatic(clazz, name, methodType2);
                } else {
                    methodHandlebeforeDrop = lookup.findSpecial(clazz, name, methodType2, clazz);
                }
            }
            // Inserts an ignored long parameter in last position so the handle accepts the cookie
            // that every call passes as its final argument.
            dropArguments = MethodHandles.dropArguments(methodHandlebeforeDrop, methodType.parameterCount() - 1, Long.TYPE);
            return dropArguments;
        } catch (Exception e) {
            // The message carries the exception class, the member that was resolved if any, and
            // the exception text. The original exception is not attached as a cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
            sb.append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The cookie must be a Long in the last argument slot. The site is first relinked to the
     * resolved handle, so later calls bypass this method; the handle is then invoked once with the
     * spread arguments to answer this first call. Any Throwable is rethrown unchanged.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] objects) {
        try {
            long cookie = ((Long) objects[objects.length - 1]).longValue();
            MethodHandle methodHandleResolveHandle = resolveHandle(lookup, mutableCallSite, string, methodType, cookie);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandleResolveHandle, methodType));
            return (Object) methodHandleResolveHandle.asSpreader(Object[].class, objects.length).invoke(objects);
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    private static Field resolveField(long cookie) {
        int index = decodeIndex(cookie);
        Object value = resolved[index];
        if (value instanceof String) {
            String spec = names[index];
            // The decoded text has three parts separated by character code 8: a base-36 class
            // cookie for the owner, the field name and a base-36 class cookie for the field type.
            int a = spec.indexOf(8);
            Class<?> ownerClass = resolveClass(Long.parseLong(spec.substring(0, a), 36));
            a++;
            int b = spec.indexOf(8, a);
            String fieldName = spec.substring(a, b);
            b++;
            Class<?> fieldType = resolveClass(Long.parseLong(spec.substring(b), 36));
            Class<?> current = ownerClass;
            // Each level of the hierarchy is searched by its declared fields first, then its
            // superinterfaces, then its superclass. The search ends with a RuntimeException once
            // java.lang.Object has been searched without a match.
            while (true) {
                Field field2 = findDeclaredField(current, fieldName, fieldType);
                if (field2 != null) {
                    resolved[index] = field2;
                    return field2;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; k++) {
                        Field field3 = findFieldInInterfaces(interfaces[k], fieldName, fieldType);
                        if (field3 != null) {
                            resolved[index] = field3;
                            return field3;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    // When getSuperclass is null, a class resolved from a fixed cookie is used so
                    // the walk can go on.
                    current = resolveClass(237761102708734L);
                }
            }
        }
        return (Field) value;
    }

    private static Method resolveMethod(long cookie) {
        int ix = decodeIndex(cookie);
        Object co = resolved[ix];
        if (co instanceof String) {
            String dspec = names[ix];
            // Layout: owner class cookie, separator, method name, then one base-36 class cookie
            // per parameter followed by one for the return type, each ending in character code 8.
            int i = dspec.indexOf(8);
            Class<?> cfrom = resolveClass(Long.parseLong(dspec.substring(0, i), 36));
            i++;
            int k = dspec.indexOf(8, i);
            String mname = dspec.substring(i, k);
            int numSemis = -1;
            int start = k;
            // Counts the separators after the name, which is one per type cookie. For two
            // parameters the text holds three cookies, so numSemis is 3 and paramCount is 2.
            do {
                ++numSemis;
                ++start;
            } while ((start = dspec.indexOf(8, start)) > -1);
            int paramCount;
            Class<?>[] cActuals = new Class<?>[paramCount = numSemis - 1];
            Class<?> cRet = null;
            int thisk = k + 1;
            // Each cookie is resolved in turn; the first paramCount go into cActuals, and the last
            // one left in cRet is the return type.
            for (int i2 = 0; i2 < numSemis; ++i2) {
                int next = dspec.indexOf(8, thisk);
                cRet = resolveClass(Long.parseLong(dspec.substring(thisk, next), 36));
                if (i2 < paramCount) {
                    cActuals[i2] = cRet;
                }
                thisk = next + 1;
            }
            Class<?> cfrom2 = cfrom;
            // First pass: declared methods up the superclass chain, ending after java.lang.Object
            // or at a null superclass.
            while (true) {
                Method m = findDeclaredMethod(cfrom2, mname, cRet, paramCount, cActuals);
                if (m != null) {
                    resolved[ix] = m;
                    return m;
                }
                if (cfrom2.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cfrom2 = cfrom2.getSuperclass()) == null) {
                    resolveClass(237761102708734L);
                    break;
                }
            }
            Class<?> cls = cfrom;
            // Second pass: the superinterfaces of each class in the chain, searched recursively; a
            // null superclass is replaced by the fallback class as in resolveField.
            while (true) {
                Class<?>[] interfaces;
                if ((interfaces = cls.getInterfaces()) != null) {
                    for (int i2 = 0; i2 < interfaces.length; i2++) {
                        Method m = findMethodInInterfaces(interfaces[i2], mname, cRet, paramCount, cActuals);
                        if (m != null) {
                            resolved[ix] = m;
                            return m;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cls = cls.getSuperclass()) == null) {
                    cls = resolveClass(237761102708734L);
                }
            }
            // The error text lists owner, return type, name and the parameter types in order.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(cfrom.getName()).append(' ').append(cRet.getName()).append(' ')
                    .append(mname).append('(');
            int i2 = 0;
            while (i2 < paramCount) {
                buffer.append(cActuals[i2].getName());
                if (++i2 < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) co;
    }

    /**
     * T is inferred as an unchecked type at the call site and erased at runtime, so any Throwable,
     * checked or not, is thrown as it is. The declared return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Slot 0 caches the handle, or the LinkageError from looking it up, so each later call returns
     * the same handle or throws the same error.
     */
    private static MethodHandle bootstrapInvokeHandle() {
        int cno = 0;
        CallSiteCell callSiteCell = CallSiteCell.cells.get(cno);
        if (callSiteCell == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(JsonSettings.class, "", bootstrapInvokeType());
                callSiteCell = CallSiteCell.keep(cno, methodHandle, null);
            } catch (ReflectiveOperationException e) {
                callSiteCell = CallSiteCell.keep(cno, null, CallSiteCell.failure(e));
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(cno, null, linkageError);
            }
        }
        return (MethodHandle) callSiteCell.get();
    }

    /**
     * Same parameter list and Object return as bootstrapInvoke.
     */
    private static MethodType bootstrapInvokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 1 caches a CallSite built by bootstrapHandle for the (int, long) to String type.
     * invokeExact needs that exact type, which CallSiteCell.site has already checked.
     */
    private static String siteString0(int n, long k) {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, k);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    /**
     * Same steps as siteString0, cached in slot 3.
     */
    private static String siteString1(int n, long k) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, k);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    /**
     * Same steps as siteString0, cached in slot 4.
     */
    private static String siteString2(int n, long k) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, k);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    /**
     * Same steps as siteString0, cached in slot 5.
     */
    private static String siteString3(int n, long k) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, k);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    /**
     * Same steps as siteString0, cached in slot 6.
     */
    private static String siteString4(int n, long k) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, k);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    /**
     * Same steps as siteString0, cached in slot 7.
     */
    private static String siteString5(int n, long k) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, k);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    /**
     * Same steps as siteString0, cached in slot 8.
     */
    private static String siteString6(int n, long k) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, k);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    /**
     * Same steps as siteString0, cached in slot 9.
     */
    private static String siteString7(int n, long k) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, k);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    /**
     * Same steps as siteString0, cached in slot 10, the last of the eleven slots.
     */
    private static String siteString8(int n, long k) {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, k);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. The shared array
     * has eleven slots: 0 and 2 for bootstrap handles, the others for call sites.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(11);
        final LinkageError error;
        final Object value;

        CallSiteCell(Object value2, LinkageError linkageError) {
            this.value = value2;
            this.error = linkageError;
        }

        /**
         * compareAndSet lets only the first cell stored in a slot stay. A thread that loses the
         * race drops its own cell and gets the winner's, so all callers share one result.
         */
        static CallSiteCell keep(int n, Object value2, LinkageError linkageError) {
            CallSiteCell fresh = new CallSiteCell(value2, linkageError);
            cells.compareAndSet(n, null, fresh);
            return cells.get(n);
        }

        /**
         * A failed link rethrows the same stored error on every call rather than retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * parameters[2] is the expected MethodType. A result that is not a CallSite, or whose
         * target has another type, is rejected; these and any other non-Error throwables are
         * wrapped in BootstrapMethodError, while Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                Object result = bootstrap.invokeWithArguments(parameters);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first. Its result is
         * passed through an identity handle of the class in parameters[2], which casts it to that
         * class and throws if the types do not fit.
         */
        static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * A LinkageError already set as the cause is returned as is. Otherwise the error type
         * follows the exception: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for anything else.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(cause.getMessage());
            }
            linkageError.initCause(cause.getCause() == null ? cause : cause.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, for use by the siteStringN helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    /**
     * Slot 2 caches the bootstrap handle, or its lookup failure, in the same way
     * bootstrapInvokeHandle uses slot 0.
     */
    private static MethodHandle bootstrapHandle() {
        int cno = 2;
        CallSiteCell callSiteCell = CallSiteCell.cells.get(cno);
        if (callSiteCell == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(JsonSettings.class, "", bootstrapType());
                callSiteCell = CallSiteCell.keep(cno, methodHandle, null);
            } catch (ReflectiveOperationException e) {
                callSiteCell = CallSiteCell.keep(cno, null, CallSiteCell.failure(e));
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(cno, null, linkageError);
            }
        }
        return (MethodHandle) callSiteCell.get();
    }

    /**
     * The usual call-site bootstrap shape: Lookup, name and type in, CallSite out, the same
     * parameters bootstrapSite takes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Matches the (int, long) parameters of every siteStringN helper and their String result.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
}
