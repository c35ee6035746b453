/*
 * Builds a timing overlay from the dispatcher's profiling records and draws it on screen, and also
 * carries the reflective linking code it relies on. onTick rebuilds the text lines at most once
 * per 3000 ms window, and render draws whatever list rebuildLines last left in lines. rebuildLines
 * groups stopwatch elapsed values by task target class and node type, totals and averages them,
 * and sorts by total, descending; the separator text comes from fetchString, fetchString1 and
 * fetchString2. Those reach their strings through call sites cached in CallSiteLinkage.cells,
 * while resolveMethod, resolveField and resolveClass turn slot tokens into reflective members
 * through decodeSlot and the shared cache and decodedStrings arrays.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

/**
 * Profiler overlay displaying task delta timings on screen
 */
public class ProfilerOverlay2 implements Bindings {
    /**
     * Shared instance, created once in the static initializer after the lookup tables are filled.
     */
    public static ProfilerOverlay2 instance;
    /**
     * Throttles rebuilds; onTick resets it after each rebuild, so the next 3000 ms window starts
     * when the rebuild finishes.
     */
    private Timer timer = new Timer();
    /**
     * Text shown by render, one entry per row; rebuildLines clears it first and then replaces it
     * with a new list.
     */
    private List<String> lines = new ArrayList<>();

    /**
     * Returns the static array itself, so callers share it with the class.
     */
    public static String[] getTable() {
        return table;
    }

    public static void setTable(String[] table) {
        ProfilerOverlay2.table = table;
    }

    /**
     * Decoded descriptor text per slot, filled lazily by decodeSlot; the index matches the same
     * slot in cache.
     */
    private final static String[] decodedStrings = new String[5];
    private static String[] table;
    /**
     * Each slot holds a String until it is resolved, after which the Class, Method or Field found
     * replaces it; the resolvers tell the two states apart with instanceof String.
     */
    private final static Object[] cache = new Object[5];

    static {
        // Must run before anything reads cache or decodedStrings. Slot 1 starts as a Class with
        // its decodedStrings entry already set, so decodeSlot never decodes it and resolveClass
        // returns it directly.
        initTables();
        String[] initTable = new String[5];
        instance = new ProfilerOverlay2();
        // Replaces table with a fresh five-element array whose entries are all null.
        setTable(initTable);
    }

    public ProfilerOverlay2() {
    }

    /**
     * Handles each tick event but does work only once the timer passes 3000 ms, so the recorder is
     * scanned at most once per window rather than on every tick.
     */
    @MethodHint
    public void onTick(ActionEvent2 tick) {
        try {
            if (timer.hasElapsed(3000L)) {
                rebuildLines();
                timer.reset();
            }
        } catch (RenderException m) {
            // passThrough returns the same exception object, so it is rethrown unchanged.
            throw passThrough(m);
        }
    }

    /**
     * Draws one row per entry at y = 8 + 8 * i, so rows stack 8 units apart; for example, the
     * third line (i = 2) is drawn at y = 24. Each row gets an 8-unit-high black strip as wide as
     * its text, with the shadowed text drawn over it.
     */
    @MethodHint
    public void render(RenderEvent3 render) {
        for (int i = 0; i < lines.size(); i++) {
            // The renderer is fetched inside the loop, once per line, always with size 12 and the
            // false flag.
            TextRenderer tr = AppController.current.getMonitor().getTextRenderer(12, false);
            RenderUtils.drawFilledRectFloat(10.0, 8 + 8 * i, tr.getCachedStringWidth(lines.get(i)), 8.0, Color.BLACK);
            tr.drawShadowedStringInt(lines.get(i), 10.0, 8 + 8 * i, 0xFFFFFFFF);
        }
    }

