/*
 * Resolves value handles to symbol entries parsed from embedded text, and logs how many items find
 * no entry. loadEntries must run first: it fills entries, and also indexedEntries for records with
 * extra data; the id lookups scan only indexedEntries, while the name lookup scans entries. Text
 * constants come from call sites that are linked lazily and kept in Linkage cells. The static
 * helpers decode slot strings held in cache and resolve classes, fields and methods by reflection,
 * then store the result over the slot's String so later calls reuse it.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

public class Launcher {
    /**
     * Parallel to cache: slot i holds the decoded text of cache[i] once decodeSlot has run on it,
     * or text preset by initCache. A non-null entry makes decodeSlot return without decoding
     * again.
     */
    private static final String[] decodedStrings = new String[8];
    /**
     * True when assertions are disabled for this class; findByIds and findById read it to skip
     * their null-code check.
     */
    private static final boolean assertionsOff;
    /**
     * Entries whose getExtra is non-null, in load order; this is the only list the numeric lookups
     * scan.
     */
    private final List<SymbolRef> indexedEntries;
    /**
     * Every parsed SymbolRef in split order, with or without extra data; findByName scans this
     * list.
     */
    private final List<SymbolRef> entries = new ArrayList<>();
    /**
     * Set at the end of static setup; while it is false, reportUnmatched builds its list but
     * returns before logging.
     */
    public static boolean initialized;
    /**
     * Eight slots, each a String placeholder until a resolver replaces it with the Class, Field or
     * Method it stands for. The slot index comes from the top bits of a key (key >>> 46), so those
     * bits must select 0 to 7.
     */
    private static final Object[] cache = new Object[8];

    static {
        // Runs before any resolver reads the slots; both arrays already exist because their
        // initializers come earlier in the text.
        initCache();
        try {
            // desiredAssertionStatus reports whether assertions would be enabled for this class,
            // so the flag is its negation.
            assertionsOff = !Launcher.class.desiredAssertionStatus();
        } catch (RenderException m) {
            throw unchecked(m);
        }
        // Set last, so it becomes true only after the assertion flag has been read without an
        // exception.
        initialized = true;
    }

    /**
     * Checks only methods declared directly on owner. A method matches on an equal name, the
     * identical return type and exactly paramCount parameters whose types are identical to
     * paramTypes position by position. The first match in getDeclaredMethods order is returned, or
     * null. paramTypes must hold at least paramCount entries.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int index = 0;
                    // Returns once every position has matched; the first mismatch breaks out to
                    // try the next method. With paramCount 0, a name and return-type match returns
                    // at once.
                    while (true) {
                        if (index >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[index] != paramTypes[index]) {
                            break;
                        }
                        index++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects each item from ItemScorer.getItems that lookup cannot resolve, then logs a header
     * followed by either a line for an empty result or a count line.
     */
    public void reportUnmatched() {
        // Only the size of this list is used, for the count message.
        List list = new ArrayList<>();
        for (ValueHandle valueHandle : ItemScorer.getItems()) {
            SymbolRef symbol = lookup(valueHandle);
            try {
                if (symbol != null) {
                    // Resolved handles are skipped, so the list holds only handles that lookup
                    // returned null for.
                    continue;
                }
            } catch (RenderException m) {
                throw unchecked(m);
            }
            list.add(valueHandle);
        }
        try {
            if (!initialized) {
                return;
            }
        } catch (RenderException m) {
            throw unchecked(m);
        }
        try {
            // The header is logged first; then exactly one of the two messages below follows.
            AppController.log(decodeText0(9803, 494212676528933L));
            if (list.isEmpty()) {
                AppController.log(decodeText1(9804, 494212676528933L));
                return;
            }
        } catch (RenderException m) {
            throw unchecked(m);
        }
        // The count sits between two decoded pieces: with three unmatched items, the line reads
        // prefix, then 3, then suffix.
        AppController.log(decodeText2(9805, 494212676528933L) + list.size() + decodeText3(9806, 494212676528933L));
    }

    /**
     * Resolves a field slot once and caches the Field in place of its String.
     */
    private static Field resolveField(long key) {
        int index = decodeSlot(key);
        Object cached = cache[index];
        // A String means the slot is still unresolved; any other value is the cached Field
        // returned at the end.
        if (cached instanceof String) {
            String spec = decodedStrings[index];
            // The decoded spec reads: owner class key, the character with code 8, the field name,
            // the same separator again, then the field type key.
            int indexOf = spec.indexOf(8);
            // Class keys are written in base 36, so "z" parses to 35 and "10" to 36; each key is
            // resolved through resolveClass.
            Class owner = resolveClass(Long.parseLong(spec.substring(0, indexOf), 36));
            indexOf++;
            int indexOf1 = spec.indexOf(8, indexOf);
            String name = spec.substring(indexOf, indexOf1);
            indexOf1++;
            Class type = resolveClass(Long.parseLong(spec.substring(indexOf1), 36));
            Class current = owner;
            // Searches the current class's own fields, then its interfaces recursively, then moves
            // to the superclass and repeats.
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field field1 = findFieldInHierarchy(interfaces[i], name, type);
                        if (field1 != null) {
                            cache[index] = field1;
                            return field1;
                        }
                    }
                }
                // The check comes after the search, so Object's own fields and interfaces are
                // examined before the lookup fails with a message naming the owner, type and
                // field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                // getSuperclass gives null for interfaces and primitive types; the walk then
                // continues from the class held under a fixed key.
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(352199633156673L);
                }
            }
        }
        return (Field) cached;
    }

    /**
     * Fills entries and indexedEntries from embedded text. Each call appends, and nothing clears
     * the lists first.
     */
    public void loadEntries() {
        byte[] bytes = decodeBytes(decodeText5(9801, 494212676528933L), 460803558390104L);
        // new String(bytes) uses the platform default charset. String.split treats its argument as
        // a regular expression and drops trailing empty strings.
        String[] parts = new String(bytes).split(decodeText6(9802, 494212676528933L));
        for (String s : parts) {
            // trim removes surrounding whitespace, such as line-break characters left next to the
            // separator, before parsing.
            SymbolRef symbol = SymbolRef.parse(s.trim());
            try {
                entries.add(symbol);
                if (symbol.getExtra() != null) {
                    // Only records with extra data become visible to findByIds and findById.
                    indexedEntries.add(symbol);
                }
            } catch (RenderException m) {
                throw unchecked(m);
            }
        }
    }

    /**
     * Slot 1 is preset to int.class and given its decoded text, so decodeSlot returns early for it
     * and resolveClass returns the Class directly. Every other slot holds a String, which sends
     * the resolvers down their resolve-and-cache branch.
     */
    private static void initCache() {
        Object[] cacheRef = Launcher.cache;
        cacheRef[0] = "";
        cacheRef[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        cacheRef[2] = "";
        cacheRef[3] = "";
        cacheRef[4] = "";
        cacheRef[5] = "";
        cacheRef[6] = "";
        cacheRef[7] = "";
    }

    /**
     * entries comes from its field initializer; both lists stay empty until loadEntries runs.
     */
    public Launcher() {
        indexedEntries = new ArrayList<>();
    }

    // Decodes the cached string of the slot selected by the key, once, and returns the slot.
    private static int decodeSlot(long key) {
        // The top 18 bits select the slot: for a key equal to 1L << 46 the slot is 1. The result
        // indexes arrays of length 8.
        int slot = (int) (key >>> 46);
        if (decodedStrings[slot] != null) {
            return slot;
        }
        Object raw = cache[slot];
        // A non-String slot is already resolved to a Class, Field or Method, so there is nothing
        // to decode.
        if (!(raw instanceof String)) {
            return slot;
        }
        int pad = 0;
        int offset;
        // Bits 42 to 47 form a selector from 0 to 63. The switch maps it to an offset between 0
        // and 63; selector 63 takes the default of 18.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: offset = 22; break;
            case 1: offset = 3; break;
            case 2: offset = 39; break;
            case 3: offset = 32; break;
            case 4: offset = 13; break;
            case 5: offset = 43; break;
            case 6: offset = 1; break;
            case 7: offset = 46; break;
            case 8: offset = 24; break;
            case 9: offset = 55; break;
            case 10: offset = 33; break;
            case 11: offset = 36; break;
            case 12: offset = 16; break;
            case 13: offset = 56; break;
            case 14: offset = 14; break;
            case 15: offset = 35; break;
            case 16: offset = 63; break;
            case 17: offset = 31; break;
            case 18: offset = 4; break;
            case 19: offset = 57; break;
            case 20: offset = 17; break;
            case 21: offset = 25; break;
            case 22: offset = 53; break;
            case 23: offset = 44; break;
            case 24: offset = 49; break;
            case 25: offset = 29; break;
            case 26: offset = 12; break;
            case 27: offset = 51; break;
            case 28: offset = 2; break;
            case 29: offset = 34; break;
            case 30: offset = 19; break;
            case 31: offset = 30; break;
            case 32: offset = 5; break;
            case 33: offset = 11; break;
            case 34: offset = 59; break;
            case 35: offset = 20; break;
            case 36: offset = 47; break;
            case 37: offset = 15; break;
            case 38: offset = 26; break;
            case 39: offset = 0; break;
            case 40: offset = 27; break;
            case 41: offset = 50; break;
            case 42: offset = 45; break;
            case 43: offset = 23; break;
            case 44: offset = 38; break;
            case 45: offset = 58; break;
            case 46: offset = 10; break;
            case 47: offset = 61; break;
            case 48: offset = 54; break;
            case 49: offset = 7; break;
            case 50: offset = 60; break;
            case 51: offset = 41; break;
            case 52: offset = 6; break;
            case 53: offset = 8; break;
            case 54: offset = 40; break;
            case 55: offset = 62; break;
            case 56: offset = 28; break;
            case 57: offset = 48; break;
            case 58: offset = 9; break;
            case 59: offset = 42; break;
            case 60: offset = 37; break;
            case 61: offset = 21; break;
            case 62: offset = 52; break;
            default: offset = 18; break;
        }
        int shift = offset;
        int[] keys = new int[6];
        // Splits bits 0 to 41 into six 7-bit groups, from bits 35 to 41 for k = 0 down to bits 0
        // to 6 for k = 5. Each group minus the offset, wrapped modulo 128, becomes a key: group 10
        // with offset 22 gives -12 + 128 = 116.
        for (int k = 0; k < 6; k++) {
            int key2 = (int) (key >>> 7 * (5 - k) & 0x7fL) - shift;
            if (key2 < 0) {
                key2 += 128;
            }
            keys[k] = key2;
        }
        char[] chars = ((String) raw).toCharArray();
        // XORs the characters with the six keys in turn, cycling with k % 6. The first zero key
        // stops the loop and leaves the remaining characters unchanged; if keys[2] is 0, only
        // characters 0 and 1 change.
        for (int k = 0; k < chars.length; k++) {
            int key2 = keys[k % keys.length];
            if (key2 == 0) {
                break;
            }
            chars[k] ^= key2;
        }
        // Only decodedStrings receives the text; cache keeps its String, so the resolvers still
        // see the slot as unresolved and replace it themselves.
        decodedStrings[slot] = new String(chars);
        return slot;
    }

    /**
     * Returns null for an empty value or an empty type; otherwise it resolves by label or by
     * numeric codes, depending on the threshold below.
     */
    @Nullable
    public SymbolRef lookup(ValueHandle valueHandle) {
        try {
            if (valueHandle.isEmptyValue()) {
                return null;
            }
        } catch (RenderException m) {
            throw unchecked(m);
        }
        ClassFilter2 filter = valueHandle.getType();
        try {
            if (filter.isEmpty()) {
                return null;
            }
        } catch (RenderException m) {
            throw unchecked(m);
        }
        // From 35 on, entries are matched by key; below that by numeric ids.
        if (Config3.getCachedValue() >= 35) {
            // The label is a decoded prefix followed by the key's text, and it must equal an
            // entry's label exactly.
            String s = filter.getKey().toString();
            return findByName(decodeText7(9807, 494212676528933L) + s);
        }
        // Below the threshold, the type's numeric id is the primary code and the handle's flags
        // are the secondary code; the flags count as 0 when the type does not use them.
        int hash = filter.getNumericId();
        int flags = valueHandle.getFlags();
        if (!filter.usesFlags()) {
            flags = 0;
        }
        // The exact primary and secondary pair is tried first.
        SymbolRef symbol = findByIds(hash, flags);
        try {
            if (symbol != null) {
                return symbol;
            }
        } catch (RenderException m) {
            throw unchecked(m);
        }
        try {
            // This tests the handle's own flags, not the value zeroed above. If the type ignores
            // flags and the handle carries 3, findByIds(hash, 0) is tried and then null is
            // returned, with no primary-only fallback.
            if (valueHandle.getFlags() != 0) {
                return null;
            }
        } catch (RenderException m) {
            throw unchecked(m);
        }
        // findById accepts entries whose secondary code is absent or 0.
        return findById(hash);
    }

    /**
     * Returns its argument unchanged; callers throw the result.
     */
    private static RenderException unchecked(RenderException t) {
        return t;
    }

    /**
     * Returns the first indexed entry whose primary code equals primary and whose secondary code
     * is present and equal to secondary, or null. Each indexed entry is expected to carry a
     * primary code: with assertions enabled, a null one raises AssertionError, and otherwise
     * intValue on it fails.
     */
    @Nullable
    public SymbolRef findByIds(int primary, int secondary) {
        for (SymbolRef symbol : indexedEntries) {
            checkAssert: {
                RenderException m1;
                try {
                    // With assertions disabled, the null-code check is skipped entirely.
                    if (assertionsOff) {
                        break checkAssert;
                    }
                    if (symbol.getPrimaryCode() != null) {
                        break checkAssert;
                    }
                } catch (RenderException m) {
                    try {
                        throw unchecked(m);
                    } catch (RenderException m2) {
                        m1 = m2;
                        throw unchecked(m1);
                    }
                }
                try {
                    throw new AssertionError();
                } catch (RenderException m) {
                    m1 = m;
                }
                throw unchecked(m1);
            }
            RenderException m;
            RenderException m1;
            matchBlock: {
                try {
                    // A mismatched primary skips the entry. Entries without a secondary code also
                    // never match here; findById is the lookup that accepts them.
                    if (symbol.getPrimaryCode().intValue() != primary) {
                        continue;
                    }
                    if (symbol.getSecondaryCode() == null) {
                        continue;
                    }
                } catch (RenderException m2) {
                    try {
                        throw unchecked(m2);
                    } catch (RenderException m3) {
                        m = m3;
                        break matchBlock;
                    }
                }
                try {
                    try {
                        // Both codes now match, so the entry is returned; any other secondary
                        // value moves on to the next entry.
                        if (symbol.getSecondaryCode().intValue() != secondary) {
                            continue;
                        }
                        return symbol;
                    } catch (RenderException m2) {
                        m = m2;
                    }
                } catch (RenderException m2) {
                    m1 = m2;
                    throw unchecked(m1);
                }
            }
            try {
                throw unchecked(m);
            } catch (RenderException m2) {
                m1 = m2;
                throw unchecked(m1);
            }
        }
        return null;
    }

    /**
     * Checks only fields declared directly on owner, for an equal name and an identical type;
     * returns the first in getDeclaredFields order, or null.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the first indexed entry whose primary code equals primary and whose secondary code
     * is null or 0, or null. With entries (7, null) and then (7, 2), findById(7) returns the first
     * entry; (7, 2) alone would give null.
     */
    @Nullable
    public SymbolRef findById(int primary) {
        for (SymbolRef symbol : indexedEntries) {
            checkAssert: {
                RenderException m1;
                try {
                    if (assertionsOff) {
                        break checkAssert;
                    }
                    if (symbol.getPrimaryCode() != null) {
                        break checkAssert;
                    }
                } catch (RenderException m) {
                    try {
                        throw unchecked(m);
                    } catch (RenderException m2) {
                        m1 = m2;
                        throw unchecked(m1);
                    }
                }
                try {
                    throw new AssertionError();
                } catch (RenderException m) {
                    m1 = m;
                }
                throw unchecked(m1);
            }
            RenderException m;
            matchBlock: {
                RenderException m1;
                failBlock: {
                    try {
                        if (symbol.getPrimaryCode().intValue() != primary) {
                            continue;
                        }
                        // A missing secondary code counts as a match.
                        if (symbol.getSecondaryCode() == null) {
                            break matchBlock;
                        }
                    } catch (RenderException m2) {
                        try {
                            throw unchecked(m2);
                        } catch (RenderException m3) {
                            m1 = m3;
                            break failBlock;
                        }
                    }
                    try {
                        try {
                            // A secondary code of 0 also matches; any other value moves on to the
                            // next entry.
                            if (symbol.getSecondaryCode().intValue() == 0) {
                                break matchBlock;
                            }
                            continue;
                        } catch (RenderException m2) {
                            m1 = m2;
                        }
                    } catch (RenderException m2) {
                        m = m2;
                        throw unchecked(m);
                    }
                }
                try {
                    throw unchecked(m1);
                } catch (RenderException m2) {
                    m = m2;
                    throw unchecked(m);
                }
            }
            try {
                return symbol;
            } catch (RenderException m1) {
                m = m1;
            }
            throw unchecked(m);
        }
        return null;
    }

    /**
     * Loads the class named by the slot's decoded text through Class.forName and caches the Class.
     * Any failure becomes a RuntimeException carrying the exception's text. Resolved slots return
     * their cached Class without loading.
     */
    private static Class resolveClass(long key) {
        Object unused = null;
        int index = decodeSlot(key);
        Object cached = cache[index];
        Class result;
        try {
            if (cached instanceof String) {
                result = Class.forName(decodedStrings[index]);
                cache[index] = result;
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        result = (Class) cached;
        return result;
    }

    /**
     * The first-call target installed by bootstrap. The last argument must be the Long key. It
     * builds the real handle, points the site at it so later calls go straight there, then
     * performs this first call itself.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = createHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // explicitCastArguments adapts the handle's parameter and return types to the site's
            // type.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The handle still has a trailing long parameter, made and then dropped by
            // createHandle, so its arity equals args.length; asSpreader spreads the array back
            // into positional arguments.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // rethrow throws the original throwable unchanged, checked exceptions included.
            throw rethrow(thrown);
        }
    }

    /**
     * Searches owner's own methods, then its interfaces depth-first; superclasses are not visited,
     * which is why resolveMethod walks the class chain itself.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method method1 = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method1 != null) {
                    return method1;
                }
            }
        }
        return null;
    }

    /**
     * Same search as findMethodInHierarchy, for fields: owner's declared fields, then its
     * interfaces depth-first.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field field1 = findFieldInHierarchy(interfaces[i], name, type);
                if (field1 != null) {
                    return field1;
                }
            }
        }
        return null;
    }

    /**
     * The site's first target collects all call arguments into an Object[] and invokes the handle
     * from invokerHandle, with lookup, site, name and type bound in front. The first call
     * therefore reaches bootstrapInvoke, which relinks the site. Any failure is reported with the
     * name and type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Spec layout: owner key, separator, method name, separator, then type keys that each end with
     * a separator. The last type key is the return type and the earlier ones are the parameter
     * types.
     */
    private static Method resolveMethod(long key) {
        int index = decodeSlot(key);
        Object cached = cache[index];
        if (cached instanceof String) {
            String spec = decodedStrings[index];
            int indexOf = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, indexOf), 36));
            indexOf++;
            int indexOf1 = spec.indexOf(8, indexOf);
            String name = spec.substring(indexOf, indexOf1);
            // Counts the separators after the name, which equals the number of type keys. Two keys
            // after the name give a count of 2: one parameter and one return type.
            int count = -1;
            int scanPos = indexOf1;
            do {
                count++;
                scanPos++;
            } while ((scanPos = spec.indexOf(8, scanPos)) > -1);
            int paramCount;
            Class[] paramTypes = new Class[paramCount = count - 1];
            Class lastType = null;
            int pos = indexOf1 + 1;
            for (int i4 = 0; i4 < count; i4++) {
                int indexOf2 = spec.indexOf(8, pos);
                lastType = resolveClass(Long.parseLong(spec.substring(pos, indexOf2), 36));
                if (i4 < paramCount) {
                    paramTypes[i4] = lastType;
                }
                pos = indexOf2 + 1;
            }
            // First pass: declared methods only, walking from owner up to Object.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, lastType, paramCount, paramTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // For an interface owner there is no superclass; the class under the fixed key is
                // resolved and the first pass ends.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(352199633156673L);
                    break;
                }
            }
            // Second pass: the interfaces of each class in the chain, searched recursively.
            Class current2 = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = current2.getInterfaces()) != null) {
                    for (int i4 = 0; i4 < interfaces.length; i4++) {
                        Method method = findMethodInHierarchy(interfaces[i4], name, lastType, paramCount, paramTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (current2.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current2 = current2.getSuperclass()) == null) {
                    current2 = resolveClass(352199633156673L);
                }
            }
            // The failure message lists the owner, return type, name and parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(lastType.getName()).append(' ')
                    .append(name).append('(');
            int i4 = 0;
            while (i4 < paramCount) {
                buffer.append(paramTypes[i4].getName());
                if (++i4 < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String spec, MethodType type, long key) {
        char kind = spec.charAt(0);
        Object unused = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'Z' && kind != 'C' && kind != 'L' && kind != '\u00d0') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType type1 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00b5') {
                    handle = lookup.findVirtual(declaringClass, name, type1);
                } else if (kind == 'j') {
                    handle = lookup.findStatic(declaringClass, name, type1);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, type1, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class type1 = field.getType();
                if (kind == 'Z') {
                    handle = lookup.findGetter(declaringClass, name, type1);
                } else if (kind == 'C') {
                    handle = lookup.findSetter(declaringClass, name, type1);
                } else if (kind == 'L') {
                    handle = lookup.findStaticGetter(declaringClass, name, type1);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, type1);
                }
            }
            // Inserts a long parameter in the last position, matching the site type whose final
            // argument is the key, so the handle accepts the key and ignores it.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Lookup failures are reported with the exception class, the resolved member if any,
            // and the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Returns the first entry in load order whose label equals label exactly, or null.
     */
    @Nullable
    public SymbolRef findByName(String label) {
        for (SymbolRef symbol : entries) {
            try {
                if (symbol.getLabel().equals(label)) {
                    return symbol;
                }
            } catch (RenderException m) {
                throw unchecked(m);
            }
        }
        return null;
    }

    /**
     * The unchecked cast to T lets any throwable, checked ones included, be thrown without a
     * declaration. The return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 lazily holds a call site made by bootstrapHandle for textType. The first stored
     * result, success or LinkageError, wins through compareAndSet, so racing threads share it. A
     * stored error is thrown again by get on every call.
     */
    private static String decodeText0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape; Linkage.site has already
            // checked that the target's type equals textType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches a static handle in this class matching bootstrapType. Reflective failures are
     * converted to LinkageError by failure and kept like any other error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Launcher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The shape of a call-site bootstrap such as bootstrap: lookup, name and type in, CallSite
     * out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (int, long) to String, shared by every decodeText call site.
     */
    private static MethodType textType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as decodeText0, using cell 2.
     */
    private static String decodeText1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern as decodeText0, using cell 3.
     */
    private static String decodeText2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern as decodeText0, using cell 4.
     */
    private static String decodeText3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 5 and bytesType; the first argument is text, not an index.
     */
    private static byte[] decodeBytes(String index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (String, long) to byte[], the shape of the decodeBytes call site.
     */
    private static MethodType bytesType() {
        Class<?>[] parameters = new Class[]{String.class, long.class};
        return MethodType.methodType(byte[].class, parameters);
    }

    /**
     * Same pattern as decodeText0, using cell 6.
     */
    private static String decodeText5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern as decodeText0, using cell 7.
     */
    private static String decodeText6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern as decodeText0, using cell 8.
     */
    private static String decodeText7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9 caches a static handle in this class matching invokerType, the shape of
     * bootstrapInvoke, which bootstrap binds as each site's first target.
     */
    private static MethodHandle invokerHandle() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, MethodHandles.lookup().findStatic(Launcher.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(9, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, MutableCallSite, String, MethodType and Object[] in, Object out.
     */
    private static MethodType invokerType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * A per-cell holder of one value or one LinkageError. The ten cells cover indices 0 to 9, one
     * for each lazy getter.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell; returning whatever the cell now holds
         * gives a losing thread the winner's result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call rather than being cleared.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] must be the expected MethodType. A result that is not a CallSite, or whose
         * target type differs, raises an exception that the Throwable branch wraps in
         * BootstrapMethodError; Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first. Its result goes
         * through identity for the class in arguments[2], which checks and casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the exception maps
         * to IllegalAccessError, NoSuchMethodError or NoSuchFieldError by type, else
         * IncompatibleClassChangeError, with the original cause or the exception itself as cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked-cast throw as rethrow, used by the getters to pass target failures
         * through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
