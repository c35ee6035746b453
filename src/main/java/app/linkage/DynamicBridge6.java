/*
 * Looks up a fixed set of boolean flags and float-valued and float-taking members through BaseLink
 * helpers at construction time, and exposes each through a private instance accessor plus a static
 * forwarder that takes the bridge as its first argument. Member names come from decodeStringN
 * helpers; each one lazily builds and caches a call site in its own LinkageCell slot and invokes
 * its target with an int and a long. The call sites start with a stub that packs the arguments
 * into an array and hands them to a linking method. That method reads the trailing long key,
 * resolves a Field or Method from the static cache and names tables, and installs a direct handle
 * as the site's new target. The tables decode each entry at most once: text is unmasked using bits
 * of the key, then resolved by class loading and a search of superclasses and interfaces.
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

public class DynamicBridge6 extends BaseLink {
    /**
     * Boolean flag accessors. selectedFlag, activeFlag and lockedFlag are assigned in the
     * constructor, while enabledFlag and checkedFlag come from field initializers, which run right
     * after the super call and before the constructor body.
     */
    private final FieldAccessor activeFlag;
    private final FieldAccessor selectedFlag;
    /**
     * Float getters with no parameters, linked in the constructor through methodLink with
     * Float.TYPE and an empty parameter list.
     */
    private final ReflectiveInvoker3 heightGetter;
    /**
     * The only member linked with false as the second methodLink argument, with a void return and
     * no parameters; resolveValue reaches it through invokeConstructorOrSelf.
     */
    private final ReflectiveInvoker3 initializer = this.methodLink(decodeString0(8682, 323064155638410L), false, Void.TYPE, new Class[0]);
    /**
     * Void members taking one float; which name sizeSetter is linked to depends on the
     * configuration check in the constructor.
     */
    private final ReflectiveInvoker3 scaleSetter;
    private final FieldAccessor enabledFlag = this.fieldLinkTyped(decodeString1(8683, 323064155638410L), true, Boolean.TYPE);
    private final FieldAccessor lockedFlag;
    private final ReflectiveInvoker3 sizeSetter;
    private final ReflectiveInvoker3 widthGetter;
    private final FieldAccessor checkedFlag = this.fieldLinkTyped(decodeString2(8684, 323064155638410L), true, Boolean.TYPE);
    /**
     * Per-index resolution state shared by all instances. A String entry means not yet resolved,
     * and resolveClass, resolveField and resolveMethod replace it with the Class, Field or Method
     * they find. Indices taken from a key must stay below the length of five.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded entry text by index, null until decodeIndex fills it; allocated in the static block
     * before initTables runs, because initTables writes slot 1.
     */
    private static final String[] names;
    private static int[] keyData;
    /**
     * Forwards one float to the member linked as sizeSetter and drops any result; which member
     * that is was fixed when the constructor ran.
     */
    private void setSize(Object key, float f) {
        sizeSetter.invokeAndDiscard(key, f);
    }
    /**
     * Static forwarder. Each static method here that takes a DynamicBridge6 first calls the
     * matching private instance method on that bridge, so callers holding only a bridge reference
     * can reach the linked members.
     */
    static void setSize(DynamicBridge6 bridge, Object o, float f) {
        bridge.setSize(o, f);
    }
    /**
     * Reads a float from the given object through the linked no-argument width member.
     */
    private float getWidth(Object key) {
        return widthGetter.invokeFloat(key);
    }
    static float getWidth(DynamicBridge6 bridge, Object o) {
        return bridge.getWidth(o);
    }
    static boolean isLocked(DynamicBridge6 bridge, Object o) {
        return bridge.isLocked(o);
    }
    /**
     * Reads the linked locked boolean field from the given object.
     */
    private boolean isLocked(Object o) {
        return lockedFlag.getBoolean(o);
    }
    static void setScale(DynamicBridge6 bridge, Object o, float f) {
        bridge.setScale(o, f);
    }
    /**
     * Same shape as setSize, but goes to the scale member linked in the constructor.
     */
    private void setScale(Object key, float f) {
        scaleSetter.invokeAndDiscard(key, f);
    }
    static float getHeight(DynamicBridge6 bridge, Object o) {
        return bridge.getHeight(o);
    }
    /**
     * Reads a float through the linked height member, mirroring getWidth.
     */
    private float getHeight(Object key) {
        return heightGetter.invokeFloat(key);
    }
    /**
     * Bootstrap with the (Lookup, String, MethodType) shape that bootstrapType describes. The
     * returned site starts with a stub built in three steps. First, the handle from invokeHandle
     * becomes a collector that packs every call argument into one Object[]. Second, the lookup,
     * the site itself, the name and the type are bound in front, so a call with (int, long)
     * arrives as (lookup, site, name, type, {n, l}). Third, explicitCastArguments adapts that stub
     * back to the site type. Any failure is wrapped, with the name and type, in a
     * RuntimeException.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle collector = invokeHandle().asCollector(Object[].class, type.parameterCount());
            MethodHandle stub = MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(collector, 0, lookup, callSite, name, type), type);
            callSite.setTarget(stub);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }
    /**
     * Builds the direct handle for one site from the first character of its name. 'ß', 'p', 'Ü'
     * and 'a' pick an instance getter, instance setter, static getter or static setter for the
     * Field resolved from the key. 'á' picks a virtual call, 'ø' a static call, and any other
     * character a special call with the declaring class as caller, for the resolved Method.
     * Failures become a RuntimeException naming the exception class, the member if one was
     * resolved, and the exception text.
     */
    private static MethodHandle linkHandle2(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle result;
            if (kind == 'ß' || kind == 'p' || kind == 'Ü' || kind == 'a') {
                field = resolveField(key);
                Class receiver = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'ß') {
                    result = lookup.findGetter(receiver, memberName, fieldType);
                } else if (kind == 'p') {
                    result = lookup.findSetter(receiver, memberName, fieldType);
                } else if (kind == 'Ü') {
                    result = lookup.findStaticGetter(receiver, memberName, fieldType);
                } else {
                    result = lookup.findStaticSetter(receiver, memberName, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class receiver = method.getDeclaringClass();
                String memberName = method.getName();
                // The method type is rebuilt from the reflective return and parameter types, so
                // the looked-up handle matches the resolved Method exactly before any casting.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'á') {
                    result = lookup.findVirtual(receiver, memberName, methodType);
                } else if (kind == 'ø') {
                    result = lookup.findStatic(receiver, memberName, methodType);
                } else {
                    result = lookup.findSpecial(receiver, memberName, methodType, receiver);
                }
            }
            // Adds an ignored long parameter in last position so the handle accepts the same
            // trailing key the call site passes; a getter typed (Owner)float becomes (Owner,
            // long)float, which matches a site typed (Object, long)float after the casts in
            // linkInvoke.
            return MethodHandles.dropArguments(result, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString()
                            : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }
    /**
     * Lazily looks up, in LinkageCell slot 1, a static method of this class with the bootstrapType
     * signature, the same shape as bootstrapCallSite. A lookup failure is stored in the cell, so
     * later calls rethrow that same error from get() instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DynamicBridge6.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are mapped to the matching LinkageError subclass by
                // LinkageCell.failure before being kept.
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkageCell.get();
    }
    /**
     * Bootstrap signature: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        });
    }
    // Decodes the name stored at the index held in the key's upper bits, once per index.
    private static int decodeIndex(long l) {
        int preset;
        // The bits from 46 upward give the table index; a key built as 3L << 46, for example,
        // selects index 3.
        int index = (int)(l >>> 46);
        // Already decoded, so nothing is done; this keeps decoding to one pass per slot.
        if (DynamicBridge6.names[index] != null) {
            return index;
        }
        // Entries that are not Strings, such as the Integer.TYPE preset in slot 1 or an already
        // resolved member, have nothing to decode.
        Object cacheObj = DynamicBridge6.cache[index];
        if (!(cacheObj instanceof String)) {
            return index;
        }
        // Bits 42 to 47, which overlap the two lowest index bits, select a per-key offset from
        // this fixed table; values 0 to 62 have explicit cases and 63 falls to the default.
        switch ((int)(l >>> 42 & 0x3Fl)) {
            case 0: {
                preset = 42;
                break;
            }
            case 1: {
                preset = 40;
                break;
            }
            case 2: {
                preset = 53;
                break;
            }
            case 3: {
                preset = 20;
                break;
            }
            case 4: {
                preset = 39;
                break;
            }
            case 5: {
                preset = 17;
                break;
            }
            case 6: {
                preset = 23;
                break;
            }
            case 7: {
                preset = 55;
                break;
            }
            case 8: {
                preset = 12;
                break;
            }
            case 9: {
                preset = 48;
                break;
            }
            case 10: {
                preset = 1;
                break;
            }
            case 11: {
                preset = 22;
                break;
            }
            case 12: {
                preset = 44;
                break;
            }
            case 13: {
                preset = 52;
                break;
            }
            case 14: {
                preset = 13;
                break;
            }
            case 15: {
                preset = 54;
                break;
            }
            case 16: {
                preset = 25;
                break;
            }
            case 17: {
                preset = 41;
                break;
            }
            case 18: {
                preset = 33;
                break;
            }
            case 19: {
                preset = 15;
                break;
            }
            case 20: {
                preset = 38;
                break;
            }
            case 21: {
                preset = 60;
                break;
            }
            case 22: {
                preset = 7;
                break;
            }
            case 23: {
                preset = 24;
                break;
            }
            case 24: {
                preset = 26;
                break;
            }
            case 25: {
                preset = 56;
                break;
            }
            case 26: {
                preset = 8;
                break;
            }
            case 27: {
                preset = 63;
                break;
            }
            case 28: {
                preset = 59;
                break;
            }
            case 29: {
                preset = 6;
                break;
            }
            case 30: {
                preset = 11;
                break;
            }
            case 31: {
                preset = 51;
                break;
            }
            case 32: {
                preset = 30;
                break;
            }
            case 33: {
                preset = 62;
                break;
            }
            case 34: {
                preset = 49;
                break;
            }
            case 35: {
                preset = 21;
                break;
            }
            case 36: {
                preset = 16;
                break;
            }
            case 37: {
                preset = 47;
                break;
            }
            case 38: {
                preset = 35;
                break;
            }
            case 39: {
                preset = 27;
                break;
            }
            case 40: {
                preset = 29;
                break;
            }
            case 41: {
                preset = 36;
                break;
            }
            case 42: {
                preset = 9;
                break;
            }
            case 43: {
                preset = 57;
                break;
            }
            case 44: {
                preset = 19;
                break;
            }
            case 45: {
                preset = 14;
                break;
            }
            case 46: {
                preset = 37;
                break;
            }
            case 47: {
                preset = 58;
                break;
            }
            case 48: {
                preset = 31;
                break;
            }
            case 49: {
                preset = 0;
                break;
            }
            case 50: {
                preset = 4;
                break;
            }
            case 51: {
                preset = 5;
                break;
            }
            case 52: {
                preset = 34;
                break;
            }
            case 53: {
                preset = 61;
                break;
            }
            case 54: {
                preset = 18;
                break;
            }
            case 55: {
                preset = 2;
                break;
            }
            case 56: {
                preset = 43;
                break;
            }
            case 57: {
                preset = 10;
                break;
            }
            case 58: {
                preset = 50;
                break;
            }
            case 59: {
                preset = 28;
                break;
            }
            case 60: {
                preset = 3;
                break;
            }
            case 61: {
                preset = 32;
                break;
            }
            case 62: {
                preset = 46;
                break;
            }
            default: {
                preset = 45;
            }
        }
        int offset = preset;
        // The low 42 bits hold six 7-bit values, read from the most significant (bits 35 to 41)
        // down to the least (bits 0 to 6).
        int[] bytes = new int[6];
        for (int i = 0; i < bytes.length; ++i) {
            // Each 7-bit value has the offset subtracted modulo 128; a value of 10 with an offset
            // of 30 gives -20, which wraps to 108.
            int val = (int)(l >>> 7 * (5 - i) & 0x7Fl) - offset;
            if (val < 0) {
                val += 128;
            }
            bytes[i] = val;
        }
        char[] chars = ((String)cacheObj).toCharArray();
        // The six values are applied as a repeating XOR mask over the stored characters, so
        // character 7 uses the value at position 1.
        for (int i2 = 0; i2 < chars.length; ++i2) {
            int currentByte = bytes[i2 % bytes.length];
            // A zero value ends the mask early and leaves every remaining character as stored; if
            // the first value is zero, nothing is changed.
            if (currentByte == 0) {
                break;
            }
            chars[i2] ^= (char) currentByte;
        }
        // Only names is written; cache keeps its String, so resolveClass, resolveField and
        // resolveMethod can still tell the slot is unresolved.
        DynamicBridge6.names[index] = new String(chars);
        return index;
    }
    /**
     * Reads the enabled flag that a field initializer linked.
     */
    private boolean isEnabled(Object o) {
        return this.enabledFlag.getBoolean(o);
    }
    /**
     * Signature of the linking target fetched by invokeHandle: lookup, call site, name, site type
     * and the packed arguments, returning Object; linkInvoke has this shape.
     */
    private static MethodType invokeSiteType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        });
    }
    /**
     * Calls the no-parameter void member linked as initializer with an empty argument array and
     * returns whatever invokeConstructorOrSelf yields.
     */
    private Object resolveValue() {
        return this.initializer.invokeConstructorOrSelf(new Object[0]);
    }
    static Object resolveValue(DynamicBridge6 bridge) {
        return bridge.resolveValue();
    }
    private boolean isChecked(Object o) {
        return this.checkedFlag.getBoolean(o);
    }
    /**
     * Static forwarders for the boolean flags; each reads through the accessor of the same name on
     * the given bridge.
     */
    static boolean isEnabled(DynamicBridge6 bridge, Object o) {
        return bridge.isEnabled(o);
    }
    private boolean isActive(Object o) {
        return this.activeFlag.getBoolean(o);
    }
    private boolean isSelected(Object o) {
        return this.selectedFlag.getBoolean(o);
    }
    static boolean isChecked(DynamicBridge6 bridge, Object o) {
        return bridge.isChecked(o);
    }
    static boolean isActive(DynamicBridge6 bridge, Object o) {
        return bridge.isActive(o);
    }
    static boolean isSelected(DynamicBridge6 bridge, Object o) {
        return bridge.isSelected(o);
    }
    /**
     * Writes a boolean into the linked locked field of the given object; setSelected below works
     * the same way on its own field.
     */
    private void setLocked(Object key, boolean b) {
        this.lockedFlag.setBoolean(key, b);
    }
    static void setLocked(DynamicBridge6 bridge, Object o, boolean b) {
        bridge.setLocked(o, b);
    }
    private void setSelected(Object key, boolean b) {
        this.selectedFlag.setBoolean(key, b);
    }
    static void setSelected(DynamicBridge6 bridge, Object o, boolean b) {
        bridge.setSelected(o, b);
    }
    /**
     * Same lazy pattern as bootstrapHandle, with failures kept, using slot 4 and the
     * invokeSiteType signature; bootstrapCallSite calls it for every new call site.
     */
    private static MethodHandle invokeHandle() {
        LinkageCell linkageCell = LinkageCell.cells.get(4);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(4, MethodHandles.lookup().findStatic(DynamicBridge6.class, "", invokeSiteType()), null);
            } catch (ReflectiveOperationException e) {
                linkageCell = LinkageCell.keep(4, null, LinkageCell.failure(e));
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linkageCell.get();
    }
    /**
     * Runs on the first call through a site, and the last packed argument must be the boxed long
     * key. That key selects the member, and the resulting direct handle replaces the stub as the
     * site's target, so later calls skip linking. The current call is completed by spreading the
     * same array over the new handle, which still takes the trailing key. Any Throwable, checked
     * or not, leaves unchanged through rethrow.
     */
    private static Object linkInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = linkHandle2(lookup, callSite, name, type, (Long)args[args.length - 1]);
            // explicitCastArguments converts between the site's types and the member's declared
            // types, such as Object to the real receiver class or boxing, so the new target has
            // exactly the site's type, as setTarget requires.
            MethodHandle stub = MethodHandles.explicitCastArguments(handle, type);
            callSite.setTarget(stub);
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    /**
     * Turns the slot for a key into a Class. A String slot is decoded and loaded with
     * Class.forName, and the Class is stored back so later calls return it at once. Other slots
     * are returned as they are, which for slot 1 is Integer.TYPE. A loading failure becomes a
     * RuntimeException carrying only the exception text.
     */
    private static Class resolveClass(long l) {
        Object obj = null;
        int index = decodeIndex(l);
        Object cacheObj = DynamicBridge6.cache[index];
        try {
            if (cacheObj instanceof String) {
                Class cls = Class.forName(DynamicBridge6.names[index]);
                DynamicBridge6.cache[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) cacheObj;
    }
    // Entry layout: owner class key, field name and type key, separated by '\b'.
    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object cacheObj = DynamicBridge6.cache[index];
        // A String slot is parsed and searched once; on success the Field replaces it, and later
        // calls return the cached Field directly.
        if (cacheObj instanceof String) {
            String encoded = DynamicBridge6.names[index];
            int firstPart = encoded.indexOf(8);
            // Class keys are written in base 36, and the separator is character 8; each key is
            // resolved through resolveClass, which may decode another slot on the way.
            Class ownerClass = resolveClass(Long.parseLong(encoded.substring(0, firstPart), 36));
            int nameStart = firstPart + 1;
            int typeMarker = encoded.indexOf(8, nameStart);
            String fieldName = encoded.substring(nameStart, typeMarker);
            int typeStart = typeMarker + 1;
            // The type key runs to the end of the entry, since no separator follows it.
            Class typeClass = resolveClass(Long.parseLong(encoded.substring(typeStart), 36));
            Class searchClass = ownerClass;
            // At each level the search checks fields declared on the class, then each of its
            // interfaces depth first, then moves to the superclass. The walk ends after
            // java.lang.Object is checked. If getSuperclass returns null first, as for an
            // interface owner, the search continues from the class resolved from a fixed key.
            while (true) {
                Field f = findDeclaredField(searchClass, fieldName, typeClass);
                if (f != null) {
                    DynamicBridge6.cache[index] = f;
                    return f;
                }
                Class<?>[] interfaces = searchClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        f = findFieldInHierarchy(interfaces[i], fieldName, typeClass);
                        if (f != null) {
                            DynamicBridge6.cache[index] = f;
                            return f;
                        }
                    }
                }
                if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }
                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    searchClass = resolveClass(227325292853030L);
                }
            }
            // No match was found anywhere, so the error names the owner, the field type and the
            // field name.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(typeClass.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field) cacheObj;
    }
    // Entry layout: owner class key, method name, parameter type keys and the return type key last, each ended by '\b'.
    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object cacheObj = DynamicBridge6.cache[index];
        if (cacheObj instanceof String) {
            String encoded = DynamicBridge6.names[index];
            int firstPart = encoded.indexOf(8);
            Class ownerClass = resolveClass(Long.parseLong(encoded.substring(0, firstPart), 36));
            int nameStart = firstPart + 1;
            int nameEnd = encoded.indexOf(8, nameStart);
            String methodName = encoded.substring(nameStart, nameEnd);
            // Counts the separators after the name; each parameter key and the return key is ended
            // by one, so an entry with two parameters yields partCount 3 and paramCount 2, and an
            // entry with only a return key yields paramCount 0.
            int partCount = -1;
            int scanPos = nameEnd;
            do {
                ++partCount;
                ++scanPos;
            } while ((scanPos = encoded.indexOf(8, scanPos)) > -1);
            int paramCount = partCount - 1;
            Class returnClass = null;
            Class<?>[] paramClasses = new Class[paramCount];
            int offset = nameEnd + 1;
            // Every key is resolved in order; the last one is left in returnClass, while the first
            // paramCount also go into paramClasses.
            for (int i = 0; i < partCount; ++i) {
                int nextStar = encoded.indexOf(8, offset);
                String token = encoded.substring(offset, nextStar);
                returnClass = resolveClass(Long.parseLong(token, 36));
                if (i < paramCount) {
                    paramClasses[i] = returnClass;
                }
                offset = nextStar + 1;
            }
            // First pass: methods declared on each class along the superclass chain, up to and
            // including java.lang.Object.
            Class searchClass = ownerClass;
            while (true) {
                Method m = findMethod(searchClass, methodName, returnClass, paramCount, paramClasses);
                if (m != null) {
                    DynamicBridge6.cache[index] = m;
                    return m;
                }
                if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }
                searchClass = searchClass.getSuperclass();
                // With no superclass, the first pass ends here.
                if (searchClass == null) {
                    resolveClass(227325292853030L);
                    break;
                }
            }
            // Second pass: the interfaces of each class on the chain, each searched depth first
            // through findMethodInHierarchy, so a match declared on a class in the chain is
            // preferred over one found through an interface.
            searchClass = ownerClass;
            while (true) {
                Class<?>[] interfaces = searchClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method m = findMethodInHierarchy(interfaces[i], methodName, returnClass, paramCount, paramClasses);
                        if (m != null) {
                            DynamicBridge6.cache[index] = m;
                            return m;
                        }
                    }
                }
                if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }
                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    searchClass = resolveClass(227325292853030L);
                }
            }
            // The error lists the owner, return type, name and parameter types in declaration
            // order.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnClass.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < paramCount; ++i) {
                sb.append(paramClasses[i].getName());
                if (i + 1 < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cacheObj;
    }
    private static Field findDeclaredField(Class cl, String name, Class fieldType) {
        Field[] fields = cl.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(name)) {
                // The type must be the identical Class object; a field declared with a subtype or
                // supertype of the wanted type does not match.
                if (f.getType() == fieldType) {
                    return f;
                }
            }
        }
        return null;
    }
    /**
     * Depth-first search of an interface and the interfaces it extends; the first match in
     * declaration order wins.
     */
    private static Field findFieldInHierarchy(Class cl, String name, Class fieldType) {
        Field f = findDeclaredField(cl, name, fieldType);
        if (f != null) {
            return f;
        }
        Class<?>[] interfaces = cl.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                f = findFieldInHierarchy(interfaces[i], name, fieldType);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
    /**
     * Matches the name, an identical return type and an identical parameter list, so overloads
     * differing in any parameter are skipped; the first declared match is returned.
     */
    private static Method findMethod(Class cl, String name, Class returnType, int paramCount, Class[] params) {
        Method[] methods = cl.getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals(name)) {
                if (m.getReturnType() == returnType) {
                    Class[] mParams = m.getParameterTypes();
                    if (mParams.length == paramCount) {
                        boolean matches = true;
                        for (int i = 0; i < paramCount; ++i) {
                            if (mParams[i] != params[i]) {
                                matches = false;
                                break;
                            }
                        }
                        if (matches) {
                            return m;
                        }
                    }
                }
            }
        }
        return null;
    }
    /**
     * Depth-first search over an interface and the interfaces it extends, mirroring
     * findFieldInHierarchy.
     */
    private static Method findMethodInHierarchy(Class cl, String name, Class returnType, int paramCount, Class[] params) {
        Method m = findMethod(cl, name, returnType, paramCount, params);
        if (m != null) {
            return m;
        }
        Class<?>[] interfaces = cl.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                m = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, params);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }
    /**
     * Throws any Throwable without declaring it: T is inferred as an unchecked type at the call
     * site, so checked exceptions pass through unwrapped. The RuntimeException return type lets
     * callers write throw rethrow(t), so the compiler treats the branch as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    /**
     * Slots 0, 2, 3 and 4 start as String entries and are therefore treated as unresolved. Slot 1
     * gets Integer.TYPE and its names entry, so decodeIndex and resolveClass return it without
     * decoding or class loading.
     */
    private static void initTables() {
        DynamicBridge6.cache[0] = "";
        DynamicBridge6.cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        DynamicBridge6.cache[2] = "";
        DynamicBridge6.cache[3] = "";
        DynamicBridge6.cache[4] = "";
    }
    public static int[] getKeyData() {
        return DynamicBridge6.keyData;
    }
    public static void setKeyData(int[] intArray) {
        DynamicBridge6.keyData = intArray;
    }
    /**
     * Passes Constants.BRIDGE_TYPE to BaseLink, then links the remaining members; the field
     * initializers for initializer, enabledFlag and checkedFlag have already run by the time these
     * lines execute.
     */
    public DynamicBridge6() {
        super(Constants.BRIDGE_TYPE);
        // Each name comes from its own decodeString helper, called with a distinct int and the
        // same long.
        this.selectedFlag = this.fieldLinkTyped(decodeString3(8685, 323064155638410L), true, Boolean.TYPE);
        this.activeFlag = this.fieldLinkTyped(decodeString4(8686, 323064155638410L), true, Boolean.TYPE);
        this.lockedFlag = this.fieldLinkTyped(decodeString5(8687, 323064155638410L), true, Boolean.TYPE);
        this.widthGetter = this.methodLink(decodeString6(8688, 323064155638410L), true, Float.TYPE, new Class[0]);
        this.heightGetter = this.methodLink(decodeString7(8689, 323064155638410L), true, Float.TYPE, new Class[0]);
        this.scaleSetter = this.methodLink(decodeString8(8690, 323064155638410L), true, Void.TYPE, new Class[] { Float.TYPE });
        // Config3.getCachedValue() decides which of two names is linked as sizeSetter: 35 or more
        // uses decodeString9 and anything lower uses decodeString10. Both are linked with the same
        // void(float) signature.
        if (Config3.getCachedValue() >= 35) {
            this.sizeSetter = this.methodLink(decodeString9(8691, 323064155638410L), true, Void.TYPE, new Class[] { Float.TYPE });
        }
        else {
            this.sizeSetter = this.methodLink(decodeString10(8692, 323064155638410L), true, Void.TYPE, new Class[] { Float.TYPE });
        }
    }
    /**
     * Every decodeStringN follows this pattern with its own LinkageCell slot. The first call runs
     * the bootstrap from bootstrapHandle with this class's lookup, an empty name and
     * stringSiteType, then keeps the resulting call site or the LinkageError it threw. Later calls
     * reuse the kept site, and a kept error is rethrown by get() on every call.
     */
    private static String decodeString0(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(0);

        if (linkageCell == null) {
            try {
                // LinkageCell.site checks that the bootstrap returned a CallSite whose target type
                // equals stringSiteType; anything else becomes a LinkageError that is stored in
                // the cell.
                Object siteObject = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(0, siteObject, null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkageCell.get();
            // The target is read on every call, so a site that was retargeted after its first call
            // is picked up here.
            MethodHandle methodHandle = callSite.getTarget();

            // invokeExact needs exactly the type (int, long)String, which the String cast and the
            // int and long arguments supply; any Throwable is passed on unchanged by
            // LinkageCell.pass.
            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }
    /**
     * Type of every string call site: (int, long) returning String.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[] {
                Integer.TYPE,
                Long.TYPE
        });
    }
    /**
     * Same pattern as decodeString0, using slot 2; slots 1 and 4 belong to bootstrapHandle and
     * invokeHandle.
     */
    private static String decodeString1(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(2);

        if (linkageCell == null) {
            try {
                Object siteObject = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(2, siteObject, null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(2, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkageCell.get();
            MethodHandle methodHandle = callSite.getTarget();

            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }
    /**
     * Same pattern, slot 3.
     */
    private static String decodeString2(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(3);

        if (linkageCell == null) {
            try {
                Object siteObject = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(3, siteObject, null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(3, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkageCell.get();
            MethodHandle methodHandle = callSite.getTarget();

            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }
    /**
     * Same pattern, slot 5.
     */
    private static String decodeString3(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(5);

        if (linkageCell == null) {
            try {
                Object siteObject = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(5, siteObject, null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(5, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkageCell.get();
            MethodHandle methodHandle = callSite.getTarget();

            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }
    /**
     * Same pattern, slot 6.
     */
    private static String decodeString4(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(6);

        if (linkageCell == null) {
            try {
                Object siteObject = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(6, siteObject, null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(6, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkageCell.get();
            MethodHandle methodHandle = callSite.getTarget();

            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }
    /**
     * Same pattern, slot 7.
     */
    private static String decodeString5(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(7);

        if (linkageCell == null) {
            try {
                Object siteObject = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(7, siteObject, null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(7, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkageCell.get();
            MethodHandle methodHandle = callSite.getTarget();

            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }
    /**
     * Same pattern, slot 8; its name is linked as the width getter.
     */
    private static String decodeString6(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(8);

        if (linkageCell == null) {
            try {
                Object siteObject = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(8, siteObject, null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(8, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkageCell.get();
            MethodHandle methodHandle = callSite.getTarget();

            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }
    /**
     * Same pattern, slot 9; its name is linked as the height getter.
     */
    private static String decodeString7(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(9);

        if (linkageCell == null) {
            try {
                Object siteObject = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(9, siteObject, null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(9, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkageCell.get();
            MethodHandle methodHandle = callSite.getTarget();

            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }
    /**
     * Same pattern, slot 10; its name is linked as the scale setter.
     */
    private static String decodeString8(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(10);

        if (linkageCell == null) {
            try {
                Object siteObject = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(10, siteObject, null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(10, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkageCell.get();
            MethodHandle methodHandle = callSite.getTarget();

            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }
    /**
     * Same pattern, slot 11; used for sizeSetter when the configuration value is 35 or more.
     */
    private static String decodeString9(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(11);

        if (linkageCell == null) {
            try {
                Object siteObject = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(11, siteObject, null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(11, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkageCell.get();
            MethodHandle methodHandle = callSite.getTarget();

            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }
    /**
     * Same pattern, slot 12; used for sizeSetter when the configuration value is below 35.
     */
    private static String decodeString10(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(12);

        if (linkageCell == null) {
            try {
                Object siteObject = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(12, siteObject, null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(12, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) linkageCell.get();
            MethodHandle methodHandle = callSite.getTarget();

            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }
    static {
        // names is allocated before initTables, which writes names[1]; both happen during class
        // initialization, before any constructor or static method can resolve a key.
        names = new String[5];
        initTables();
        if (getKeyData() != null) {
            setKeyData(new int[3]);
        }
    }

    /**
     * Immutable result of one lazy linking step: either a value or the LinkageError that the step
     * produced.
     */
    private static final class LinkageCell
    {
        final Object value;
        final LinkageError error;
        /**
         * Thirteen slots. Slots 0, 2, 3 and 5 to 12 hold the string call sites of decodeString0 to
         * decodeString10, slot 1 holds the bootstrap handle and slot 4 the linking handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(13);

        LinkageCell(Object o, LinkageError bse) {
            this.value = o;
            this.error = bse;
        }

        /**
         * Rethrows the stored error each time, so a failed link fails the same way on every use
         * without being retried.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Maps a reflective exception to the LinkageError a linker would throw. A cause that is
         * already a LinkageError is returned as is. Otherwise access, missing-method and
         * missing-field failures become IllegalAccessError, NoSuchMethodError and
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException )
                error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException )
                error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException )
                error = new NoSuchFieldError(ex.getMessage());
            // The new error's cause is the original cause when there is one, else the exception
            // itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow technique as rethrow in the outer class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Publishes a cell only if the slot is still empty, then returns whatever the slot holds;
         * when two threads race, both get the winning cell, so every caller sees one outcome per
         * slot.
         */
        static LinkageCell keep(int cellPos, Object obj, LinkageError boot) {
            cells.compareAndSet(cellPos, null, new LinkageCell(obj, boot));
            return cells.get(cellPos);
        }

        /**
         * Invokes a bootstrap handle with the lookup, name and type, then checks that the result
         * is a CallSite whose target type equals bootArgs[2], the requested type. Errors propagate
         * unchanged. Any other Throwable, including the ClassCastException and
         * WrongMethodTypeException raised here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle mh, Object... bootArgs) {
            try {
                Object callSiteObj = mh.invokeWithArguments(bootArgs);
                if (!(callSiteObj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite cs = (CallSite)callSiteObj;
                MethodHandle target = cs.getTarget();
                if (!target.type().equals(bootArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSiteObj;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object val = mh.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>)args[2]).invoke(val);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    }
}