    /**
     * Called only from onTick, so its cost is paid once per 3000 ms window.
     */
    private void rebuildLines() {
        this.lines.clear();
        // fetch all task records
        final Map<Class<?>, Map<Class<?>, List<Long>>> deltaMap = new ConcurrentHashMap<>();
        // Only the record keys are read; the values of the record map are not used here.
        for (ProfileNode2 node : Dispatcher.getInstance().getRecorder().getRecords().keySet()) {
            for (Stopwatch watch : node.getStopwatches()) {
                deltaMap
                        .computeIfAbsent(watch.getTask().getTarget().getClass(), (k) -> new ConcurrentHashMap<>())
                        .computeIfAbsent(node.getType(), (k) -> new ArrayList<>())
                        .add(watch.getElapsed());
            }
        }
        // calculate aggregate values
        List<ProfileEntry> enties = new ArrayList<>();
        for (Map.Entry<Class<?>, Map<Class<?>, List<Long>>> entry1 : deltaMap.entrySet()) {
            for (Map.Entry<Class<?>, List<Long>> entry2 : entry1.getValue().entrySet()) {
                // Both figures are divided by 1000 and truncated, so readings 1500 and 2600 give
                // total 4100 / 1000 = 4 and average 2050.0 / 1000 = 2. Each list holds at least
                // one value, because it is created on its first add, so orElse(0) acts only as a
                // fallback.
                long total = entry2.getValue().stream().mapToLong(Long::longValue).sum() / 1000;
                long average = (long) (entry2.getValue().stream().mapToLong(Long::longValue).average().orElse(0) / 1000);
                // The displayed text is total, separator, average, separator, the target's simple
                // class name, separator, the node type's full name; the total is also kept
                // separately as the sort key.
                enties.add(new ProfileEntry(
                        total +
                                fetchString(3988, 283963735118382L) +
                                average +
                                fetchString1(3989, 283963735118382L) +
                                entry1.getKey().getSimpleName() +
                                fetchString2(3990, 283963735118382L) +
                                entry2.getKey().getName(), total)
                );
            }
        }
        // compile and sort
        enties.sort(Comparator.comparingLong(ProfileEntry::getTotal).reversed());
        // Only the text survives; the totals are used just for ordering.
        this.lines = enties.stream().map(ProfileEntry::getText).collect(Collectors.toList());
    }

    /**
     * Identity helper, so the catch in onTick rethrows the original RenderException.
     */
    private static RenderException passThrough(RenderException exception) {
        return exception;
    }

