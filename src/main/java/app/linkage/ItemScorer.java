/*
 * Scores item stacks for several kinds of use and builds a sorted catalogue of every registered
 * item. The public scoring methods read a stack's type flags and add weighted enchantment-style
 * levels fetched through ServiceCalls.callWithIndex, and scoreItem picks one of the weapon
 * formulas by flag. getItems fills the shared items list once from the item registry and then
 * sorts it by ordering codes. The private resolve, search and link methods turn packed long keys
 * into classes, methods and fields by reflection. They cache each result in linkCache so that
 * mutable call sites only resolve their real target on first use.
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

public class ItemScorer {
    /**
     * Five link slots shared by the resolve methods: a slot holds a String until its first
     * resolution and is then replaced by the resolved Class, Method or Field, which later lookups
     * return directly.
     */
    private static final Object[] linkCache = new Object[5];

    /**
     * Catalogue of item stacks filled lazily by sortItems and returned as this same list by
     * getItems, so callers share one instance.
     */
    private static final List<ValueHandle> items;

    /**
     * Decoded names parallel to linkCache; a non-null entry tells decodeIndex that the slot's text
     * has already been decoded.
     */
    private static final String[] linkNames = new String[5];

    static {
        // Runs before items is assigned, which keeps the link slots seeded with their placeholder
        // values before any other static code can reach them.
        initLinkNames();
        items = new ArrayList<>();
    }

    /**
     * Adds weighted levels to startingScore; each level is clamped at zero so a negative result
     * subtracts nothing. Example: modeTwentyThree level 2 gives a starting score of 3.5, and
     * modeTwentySix level 3 at weight 1 lifts that to 6.5, with each of the four other levels
     * adding a tenth.
     */
    public static double totalScore(ValueHandle stack) {
        return startingScore(stack) + 0.1 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.sizeMode().getId(), stack)) + 0.1 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeFifty().getId(), stack)) + 1 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeTwentySix().getId(), stack)) + 0.1 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeSeventy().getId(), stack)) + 0.1 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeTwentyOne().getId(), stack));
    }

    /**
     * Starts from baseValue and only adds the modeTwentyOne and modeSeventy levels, at 0.1 each,
     * for types flagged IS_TOOL.
     */
    public static double scoreWithDefence(ValueHandle stack) {
        double total = baseValue(stack);
        try {
            // A zero base covers empty stacks and types without IS_WEAPON, so those leave here
            // before any level lookup.
            if (total == 0.0) {
                return total;
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        try {
            // Non-tool weapons keep their plain base value.
            if (!stack.getType().has(Constants.IS_TOOL)) {
                return total;
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        // Example: base 5.0 with modeTwentyOne level 2 and modeSeventy level 1 gives 5.2 and then
        // 5.3.
        double total2 = total + 0.1 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeTwentyOne().getId(), stack));
        double total3 = total2 + 0.1 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeSeventy().getId(), stack));
        return total3;
    }

    /**
     * Ranks armor and weapons: a null or empty stack and a type with neither IS_ARMOR nor
     * IS_WEAPON score 0; otherwise heroBonus plus 1.25 per armorMode level and 0.01 per
     * modeSixteen level. These levels are not clamped, so a negative level lowers the rank.
     */
    public static float rankValue(ValueHandle stack) {
        try {
            try {
                if (stack == null || stack.isEmptyValue()) {
                    return 0.0f;
                }
            } catch (RenderException ex) {
                // wrapFault returns its argument, so each of these catch blocks rethrows the same
                // RenderException unchanged.
                throw wrapFault(ex);
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        ClassFilter2 entry = stack.getType();
        try {
            try {
                if (!entry.has(Constants.IS_ARMOR)) {
                    try {
                        if (!entry.has(Constants.IS_WEAPON)) {
                            return 0.0f;
                        }
                    } catch (RenderException ex) {
                        throw wrapFault(ex);
                    }
                }
                // Example: heroBonus 6.0 with armorMode level 2 and modeSixteen level 0 gives 6.0
                // + 2.5 = 8.5.
                float total = heroBonus(stack);
                float total2 = total + (1.25f * (float) ServiceCalls.callWithIndex(ModeAccessor.armorMode().getId(), stack));
                float total3 = total2 + (0.01f * (float) ServiceCalls.callWithIndex(ModeAccessor.modeSixteen().getId(), stack));
                return total3;
            } catch (RenderException ex) {
                throw wrapFault(ex);
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
    }

    /**
     * Linear search of the item registry. Each key is turned into a lowercase name with one
     * decoded substring removed, and the first ITEM_CLASS entry whose name equals s ignoring case
     * is wrapped and returned; null when nothing matches.
     */
    public static ClassFilter2 findByName(String s) {
        String pattern = "";
        for (Object o : new ObjectMap(ClassFilter2.getRegistry()).keys()) {
            String key = null;
            Object object = null;
            try {
                try {
                    // With cached value 13 the registry key is itself the name string and the
                    // lookup key; any other value wraps the key in TextValue2, which supplies the
                    // name text and a separate lookup key.
                    if (Config3.getCachedValue() == 13) {
                        key = (String) o;
                        object = new ObjectMap(ClassFilter2.getRegistry()).lookup(o);
                    } else {
                        TextValue2 textValue = new TextValue2(o);
                        key = textValue.getText();
                        object = new ObjectMap(ClassFilter2.getRegistry()).lookup(textValue.getKey());
                    }
                    // The name is computed for every registry entry, including ones that are not
                    // ITEM_CLASS instances, and a key whose text is null would throw here.
                    pattern = key.replace(decodeString(3484, 301663361801466L), "").toLowerCase();
                } catch (RenderException ex) {
                    throw wrapFault(ex);
                }
            } catch (RenderException ex) {
                throw wrapFault(ex);
            }
            // Entries of other classes are skipped even when their names match.
            if (Constants.ITEM_CLASS.isInstance(object)) {
                ClassFilter2 entry = new ClassFilter2(object);
                try {
                    if (pattern.equalsIgnoreCase(s)) {
                        return entry;
                    }
                } catch (RenderException ex) {
                    throw wrapFault(ex);
                }
            }
        }
        return null;
    }

    /**
     * Returns the class named in the slot that the key selects. On the first call the slot still
     * holds its String, so the decoded name is loaded with Class.forName and written back; later
     * calls cast the cached Class.
     */
    private static Class resolveClass(long n) {
        final int cacheIndex = decodeIndex(n);
        final Object o = linkCache[cacheIndex];
        Class<?> forName;
        try {
            // Slot 1 is seeded with Integer.TYPE rather than a String, so resolving that slot
            // returns the primitive int class without loading anything.
            if (o instanceof String) {
                forName = Class.forName(linkNames[cacheIndex]);
                linkCache[cacheIndex] = forName;
                return forName;
            }
        } catch (Exception ex) {
            // Only the exception's text survives in the RuntimeException; the original stack trace
            // is not attached.
            throw new RuntimeException(ex.toString());
        }
        forName = (Class) o;
        return forName;
    }

    /**
     * Runs on the first call through a call site built by bootstrap. The trailing long argument is
     * the link key, and the resolved handle is installed as the site's new target before it is
     * invoked once with all collected arguments.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup methodHandles$Lookup, MutableCallSite mutableCallSite, String s, MethodType type, Object[] array) {
        try {
            // The key has to be the last element because resolveHandle drops exactly that trailing
            // long parameter.
            final MethodHandle resolveHandle = resolveHandle(methodHandles$Lookup, mutableCallSite, s, type, (long) array[array.length - 1]);
            // Once the target is replaced, later calls reach the member directly and skip
            // resolution and spreading.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(resolveHandle, type));
            // Spreading the array restores the original argument list, including the key, which
            // the handle then discards.
            return resolveHandle.asSpreader(Object[].class, array.length).invoke(array);
        } catch (Throwable t) {
            // Any Throwable, including checked ones, is rethrown as is; rethrowUnchecked lets it
            // escape without a throws clause.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Resolves a method from the slot's decoded descriptor. Fields in the descriptor are split by
     * character code 8: the owner's base-36 key, the method name, then one key per type, each
     * followed by a delimiter. The superclass chain is searched first, then the interfaces of
     * every class in that chain, and the first match is cached in the slot.
     */
    private static Method resolveMethod(long n) {
        final int cacheIndex = decodeIndex(n);
        final Object o = linkCache[cacheIndex];
        if (o instanceof String) {
            final String s = linkNames[cacheIndex];
            // The delimiter is the char with code 8, passed as an int to indexOf.
            final int index = s.indexOf(8);
            int index2 = index + 1;
            // The owner key is parsed in radix 36 and resolved through the same slot cache, so
            // owner types share link slots.
            final Class<?> owner = resolveClass(Long.parseLong(s.substring(0, index), 36));
            final int index4 = s.indexOf(8, index2);
            final String methodName = s.substring(index2, index4);
            int index5 = index4;
            int count = -1;
            // Counts the delimiters after the name. Each type key ends with one, so count equals
            // the number of type keys; for example, three type keys give two parameters plus the
            // return type.
            do {
                ++count;
            } while ((index5 = s.indexOf(8, index5 + 1)) > -1);
            // the classes listed are the parameter types followed by the return type
            final Class[] parameterTypes = new Class[count - 1];
            Class returnType = null;
            int start = index4 + 1;
            // After the loop, returnType holds the last key's class, and all earlier keys have
            // been copied into parameterTypes in order.
            for (int i = 0; i < count; ++i) {
                final int end = s.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(s.substring(start, end), 36));
                if (i < parameterTypes.length) {
                    parameterTypes[i] = returnType;
                }
                start = end + 1;
            }
            Class<?> clazz = owner;
            // Walks declared methods from the owner up to java.lang.Object, so inherited methods
            // are found in their declaring class.
            while (true) {
                final Method method;
                if ((method = searchMethod(clazz, methodName, returnType, parameterTypes.length, parameterTypes)) != null) {
                    linkCache[cacheIndex] = method;
                    return method;
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass comes from interfaces and primitives; the walk then switches
                // to a fixed class resolved from a constant key and stops.
                if ((clazz = clazz.getSuperclass()) == null) {
                    clazz = resolveClass(249098411614904L);
                    break;
                }
            }
            // Second pass: each class in the chain contributes its interfaces, and each is
            // searched recursively through its own super-interfaces.
            Class<?> clazz2 = owner;
            while (true) {
                final Class[] interfaces;
                if ((interfaces = clazz2.getInterfaces()) != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Method method2;
                        if ((method2 = searchMethodIface(interfaces[j], methodName, returnType, parameterTypes.length, parameterTypes)) != null) {
                            linkCache[cacheIndex] = method2;
                            return method2;
                        }
                    }
                }
                if (clazz2.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((clazz2 = clazz2.getSuperclass()) == null) {
                    clazz2 = resolveClass(249098411614904L);
                }
            }
            // Reached only when neither pass matched; the message lists owner, return type, name
            // and parameter type names for diagnosis.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int index10 = 0;
            while (index10 < parameterTypes.length) {
                sb.append(parameterTypes[index10].getName());
                if (++index10 < parameterTypes.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        // A cached slot is cast to Method without a type check, so each slot must only ever be
        // used for one kind of member.
        return (Method) o;
    }

    /**
     * Reads a number from one member of the stack's holder group and adds the float from
     * ServiceCalls.computeFloatAlt for the current team. An empty group contributes 0, leaving
     * only the team-based part.
     */
    public static double levelValue(ValueHandle stack) {
        double total = 0.0;
        EntityGroup group = stack.getHolder();
        try {
            if (group.getCount() > 0) {
                // With cached value 23 the second member is read, otherwise the first.
                int n = Config3.getCachedValue() == 23 ? 1 : 0;
                total = new IdHolder(group.getMembers().toArray()[n]).getNumber();
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        return total + ServiceCalls.computeFloatAlt(stack, Team.getCurrent());
    }

    /**
     * Lazily builds the catalogue on first access. If the registry yields no items, the list stays
     * empty and every call scans the registry again.
     */
    public static List<ValueHandle> getItems() {
        try {
            if (ItemScorer.items.isEmpty()) {
                sortItems();
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        // Returns the shared list itself, so changes a caller makes are visible to every later
        // caller.
        return ItemScorer.items;
    }

    /**
     * Resolves a field from the slot's decoded text: owner key, field name and type key, split by
     * character code 8. Each class from the owner up to java.lang.Object is checked for a declared
     * field first and then through its interfaces recursively, and the first match is cached.
     */
    private static Field resolveField(long n) {
        final int cacheIndex = decodeIndex(n);
        final Object o = linkCache[cacheIndex];
        if (o instanceof String) {
            final String s = linkNames[cacheIndex];
            final int index = s.indexOf(8);
            int index2 = index + 1;
            final Class<?> owner = resolveClass(Long.parseLong(s.substring(0, index), 36));
            final int index3 = s.indexOf(8, index2);
            final String fieldName = s.substring(index2, index3);
            // The type key runs to the end of the string, so unlike method descriptors it has no
            // trailing delimiter.
            final Class<?> fieldType = resolveClass(Long.parseLong(s.substring(index3 + 1), 36));
            Class<?> clazz = owner;
            while (true) {
                final Field field;
                // Both name and exact type must match, so a field with the right name but a
                // different declared type is passed over.
                if ((field = searchField(clazz, fieldName, fieldType)) != null) {
                    linkCache[cacheIndex] = field;
                    return field;
                }
                final Class[] interfaces;
                if ((interfaces = clazz.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field field2;
                        if ((field2 = searchFieldIface(interfaces[i], fieldName, fieldType)) != null) {
                            linkCache[cacheIndex] = field2;
                            return field2;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass falls back to a fixed class resolved from a constant key, and
                // the walk continues from there.
                if ((clazz = clazz.getSuperclass()) == null) {
                    clazz = resolveClass(249098411614904L);
                }
            }
            // Only reached after java.lang.Object has been checked without a match.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field) o;
    }

    // Links a call site to a handle that resolves its real target on first use.
    private static CallSite bootstrap(MethodHandles.Lookup methodHandles$Lookup, String s, MethodType type) {
        // The site starts with the type the caller expects, so it can be installed even before any
        // real target is known.
        final MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            // Collects all call arguments into one Object[] and binds the lookup, the site itself,
            // the name and the type in front of them, matching the parameter order of invokeType.
            final Object o = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, methodHandles$Lookup, mutableCallSite, s, type);
            // explicitCastArguments adapts the collector's Object return and parameters to the
            // exact site type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments((MethodHandle) o, type));
        } catch (Exception ex) {
            // Failures report the name and type but no other context.
            throw new RuntimeException("" + " : " + s + " : " + type.toString(), ex);
        }
        return mutableCallSite;
    }

    /**
     * Seeds every link slot before first use: slots holding a String are decoded and resolved on
     * demand, while slot 1 is seeded with a resolved class and a name already, so decodeIndex
     * skips it.
     */
    private static void initLinkNames() {
        linkCache[0] = "";
        linkCache[1] = Integer.TYPE;
        ItemScorer.linkNames[1] = "java/lang/Integer";
        ItemScorer.linkCache[2] = "";
        ItemScorer.linkCache[3] = "";
        ItemScorer.linkCache[4] = "";
    }

    /**
     * Depth-first search of an interface and its super-interfaces. A match declared on the
     * interface itself wins over its parents, and the interfaces are tried in the order
     * getInterfaces returns them.
     */
    private static Method searchMethodIface(final Class<?> clazz, final String s, final Class<?> clazz2, final int n, final Class<?>[] array) {
        final Method method;
        if ((method = searchMethod(clazz, s, clazz2, n, array)) != null) {
            return method;
        }
        final Class[] interfaces;
        if ((interfaces = clazz.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method method2;
                if ((method2 = searchMethodIface(interfaces[i], s, clazz2, n, array)) != null) {
                    return method2;
                }
            }
        }
        return null;
    }

    /**
     * Returns the exception it is given, so callers rethrow the same RenderException unchanged.
     */
    private static RenderException wrapFault(final RenderException ex) {
        return ex;
    }

    // Decrypts the name kept in the slot encoded in the key once and caches it in linkNames.
    private static int decodeIndex(final long n) {
        // The top 18 bits of the key select the slot; for example, a key whose bits above 46 equal
        // 3 uses slot 3.
        final int slot = (int) (n >>> 46);
        // A decoded name means the work is done, so repeated calls cost one array read.
        if (ItemScorer.linkNames[slot] != null) {
            return slot;
        }
        // Slots already holding a resolved member are not decoded again.
        if (ItemScorer.linkCache[slot] instanceof String) {
            // Six bits starting at bit 42 pick an offset from the fixed table below; values above
            // 62 fall to the default.
            final int selector = (int) (n >>> 42 & 0x3FL);
            int offset;
            switch (selector) {
                case 0: {
                    offset = 17;
                    break;
                }
                case 1: {
                    offset = 33;
                    break;
                }
                case 2: {
                    offset = 42;
                    break;
                }
                case 3: {
                    offset = 4;
                    break;
                }
                case 4: {
                    offset = 32;
                    break;
                }
                case 5: {
                    offset = 1;
                    break;
                }
                case 6: {
                    offset = 26;
                    break;
                }
                case 7: {
                    offset = 55;
                    break;
                }
                case 8: {
                    offset = 3;
                    break;
                }
                case 9: {
                    offset = 56;
                    break;
                }
                case 10: {
                    offset = 27;
                    break;
                }
                case 11: {
                    offset = 13;
                    break;
                }
                case 12: {
                    offset = 0;
                    break;
                }
                case 13: {
                    offset = 21;
                    break;
                }
                case 14: {
                    offset = 61;
                    break;
                }
                case 15: {
                    offset = 59;
                    break;
                }
                case 16: {
                    offset = 63;
                    break;
                }
                case 17: {
                    offset = 60;
                    break;
                }
                case 18: {
                    offset = 35;
                    break;
                }
                case 19: {
                    offset = 7;
                    break;
                }
                case 20: {
                    offset = 10;
                    break;
                }
                case 21: {
                    offset = 52;
                    break;
                }
                case 22: {
                    offset = 19;
                    break;
                }
                case 23: {
                    offset = 25;
                    break;
                }
                case 24: {
                    offset = 24;
                    break;
                }
                case 25: {
                    offset = 50;
                    break;
                }
                case 26: {
                    offset = 41;
                    break;
                }
                case 27: {
                    offset = 36;
                    break;
                }
                case 28: {
                    offset = 12;
                    break;
                }
                case 29: {
                    offset = 8;
                    break;
                }
                case 30: {
                    offset = 48;
                    break;
                }
                case 31: {
                    offset = 43;
                    break;
                }
                case 32: {
                    offset = 18;
                    break;
                }
                case 33: {
                    offset = 40;
                    break;
                }
                case 34: {
                    offset = 54;
                    break;
                }
                case 35: {
                    offset = 9;
                    break;
                }
                case 36: {
                    offset = 14;
                    break;
                }
                case 37: {
                    offset = 57;
                    break;
                }
                case 38: {
                    offset = 29;
                    break;
                }
                case 39: {
                    offset = 53;
                    break;
                }
                case 40: {
                    offset = 62;
                    break;
                }
                case 41: {
                    offset = 11;
                    break;
                }
                case 42: {
                    offset = 37;
                    break;
                }
                case 43: {
                    offset = 44;
                    break;
                }
                case 44: {
                    offset = 46;
                    break;
                }
                case 45: {
                    offset = 58;
                    break;
                }
                case 46: {
                    offset = 34;
                    break;
                }
                case 47: {
                    offset = 5;
                    break;
                }
                case 48: {
                    offset = 45;
                    break;
                }
                case 49: {
                    offset = 22;
                    break;
                }
                case 50: {
                    offset = 47;
                    break;
                }
                case 51: {
                    offset = 6;
                    break;
                }
                case 52: {
                    offset = 39;
                    break;
                }
                case 53: {
                    offset = 49;
                    break;
                }
                case 54: {
                    offset = 28;
                    break;
                }
                case 55: {
                    offset = 20;
                    break;
                }
                case 56: {
                    offset = 51;
                    break;
                }
                case 57: {
                    offset = 38;
                    break;
                }
                case 58: {
                    offset = 30;
                    break;
                }
                case 59: {
                    offset = 23;
                    break;
                }
                case 60: {
                    offset = 31;
                    break;
                }
                case 61: {
                    offset = 2;
                    break;
                }
                case 62: {
                    offset = 16;
                    break;
                }
                default: {
                    offset = 15;
                    break;
                }
            }
            final int[] array = new int[6];
            for (int i = 0; i < array.length; ++i) {
                // Splits the low 42 bits into six 7-bit groups, most significant first, subtracts
                // the offset and wraps into 0..127. Example: a group of 5 with offset 17 gives
                // -12, which becomes 116.
                final int part = (int) (n >>> 7 * (5 - i) & 0x7FL) - offset;
                array[i] = ((part < 0) ? (part + 128) : part);
            }
            // The six values are applied as a repeating XOR mask over the stored characters.
            final char[] charArray = ((String) ItemScorer.linkCache[slot]).toCharArray();
            for (int j = 0; j < charArray.length; ++j) {
                final int mask = array[j % array.length];
                // A zero mask value ends decoding early, leaving the remaining characters as
                // stored.
                if (mask == 0) {
                    break;
                }
                final char c = charArray[j];
                charArray[j] = (char) (c ^ mask);
            }
            // Storing the name also marks the slot as decoded for the check above.
            ItemScorer.linkNames[slot] = new String(charArray);
        }
        return slot;
    }

    /**
     * Scans only methods declared directly on clazz and requires an exact name, an identical
     * return type, n parameters and identical parameter classes in order; subtypes do not count as
     * matches.
     */
    private static Method searchMethod(final Class<?> clazz, final String anObject, final Class<?> anObject2, final int n, final Class<?>[] array) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; ++i) {
            // Return types are compared by identity, so covariant overrides with a narrower return
            // type are not matched.
            if (declaredMethods[i].getName().equals(anObject) && declaredMethods[i].getReturnType() == anObject2) {
                final Class[] parameterTypes;
                if ((parameterTypes = declaredMethods[i].getParameterTypes()).length == n) {
                    boolean b = true;
                    for (int j = 0; j < n; ++j) {
                        if (parameterTypes[j] != array[j]) {
                            b = false;
                            break;
                        }
                    }
                    if (b) {
                        return declaredMethods[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Base strength of armor or a weapon, 0 for null, empty or other stacks. Armor starts at 4.0
     * plus its MeasureHolder value, so a measure of 3 gives 7.0; a weapon-only type takes
     * FloatNode's getFloatA.
     */
    public static float heroBonus(ValueHandle stack) {
        try {
            try {
                if (stack == null || stack.isEmptyValue()) {
                    return 0.0f;
                }
            } catch (RenderException ex) {
                throw wrapFault(ex);
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        ClassFilter2 entry = stack.getType();
        try {
            try {
                if (!entry.has(Constants.IS_ARMOR)) {
                    try {
                        if (!entry.has(Constants.IS_WEAPON)) {
                            return 0.0f;
                        }
                    } catch (RenderException ex) {
                        throw wrapFault(ex);
                    }
                }
                float total = 0.0f;
                // A type flagged as both armor and weapon takes the armor branch.
                if (entry.has(Constants.IS_ARMOR)) {
                    total = 4.0f;
                    MeasureHolder measure = new MeasureHolder(entry.getRaw());
                    total += measure.getMeasureValue();
                } else {
                    FloatNode node = new FloatNode(entry.getRaw());
                    total = node.getFloatA();
                }
                return total;
            } catch (RenderException ex) {
                throw wrapFault(ex);
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
    }

    /**
     * Sword-oriented weapon score: empty stacks and non-weapons get 0. Weapons get the same
     * group-and-team value as levelValue, and only IS_SWORD types also add the clamped fastMode
     * and modeSeventy levels at 0.1 and four more levels at 0.01.
     */
    public static double extraScore(ValueHandle stack) {
        double total = 0.0;
        try {
            try {
                if (stack.isEmptyValue() || stack.getType().isEmpty()) {
                    return total;
                }
            } catch (RenderException ex) {
                throw wrapFault(ex);
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        if (!stack.getType().has(Constants.IS_WEAPON)) {
            return total;
        }
        // This block repeats levelValue's calculation inline, so a change to one should be
        // mirrored in the other.
        EntityGroup group = stack.getHolder();
        try {
            if (group.getCount() > 0) {
                int n = Config3.getCachedValue() == 23 ? 1 : 0;
                total = new IdHolder(group.getMembers().toArray()[n]).getNumber();
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        total += ServiceCalls.computeFloatAlt(stack, Team.getCurrent());
        try {
            // Non-sword weapons return the level value without any enchantment bonus.
            if (!stack.getType().has(Constants.IS_SWORD)) {
                return total;
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        // Example: a level value of 5.0 with fastMode level 2 and no other levels gives 5.2.
        total += 0.1 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.fastMode().getId(), stack));
        total += 0.01 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeTwentyOne().getId(), stack));
        total += 0.01 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeTwentyTwo().getId(), stack));
        total += 0.01 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeSeventeen().getId(), stack));
        total += 0.01 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeEighteen().getId(), stack));
        total += 0.1 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeSeventy().getId(), stack));
        return total;
    }

    /**
     * Bow score: starts from baseValue and returns early for zero or for types without IS_BOW. A
     * positive fastMode level n adds n squared plus 1, then three more levels add 0.1 each.
     * Example: base 1.0 and n = 3 give 1.0 + 10 = 11.0.
     */
    public static double bonusScoreA(ValueHandle stack) {
        double total = baseValue(stack);
        try {
            if (total == 0.0) {
                return total;
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        try {
            if (!stack.getType().has(Constants.IS_BOW)) {
                return total;
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        final int callWithIndex = ServiceCalls.callWithIndex(ModeAccessor.fastMode().getId(), stack);
        // The fastMode level is not clamped, but a level of 0 or below adds nothing through this
        // condition.
        double total2 = total + ((callWithIndex > 0) ? (callWithIndex * callWithIndex + 1) : 0);
        double total3 = total2 += 0.1 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeTwentyOne().getId(), stack));
        double total4 = total3 += 0.1 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeTwentyTwo().getId(), stack));
        double total5 = total4 += 0.1 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeSeventy().getId(), stack));
        return total5;
    }

    /**
     * The shared base for the weapon formulas: FloatNode's getFloatB for IS_WEAPON types, and 0
     * for empty stacks, empty types and everything else.
     */
    public static double baseValue(ValueHandle stack) {
        try {
            try {
                if (stack.isEmptyValue() || stack.getType().isEmpty()) {
                    return 0.0;
                }
            } catch (RenderException ex) {
                throw wrapFault(ex);
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        try {
            if (stack.getType().has(Constants.IS_WEAPON)) {
                return new FloatNode(stack.getType().getRaw()).getFloatB();
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        return 0.0;
    }

    /**
     * Starts at 2.0, and a positive modeTwentyThree level n adds 0.5n + 0.5: level 1 gives 3.0,
     * level 3 gives 4.0, and 0 or below leaves 2.0.
     */
    public static double startingScore(ValueHandle stack) {
        double total = 2.0;
        final int callWithIndex = ServiceCalls.callWithIndex(ModeAccessor.modeTwentyThree().getId(), stack);
        if (callWithIndex > 0) {
            total += callWithIndex * 0.5 + 0.5;
        }
        return total;
    }

    /**
     * Empty stacks and types without IS_CONSUMABLE score 0; otherwise the Hotbar size built from
     * the type plus the int from callWithIndex with index 0.
     */
    public static double craftScore(ValueHandle stack) {
        try {
            if (stack.isEmptyValue()) {
                return 0.0;
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        ClassFilter2 entry = stack.getType();
        try {
            if (!entry.has(Constants.IS_CONSUMABLE)) {
                return 0.0;
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        // Unlike the other lookups, this one passes the literal index 0 instead of an id from
        // ModeAccessor, and its result is not clamped.
        return (double) new Hotbar(entry).getSize() + ServiceCalls.callWithIndex(0, stack);
    }

    /**
     * Highest rankValue over inventory slots 0 to 44; it starts at 0, so an inventory without
     * ranked items returns 0 and negative ranks never win.
     */
    public static float maxValue(TextField2 projectItem) {
        float mx = 0.0f;
        PlayerInventory inventory = projectItem.getInventory();
        for (int i = 0; i < 45; ++i) {
            ScoreAccessor slot = inventory.getAt(i);
            // Empty slots are skipped before their value is read.
            if (slot.hasValue()) {
                float total = rankValue(slot.getValue());
                if (total > mx) {
                    mx = total;
                }
            }
        }
        return mx;
    }

    /**
     * Resolves the member behind key n and returns a handle that accepts and ignores the trailing
     * long key. The first character of s selects the kind: four characters select field access and
     * all others select method invocation.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String s, MethodType type, long n) {
        MethodHandle methodHandle = null;
        final char char1;
        final boolean isMethod = (char1 = s.charAt(0)) != 'Q' && char1 != '\u00e5' && char1 != 'w' && char1 != '\u00e1';
        Field field = null;
        Method method = null;
        try {
            if (isMethod) {
                method = resolveMethod(n);
                final Class<?> declaringClass2 = method.getDeclaringClass();
                final String name2 = method.getName();
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'W' selects a virtual call, 'E' a static call, and any other leading character a
                // special call with the declaring class as caller.
                if (char1 == 'W') {
                    methodHandle = lookup.findVirtual(declaringClass2, name2, methodType);
                } else if (char1 == 'E') {
                    methodHandle = lookup.findStatic(declaringClass2, name2, methodType);
                } else {
                    methodHandle = lookup.findSpecial(declaringClass2, name2, methodType, declaringClass2);
                }
            } else {
                field = resolveField(n);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type2 = field.getType();
                if (char1 == 'Q') {
                    methodHandle = lookup.findGetter(declaringClass, name, type2);
                } else if (char1 == '\u00e5') {
                    methodHandle = lookup.findSetter(declaringClass, name, type2);
                } else if (char1 == 'w') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type2);
                } else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type2);
                }
            }
            // Adds a long parameter at the last position so the handle's type lines up with the
            // call site, which passes the link key last.
            return MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception ex) {
            // The message names whichever of the field or method was resolved before the failure,
            // or " null " when resolution itself failed.
            throw new RuntimeException(ex.getClass().getName() + " : " + ((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")) + " : " + ex.toString());
        }
    }

    /**
     * Returns the first field declared directly on clazz with the exact name and exactly the given
     * type, or null; inherited fields are found by the callers' walks.
     */
    private static Field searchField(final Class<?> clazz, final String anObject, final Class<?> clazz2) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            if (declaredFields[i].getName().equals(anObject) && declaredFields[i].getType() == clazz2) {
                return declaredFields[i];
            }
        }
        return null;
    }

    /**
     * Consumable score: craftScore plus 0.1 per positive level of modeTwo, modeOne and modeThree.
     * Empty and non-consumable stacks give 0 before any level is read. Example: craftScore 4.0
     * with modeTwo level 2 gives 4.2.
     */
    public static double equipScore(final ValueHandle stack) {
        try {
            if (stack.isEmptyValue()) {
                return 0.0;
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        ClassFilter2 entry = stack.getType();
        try {
            if (!entry.has(Constants.IS_CONSUMABLE)) {
                return 0.0;
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        // craftScore checks the same flag again, so for stacks that reach here it returns its full
        // value.
        double total = craftScore(stack);
        final int callWithIndex = ServiceCalls.callWithIndex(ModeAccessor.modeTwo().getId(), stack);
        if (callWithIndex > 0) {
            total += callWithIndex * 0.1;
        }
        final int callWithIndex2 = ServiceCalls.callWithIndex(ModeAccessor.modeOne().getId(), stack);
        if (callWithIndex2 > 0) {
            total += callWithIndex2 * 0.1;
        }
        final int callWithIndex3 = ServiceCalls.callWithIndex(ModeAccessor.modeThree().getId(), stack);
        if (callWithIndex3 > 0) {
            total += callWithIndex3 * 0.1;
        }
        return total;
    }

    /**
     * Adds clamped levels to levelValue: most at 0.01 each, with modeFifteen and modeTwenty at
     * 0.05. Example: levelValue 3.0 with modeFifteen level 2 gives 3.1.
     */
    public static double totalBonus(ValueHandle stack) {
        double total = levelValue(stack);
        double total2 = total + (0.01 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeSeventeen().getId(), stack)));
        double total3 = total2 + (0.01 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeEighteen().getId(), stack)));
        double total4 = total3 + (0.01 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeSixteen().getId(), stack)));
        double total5 = total4 + (0.05 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeFifteen().getId(), stack)));
        double total6 = total5 + (0.01 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeSeventeenAlt().getId(), stack)));
        double total7 = total6 + (0.01 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeSeventy().getId(), stack)));
        double total8 = total7 + (0.01 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeTwentyOne().getId(), stack)));
        double total9 = total8 + (0.05 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeTwenty().getId(), stack)));
        return total9;
    }

    /**
     * Recursive field search through an interface and its super-interfaces, returning the first
     * match found depth-first.
     */
    private static Field searchFieldIface(final Class<?> clazz, final String s, final Class<?> clazz2) {
        final Field field;
        if ((field = searchField(clazz, s, clazz2)) != null) {
            return field;
        }
        final Class[] interfaces;
        if ((interfaces = clazz.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field field2;
                if ((field2 = searchFieldIface(interfaces[i], s, clazz2)) != null) {
                    return field2;
                }
            }
        }
        return null;
    }

    /**
     * Fills items from every ITEM_CLASS entry in the registry and then sorts the whole list. It
     * appends without clearing, so it relies on getItems calling it only while the list is empty.
     */
    private static void sortItems() {
        for (Object o : new ObjectMap(ClassFilter2.getRegistry()).keys()) {
            Object object;
            if (Config3.getCachedValue() == 13) {
                object = new ObjectMap(ClassFilter2.getRegistry()).lookup(o);
            } else {
                final TextValue2 textValue = new TextValue2(o);
                object = new ObjectMap(ClassFilter2.getRegistry()).lookup(textValue.getKey());
            }
            if (Constants.ITEM_CLASS.isInstance(object)) {
                final ClassFilter2 entry = new ClassFilter2(object);
                // Before cached value 23 each entry starts with a fresh list; from 23 on, the list
                // from Anchor2.current() is used and handed to fill.
                List list = new ArrayList<>();
                if (Config3.getCachedValue() >= 23) {
                    list = (List) Anchor2.current().getList();
                }
                // fill receives the entry both as target and argument and puts its stacks into
                // list.
                entry.fill(entry, list);
                for (Object element : list) {
                    final ValueHandle stack = new ValueHandle(element);
                    try {
                        // Stacks whose type code is 62 are left out of the catalogue.
                        if (stack.getType().getCode() == 62) {
                            continue;
                        }
                    } catch (RenderException ex) {
                        throw wrapFault(ex);
                    }
                    ItemScorer.items.add(stack);
                }
            }
        }
        // order by primary code, ties broken by primary plus secondary code
        ItemScorer.items.sort((first, second) -> {
            // The launcher's lookup can give null or missing codes; then the type's own code is
            // the primary key and the secondary offset is 0.
            final SymbolRef firstOrder = AppController.current.getLauncher().lookup(first);
            final SymbolRef secondOrder = AppController.current.getLauncher().lookup(second);
            int primaryCode = (firstOrder != null && firstOrder.getPrimaryCode() != null) ? firstOrder.getPrimaryCode() : first.getType().getCode();
            int primaryCode2 = (secondOrder != null && secondOrder.getPrimaryCode() != null) ? secondOrder.getPrimaryCode() : second.getType().getCode();
            // Secondary codes are only added on a tie. Example: both primaries 5, the first with
            // secondary 2 and the second with none, gives 7 against 5, so the second sorts first.
            if (primaryCode == primaryCode2) {
                primaryCode = primaryCode + ((firstOrder != null && firstOrder.getSecondaryCode() != null) ? firstOrder.getSecondaryCode() : 0);
                primaryCode2 = primaryCode2 + ((secondOrder != null && secondOrder.getSecondaryCode() != null) ? secondOrder.getSecondaryCode() : 0);
            }
            return Integer.compare(primaryCode, primaryCode2);
        });
    }

    /**
     * Axe score, built like bonusScoreA but gated on IS_AXE: a positive fastMode level n adds n
     * squared plus 1, then three levels add 0.1 each.
     */
    public static double rareScore(ValueHandle stack) {
        double total = baseValue(stack);
        try {
            if (total == 0.0) {
                return total;
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        try {
            if (!stack.getType().has(Constants.IS_AXE)) {
                return total;
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        final int callWithIndex = ServiceCalls.callWithIndex(ModeAccessor.fastMode().getId(), stack);
        double total2 = total + ((callWithIndex > 0) ? (callWithIndex * callWithIndex + 1) : 0);
        double total3 = total2 += 0.1 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeTwentyOne().getId(), stack));
        double total4 = total3 += 0.1 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeTwentyTwo().getId(), stack));
        double total5 = total4 += 0.1 * (double) Math.max(0, ServiceCalls.callWithIndex(ModeAccessor.modeSeventy().getId(), stack));
        return total5;
    }

    /**
     * Dispatches a weapon to one formula: empty stacks and non-weapons get 0, and the flags are
     * then tried in the order bow, sword, axe, tool. A type with several flags takes the first
     * match.
     */
    public static double scoreItem(ValueHandle stack) {
        try {
            try {
                if (stack.isEmptyValue() || stack.getType().isEmpty()) {
                    return 0.0;
                }
            } catch (RenderException ex) {
                throw wrapFault(ex);
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        try {
            if (!stack.getType().has(Constants.IS_WEAPON)) {
                return 0.0;
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        try {
            if (stack.getType().has(Constants.IS_BOW)) {
                return bonusScoreA(stack);
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        try {
            if (stack.getType().has(Constants.IS_SWORD)) {
                return extraScore(stack);
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        try {
            if (stack.getType().has(Constants.IS_AXE)) {
                return rareScore(stack);
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        try {
            if (stack.getType().has(Constants.IS_TOOL)) {
                return scoreWithDefence(stack);
            }
        } catch (RenderException ex) {
            throw wrapFault(ex);
        }
        // Weapons without any of the four flags fall back to the plain base value.
        return baseValue(stack);
    }

    /**
     * Throws t unchanged, checked exceptions included, because the generic cast is erased; the
     * RuntimeException return type only lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Decodes a string through a call site that is created once and kept in cell 0 of
     * LinkageCell.cells. Later calls reuse that site and invoke its target with the index and key.
     */
    private static String decodeString(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(0);
        // Two threads may both build a site here; keep stores only the first, and each thread
        // continues with the stored cell.
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored too, so every later call rethrows the same error
                // instead of trying again.
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type that decodeType describes,
            // which site checked when it was created.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw without wrapping it.
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Looks up a static handle with the bootstrap signature once and caches it in cell 1; a failed
     * lookup is cached as a LinkageError and rethrown by get.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ItemScorer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted by failure into the matching LinkageError
                // before caching.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name and expected type, returning a CallSite: the usual shape of a call-site
     * bootstrap.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The string decoder's type: an int index and a long key in, a String out.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Handle with the parameters of linkAndInvoke, cached in cell 2 and used by bootstrap as the
     * first target of every new call site.
     */
    private static MethodHandle invokeHandle() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(ItemScorer.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, call site, name, site type and the collected arguments, returning Object.
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    // Holds a lazily linked value, or the linkage error raised while linking it.
    private static final class LinkageCell {
        /**
         * Three slots: 0 for the decoding site, 1 for the bootstrap handle and 2 for the invoke
         * handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        /**
         * Exactly one of value and error is normally set, so get either returns the value or
         * throws.
         */
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Compare-and-set keeps the first cell stored at an index; losing callers get that earlier
         * cell back, so racing threads end up sharing one value or error.
         */
        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error on every call, so one failed link keeps failing the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls a bootstrap handle with the lookup, name and type and accepts only a CallSite
         * whose target type equals the requested type, which is arguments[2].
         */
        static Object site(MethodHandle target, Object... arguments) {
            try {
                Object s = target.invokeWithArguments(arguments);
                if (!(s instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) s).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return s;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Calls a bootstrap handle that must take a Lookup first and at least two parameters, then
         * passes the result through an identity handle for the class in arguments[2], which casts
         * it to that class.
         */
        static Object constant(MethodHandle target, Object... arguments) {
            try {
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(target.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError a JVM raises for the same problem. A
         * cause that is already a LinkageError is returned directly; otherwise the error carries
         * the original cause, or the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the default for reflective exceptions that match
            // none of the three checks below.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, for use inside this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