    /**
     * Slots 0, 2, 3 and 4 start as Strings, so decodeSlot decodes them on first use; slot 1 starts
     * already resolved.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Searches only the owner's own declared methods. A match needs an equal name, an identical
     * return class and identical parameter classes in order, and the first match in
     * getDeclaredMethods order wins. Returns null when nothing matches. paramTypes must hold at
     * least arity entries.
     */
    private static Method findMethodIn(Class<?> owner, String name, Class<?> returnType, int arity, Class<?>[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) {
                continue;
            }
            Class<?>[] actualParams = method.getParameterTypes();
            if (actualParams.length == arity) {
                boolean matches = true;
                for (int i = 0; i < arity; i++) {
                    if (actualParams[i] != paramTypes[i]) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Checks the owner itself, then each of its interfaces depth-first through their own
     * super-interfaces; superclasses are not followed here.
     */
    private static Method findMethodInHierarchy(Class<?> owner, String name, Class<?> returnType, int arity, Class<?>[] paramTypes) {
        Method found = findMethodIn(owner, name, returnType, arity, paramTypes);
        if (found != null) {
            return found;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                found = findMethodInHierarchy(interfaces[i], name, returnType, arity, paramTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The descriptor holds an owner token, a name, and then type tokens, with each field ended by
     * char 8. The type tokens are the parameters in order followed by the return type. Class
     * tokens are base-36 numbers passed to resolveClass, which uses slots of its own. A found
     * Method replaces the String in cache, so later calls return it directly.
     */
    private static Method resolveMethod(long token) {
        int slot = decodeSlot(token);
        Object slotEntry = cache[slot];
        if (slotEntry instanceof String) {
            String descriptor = decodedStrings[slot];
            int pos = 0;
            int delim = descriptor.indexOf(8, pos);
            // The owner is resolved through another slot, which may trigger a decode of that slot
            // first.
            long ownerToken = Long.parseLong(descriptor.substring(pos, delim), 36);
            Class<?> owner = resolveClass(ownerToken);
            pos = delim + 1;
            delim = descriptor.indexOf(8, pos);
            String name = descriptor.substring(pos, delim);
            pos = delim + 1;
            // the remaining entries are the parameter types followed by the return type
            int typeCount = -1;
            int walker = delim;
            do {
                typeCount++;
                walker++;
            } while ((walker = descriptor.indexOf(8, walker)) > -1);
            int arity = typeCount - 1;
            Class<?>[] paramTypes = new Class[arity];
            Class<?> returnType = null;
            for (int i = 0; i < typeCount; i++) {
                delim = descriptor.indexOf(8, pos);
                long typeToken = Long.parseLong(descriptor.substring(pos, delim), 36);
                // Every parsed type is written to returnType, so after the loop it holds the last
                // one, and only the first arity types also go into paramTypes.
                returnType = resolveClass(typeToken);
                if (i < arity) {
                    paramTypes[i] = returnType;
                }
                pos = delim + 1;
            }
            // The first pass walks the superclass chain up to java.lang.Object with findMethodIn.
            // If getSuperclass returns null, this pass ends without searching the class resolved
            // from the fixed token.
            Class<?> current = owner;
            while (true) {
                Method found = findMethodIn(current, name, returnType, arity, paramTypes);
                if (found != null) {
                    cache[slot] = found;
                    return found;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(225768749183603L);
                    break;
                }
            }
            // The second pass checks the interfaces of every class on the same chain. When the
            // superclass is null, it continues from the class that the fixed token resolves to.
            current = owner;
            while (true) {
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int ii = 0; ii < interfaces.length; ii++) {
                        Method found = findMethodInHierarchy(interfaces[ii], name, returnType, arity, paramTypes);
                        if (found != null) {
                            cache[slot] = found;
                            return found;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(225768749183603L);
                }
            }
            // The failure message lists owner, return type, name and the comma-separated parameter
            // class names, for example "(int, long)" for two parameters.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int pi = 0;
            while (pi < arity) {
                message.append(paramTypes[pi].getName());
                if (++pi < arity) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        // The slot was already resolved, so the cached Method is returned with no further lookup.
        return (Method) slotEntry;
    }

    /**
     * Resolves a class from a token, loading and caching its reference.
     *
     * @param token string-derived identifier
     * @return class reference
     */
    private static Class<?> resolveClass(long token) {
        // A String slot is loaded with Class.forName on its decoded name, and the result replaces
        // the String in cache. Any failure becomes a RuntimeException that carries only the
        // original's toString, not the original as a cause. Any other slot content is cast to
        // Class.
        Class<?> resolved;
        int slot = decodeSlot(token);
        Object location = cache[slot];
        try {
            if (location instanceof String) {
                resolved = Class.forName(decodedStrings[slot]);
                cache[slot] = resolved;
                return resolved;
            }
        } catch (Exception encountered) {
            throw new RuntimeException(encountered.toString());
        }
        resolved = (Class<?>) location;
        return resolved;
    }

    /**
     * The owner's declared fields come first, then each interface recursively; superclasses are
     * not visited here.
     */
    private static Field findFieldInHierarchy(Class<?> owner, String name, Class<?> type) {
        Field found = findDeclaredField(owner, name, type);
        if (found != null) {
            return found;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                found = findFieldInHierarchy(interfaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
        // A match needs an equal name and a field type identical to the requested class.
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * The field descriptor is an owner token, char 8, the name, char 8, and a type token running
     * to the end of the string, without the trailing delimiter that method descriptors use. A
     * found Field replaces the String in cache.
     */
    private static Field resolveField(long token) {
        int slot = decodeSlot(token);
        Object location = cache[slot];
        Field resolved = null;
        if (location instanceof String) {
            String descriptor = decodedStrings[slot];
            // indexOf(8) and the indexOf('\b') below look for the same character.
            int delim = descriptor.indexOf(8);
            long ownerToken = Long.parseLong(descriptor.substring(0, delim), 36);
            Class<?> owner = resolveClass(ownerToken);
            int pos = delim + 1;
            delim = descriptor.indexOf('\b', pos);
            String name = descriptor.substring(pos, delim);
            long typeToken = Long.parseLong(descriptor.substring(delim + 1), 36);
            Class<?> type = resolveClass(typeToken);
            Class<?> current = owner;
            boolean searching = true;
            // At each class on the chain, declared fields are checked first, then that class's
            // interfaces. A hit inside the interface loop only leaves the for loop, and the
            // cleared searching flag ends the while loop at its next test.
            while (searching) {
                Field found = findDeclaredField(current, name, type);
                if (found != null) {
                    resolved = found;
                    cache[slot] = found;
                    searching = false;
                    break;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        found = findFieldInHierarchy(interfaces[i], name, type);
                        if (found != null) {
                            resolved = found;
                            cache[slot] = found;
                            searching = false;
                            break;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    searching = false;
                    break;
                }
                current = current.getSuperclass();
                // For a null superclass, the search continues from the class resolved from the
                // fixed token.
                if (current == null) {
                    current = resolveClass(225768749183603L);
                }
            }
            // Reached when the walk ended at java.lang.Object without a match.
            if (resolved == null) {
                StringBuffer message = new StringBuffer();
                message.append("NoSuchFieldException in ")
                        .append(owner.getName())
                        .append(' ')
                        .append(type.getName())
                        .append(' ')
                        .append(name);
                throw new RuntimeException(message.toString());
            }
        } else {
            resolved = (Field) location;
        }
        return resolved;
    }

    /**
     * Resolves the method handle for a field or method access operation.
     *
     * @param lookup lookup context
     * @param site call site being linked
     * @param name access kind marker in its first character
     * @param methodType method type of descriptor
     * @param token slot token
     * @return resolved method handle
     */
    private static MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, String name, java.lang.invoke.MethodType methodType, long token) {
        // The first character of name selects the access kind. 201, 89, 241 and 219 resolve a
        // field as instance getter, instance setter, static getter and static setter. For a
        // method, 218 uses findVirtual, 244 uses findStatic, and any other value uses findSpecial
        // with the owner as the special caller.
        char key = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (key == 201 || key == 89 || key == 241 || key == 219) {
                field = resolveField(token);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (key == 201) {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (key == 89) {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (key == 241) {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            } else {
                method = resolveMethod(token);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                Class returnType = method.getReturnType();
                Class[] paramTypes = method.getParameterTypes();
                java.lang.invoke.MethodType type = java.lang.invoke.MethodType.methodType(returnType, paramTypes);
                if (key == 218) {
                    handle = lookup.findVirtual(owner, memberName, type);
                } else if (key == 244) {
                    handle = lookup.findStatic(owner, memberName, type);
                } else {
                    handle = lookup.findSpecial(owner, memberName, type, owner);
                }
            }
            // The call site passes the slot token as its last argument, and the member does not
            // take it. Dropping a long at position parameterCount() - 1 lets the handle accept the
            // site's full argument list.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName())
                    .append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Creates a mutable call site and links it to a lazily resolved target.
     *
     * @param lookup lookup context
     * @param name encoded member name
     * @param methodType method type descriptor
     * @return call site
     */
    private static CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType methodType) {
        // The site's first target is the bootstrapHandle handle with lookup, site, name and type
        // bound in front and the remaining arguments collected into an Object[]. The first call
        // therefore enters invokeSite, which relinks the site. explicitCastArguments adapts the
        // Object return and argument types to the site's own type.
        java.lang.invoke.MutableCallSite site = new java.lang.invoke.MutableCallSite(methodType);
        try {
            MethodHandle init = bootstrapHandle().asCollector(Object[].class, methodType.parameterCount());
            MethodHandle bound = MethodHandles.insertArguments(init, 0, lookup, site, name, methodType);
            site.setTarget(MethodHandles.explicitCastArguments(bound, methodType));
            return site;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("")
                    .append(" : ")
                    .append(name)
                    .append(" : ")
                    .append(methodType.toString());
            // Unlike resolveHandle, this keeps the original exception as the cause.
            throw new RuntimeException(sb.toString(), e);
        }
    }

    /**
     * Decodes the string held in a token's slot, if not decoded yet, and returns the slot index.
     *
     * @param token encoded slot identifier
     * @return slot index
     */
    private static int decodeSlot(long token) {
        // The slot index is the token's top 18 bits. A slot is decoded only once, and only while
        // its cache entry is still a String; after resolution the entry is a member, so nothing is
        // redone.
        int slot = (int) (token >>> 46);
        if (decodedStrings[slot] == null) {
            Object stored = cache[slot];
            if (stored instanceof String) {
                int shift = 0;
                // Six bits starting at bit 42 pick a shift from the fixed table below; key 63
                // falls to the default of 58.
                int key = (int) ((token >>> 42) & 63);
                switch (key) {
                    case 0: shift = 53; break;
                    case 1: shift = 20; break;
                    case 2: shift = 13; break;
                    case 3: shift = 7; break;
                    case 4: shift = 28; break;
                    case 5: shift = 22; break;
                    case 6: shift = 32; break;
                    case 7: shift = 45; break;
                    case 8: shift = 47; break;
                    case 9: shift = 63; break;
                    case 10: shift = 31; break;
                    case 11: shift = 43; break;
                    case 12: shift = 11; break;
                    case 13: shift = 19; break;
                    case 14: shift = 26; break;
                    case 15: shift = 59; break;
                    case 16: shift = 27; break;
                    case 17: shift = 37; break;
                    case 18: shift = 34; break;
                    case 19: shift = 15; break;
                    case 20: shift = 10; break;
                    case 21: shift = 21; break;
                    case 22: shift = 61; break;
                    case 23: shift = 46; break;
                    case 24: shift = 23; break;
                    case 25: shift = 38; break;
                    case 26: shift = 51; break;
                    case 27: shift = 39; break;
                    case 28: shift = 42; break;
                    case 29: shift = 4; break;
                    case 30: shift = 57; break;
                    case 31: shift = 5; break;
                    case 32: shift = 24; break;
                    case 33: shift = 9; break;
                    case 34: shift = 50; break;
                    case 35: shift = 56; break;
                    case 36: shift = 40; break;
                    case 37: shift = 54; break;
                    case 38: shift = 35; break;
                    case 39: shift = 12; break;
                    case 40: shift = 44; break;
                    case 41: shift = 8; break;
                    case 42: shift = 18; break;
                    case 43: shift = 48; break;
                    case 44: shift = 60; break;
                    case 45: shift = 16; break;
                    case 46: shift = 36; break;
                    case 47: shift = 49; break;
                    case 48: shift = 29; break;
                    case 49: shift = 41; break;
                    case 50: shift = 62; break;
                    case 51: shift = 55; break;
                    case 52: shift = 6; break;
                    case 53: shift = 3; break;
                    case 54: shift = 14; break;
                    case 55: shift = 33; break;
                    case 56: shift = 0; break;
                    case 57: shift = 2; break;
                    case 58: shift = 1; break;
                    case 59: shift = 52; break;
                    case 60: shift = 17; break;
                    case 61: shift = 30; break;
                    case 62: shift = 25; break;
                    default: shift = 58; break;
                }
                // The low 42 bits split into six 7-bit groups, with the highest group first. Each
                // group minus the shift is wrapped into 0..127; for example, group 10 with shift
                // 20 gives -10 + 128 = 118.
                int[] offsets = new int[6];
                for (int bi = 0; bi < 6; bi++) {
                    int delta = (int) ((token >>> (7 * (5 - bi))) & 127L);
                    int adjusted = delta - shift;
                    if (adjusted < 0) {
                        adjusted += 128;
                    }
                    offsets[bi] = adjusted;
                }
                // Characters are XORed with the offsets in turn, cycling every six. Decoding stops
                // at the first zero offset, leaving the remaining characters unchanged.
                char[] chars = ((String) stored).toCharArray();
                for (int ci = 0; ci < chars.length; ci++) {
                    int off = offsets[ci % offsets.length];
                    if (off == 0) {
                        break;
                    }
                    chars[ci] ^= off;
                }
                String decoded = new String(chars);
                decodedStrings[slot] = decoded;
            }
        }
        return slot;
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave without wrapping. The
     * RuntimeException return type only allows callers to write throw rethrow(t); the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * The token is read as the boxed Long in the last element of args. The cast handle becomes the
     * site's target, so later calls skip this method and still pass the token, which the dropped
     * argument discards. This first call is finished by spreading args into the resolved handle.
     */
    private static Object invokeSite(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, String name, java.lang.invoke.MethodType methodType, Object[] args) {
        try {
            MethodHandle resolved = resolveHandle(lookup, site, name, methodType, ((Long) args[args.length - 1]).longValue());
            MethodHandle caster = MethodHandles.explicitCastArguments(resolved, methodType);
            site.setTarget(caster);
            return resolved.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Cell 0 caches the bootstrap handle, or the LinkageError from finding it, so a failure is
     * rethrown on every later call. Reflective failures are first mapped to a LinkageError by
     * failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(0,
                        MethodHandles.lookup().findStatic(ProfilerOverlay2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                cached = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(0, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Matches invokeSite's parameters (Lookup, MutableCallSite, String, MethodType, Object[]) and
     * its Object return, as findStatic requires an exact type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        });
    }

    /**
     * Cell 1 holds a CallSite made once through site(). invokeExact needs the target to be exactly
     * (int, long)String, which site() checks against stringSiteType. Errors thrown by the target
     * pass through unchanged.
     */
    private static String fetchString(int i, long j) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1,
                        CallSiteLinkage.site(
                                stringBootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(1, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(i, j);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Cell 2 holds the string bootstrap handle that fetchString, fetchString1 and fetchString2
     * share, so it is looked up once.
     */
    private static MethodHandle stringBootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2,
                        MethodHandles.lookup().findStatic(ProfilerOverlay2.class, "", stringBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                cached = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Bootstrap shape used to find the string bootstrap: Lookup, String and MethodType, returning
     * a CallSite.
     */
    private static MethodType stringBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        });
    }

    /**
     * The exact type the string sites must have; the fetchString methods' (int, long) arguments
     * and String result depend on it.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{
                Integer.TYPE,
                Long.TYPE
        });
    }

    /**
     * Same as fetchString but with its own call site in cell 3, so each caller links separately.
     */
    private static String fetchString1(int i, long j) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(3,
                        CallSiteLinkage.site(
                                stringBootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(i, j);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same as fetchString with its own call site in cell 4.
     */
    private static String fetchString2(int i, long j) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(4,
                        CallSiteLinkage.site(
                                stringBootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(i, j);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Holds the cached result of linking a slot: either the linked value or the linkage error.
     */
    private static final class CallSiteLinkage {
        /**
         * Slot 0 holds the bootstrap handle, slot 2 the string bootstrap handle, and slots 1, 3
         * and 4 the three string call sites. Cells are set at most once and never cleared.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        /**
         * Set only when error is null; get returns it.
         */
        final Object value;
        /**
         * When non-null, every get throws this same error instance.
         */
        final LinkageError error;

        /**
         * Initializes the linkage wrapper.
         *
         * @param value resolved object
         * @param error linkage failure
         */
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Registers or reuses the cached value for the slot.
         *
         * @param i slot index
         * @param value resolved object
         * @param error linkage failure
         * @return cached wrapper
         */
        static CallSiteLinkage keep(int i, Object value, LinkageError error) {
            // Only the first wrapper stored for a slot survives. A thread that loses the race gets
            // the winner's wrapper, and its own value or error is discarded.
            cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Validates the bootstrap result and enforces call-site shape.
         *
         * @param bootstrap bootstrap method
         * @param args bootstrap arguments
         * @return validated call-site object
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            // args are the lookup, the name and the expected type. The result must be a CallSite
            // whose target type equals args[2], or a ClassCastException or
            // WrongMethodTypeException is thrown. Errors propagate as they are; every other
            // throwable becomes a BootstrapMethodError.
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Resolves a constant via the bootstrap after validating the bootstrap's shape.
         *
         * @param bootstrap bootstrap method
         * @param args bootstrap arguments
         * @return resolved constant
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            // The bootstrap must take at least two parameters with Lookup first. Its result goes
            // through an identity handle of the class in args[2], so the value is converted to
            // that type, including unboxing when it is primitive.
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Converts a reflective linkage failure into an equivalent error.
         *
         * @param error reflective failure
         * @return linkage error
         */
        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as it is. Otherwise the error maps by type to
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
            // IncompatibleClassChangeError. The cause is the original's cause if it has one, else
            // the original itself.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(error.getMessage());
            }
            if (error.getCause() != null) {
                mapped.initCause(error.getCause());
            } else {
                mapped.initCause(error);
            }
            return mapped;
        }

        /**
         * Same unchecked throw as rethrow, used to pass call-site failures out unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
