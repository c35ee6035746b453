/*
 * Builds a fixed-height screen that stacks a main panel above a button overlay, and takes its
 * label text from a call site linked at run time. A new call site first targets a collector that
 * gathers its arguments. dispatch then reads the trailing long key and turns it into a Class,
 * Method or Field by decoding a slot of the shared names and cache arrays. It wraps that in a
 * method handle and installs it as the site's lasting target. The static initializer must fill the
 * cache before any key is resolved, and Linkage cells keep each one-time linking result, including
 * any linkage failure.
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

public class GameScreen extends ShadowPainter
{
    /**
     * Decoded descriptor text for each slot; a null entry means decode has not yet processed that
     * slot of cache.
     */
    private static final String[] names = new String[5];
    /**
     * Upper component of the screen; its height feeds updateLayout, and getSize returns this same
     * instance.
     */
    private MainPanel mainPanel = new MainPanel(99.0, 80.0);
    /**
     * Per-slot state shared by every resolver: a String means the slot is unresolved, while a
     * Class, Method or Field means it was resolved and later lookups return that object directly.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Lower component, created in the constructor because it needs both this screen and the owning
     * environment.
     */
    private ButtonPanel2 overlay;

    static {
        // Runs after the array initializers above, so initialize fills arrays that already exist;
        // a key lookup before this point would find null slots.
        initialize();
    }

    // Resolves the real target from the trailing long key, relinks the site and performs the first call.
    private static Object dispatch(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] array) {
        try {
            final MethodHandle handle = resolveHandle(lookup, mutableCallSite, s, methodType, (long)array[array.length - 1]);
            // Replacing the target makes later calls through this site skip dispatch.
            // explicitCastArguments adapts the handle's exact reflective types to the site's type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // The first call is still answered here: the collected array is spread back into
            // positional arguments, including the trailing key, which the handle drops.
            return handle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            // Any Throwable, checked or not, leaves unchanged because rethrow never returns; the
            // throw keyword only satisfies the compiler.
            throw rethrow(t);
        }
    }

    // An entry holds the owner class key, the method name and then the parameter keys
    // followed by the return type key, each ended by char 8.
    private static Method resolveMethod(long key) {
        // Decoding fills names[index]. cache[index] stays a String until a method is found, and
        // that String is the sign that resolution is still needed.
        final int index = decode(key);
        final Object cached = cache[index];
        if (cached instanceof String) {
            final String entry = names[index];
            int start = entry.indexOf(8);
            final Class<?> owner = resolveClass(Long.parseLong(entry.substring(0, start), 36));
            start++;
            final int nameEnd = entry.indexOf(8, start);
            final String name = entry.substring(start, nameEnd);
            // Counts the keys after the name, starting at -1 and adding one for each char 8 found.
            // For an entry ending "P1\bR\b" after the name, this gives keyCount 2 and
            // parameterCount 1.
            int keyCount = -1;
            int position = nameEnd;
            do {
                keyCount++;
                position++;
            } while ((position = entry.indexOf(8, position)) > -1);
            final int parameterCount = keyCount - 1;
            final Class<?>[] parameters = new Class<?>[parameterCount];
            Class<?> returnType = null;
            int keyStart = nameEnd + 1;
            // Each key is read in base 36. The last key overwrites returnType after the parameters
            // have been stored, so returnType ends as the final key.
            for (int keyIndex = 0; keyIndex < keyCount; keyIndex++) {
                final int keyEnd = entry.indexOf(8, keyStart);
                returnType = resolveClass(Long.parseLong(entry.substring(keyStart, keyEnd), 36));
                if (keyIndex < parameterCount) {
                    parameters[keyIndex] = returnType;
                }
                keyStart = keyEnd + 1;
            }
            // The first pass looks at declared methods of the owner and each superclass up to
            // java.lang.Object, matching name, return type and parameter types exactly.
            Class<?> current = owner;
            while (true) {
                final Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameters);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass, as for an interface owner, resolves a fixed class key and
                // ends this pass.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(235633038991625L);
                    break;
                }
            }
            // The second pass checks the interfaces of the owner and of each superclass, each
            // searched depth-first through its own superinterfaces.
            Class<?> searched = owner;
            while (true) {
                final Class<?>[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        final Method method = findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameters);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                // For a class with no superclass, the search continues from the class behind the
                // fixed key; the loop ends only after java.lang.Object has been checked.
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(235633038991625L);
                }
            }
            // With no match anywhere, the message names the owner, return type, method and
            // parameter list, as in "NoSuchMethodException in A R m(P1, P2)". Nothing is cached,
            // so a later call searches again.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < parameterCount) {
                sb.append(parameters[i].getName());
                if (++i < parameterCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)cached;
    }

    /**
     * Searches an interface and its superinterfaces depth-first; the first match in declaration
     * order wins, and null means none of them declares the method.
     */
    private static Method findInheritedMethod(final Class<?> type, final String name, final Class<?> returnType, final int count, final Class<?>[] parameters) {
        final Method method = findDeclaredMethod(type, name, returnType, count, parameters);
        if (method != null) {
            return method;
        }
        final Class<?>[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                final Method inherited = findInheritedMethod(interfaces[i], name, returnType, count, parameters);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Matches by name and by identical field type, so a field whose type is only a subtype or
     * supertype of fieldType is not found.
     */
    private static Field findDeclaredField(final Class<?> type, final String name, final Class<?> fieldType) {
        for (final Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Only methods declared directly on type count. Parameter types are compared by identity, so a
     * method taking Object does not match a request for String.
     */
    private static Method findDeclaredMethod(final Class<?> type, final String name, final Class<?> returnType, final int count, final Class<?>[] parameters) {
        for (final Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                final Class<?>[] parameterTypes = method.getParameterTypes();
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
     * On first use, loads the class named by the decoded slot and caches the Class. Any failure,
     * such as a missing class, becomes a RuntimeException carrying only the exception's text.
     */
    private static Class<?> resolveClass(final long key) {
        final int index = decode(key);
        final Object cached = cache[index];
        Class<?> type;
        try {
            if (cached instanceof String) {
                type = Class.forName(names[index]);
                cache[index] = type;
                return type;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        // Slot 1 is preset to int.class, so that primitive comes from here without Class.forName.
        type = (Class<?>)cached;
        return type;
    }

    // The top bits of the key give the slot; the entry there is decoded once with a mask derived from the key.
    private static int decode(final long key) {
        // Bits 46 and up select the slot, so the key must give a value below 5 or the array access
        // fails.
        final int index = (int)(key >>> 46);
        // Already decoded slots and slots holding resolved objects return at once, so the XOR
        // below runs at most once per slot.
        if (names[index] != null) {
            return index;
        }
        final Object o = cache[index];
        if (!(o instanceof String)) {
            return index;
        }
        int offset;
        // Six bits starting at bit 42 choose one of 64 offsets from this table; selector 63 falls
        // to the default.
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: {
                offset = 42;
                break;
            }
            case 1: {
                offset = 47;
                break;
            }
            case 2: {
                offset = 24;
                break;
            }
            case 3: {
                offset = 41;
                break;
            }
            case 4: {
                offset = 45;
                break;
            }
            case 5: {
                offset = 39;
                break;
            }
            case 6: {
                offset = 48;
                break;
            }
            case 7: {
                offset = 62;
                break;
            }
            case 8: {
                offset = 15;
                break;
            }
            case 9: {
                offset = 49;
                break;
            }
            case 10: {
                offset = 18;
                break;
            }
            case 11: {
                offset = 61;
                break;
            }
            case 12: {
                offset = 58;
                break;
            }
            case 13: {
                offset = 17;
                break;
            }
            case 14: {
                offset = 28;
                break;
            }
            case 15: {
                offset = 52;
                break;
            }
            case 16: {
                offset = 0;
                break;
            }
            case 17: {
                offset = 30;
                break;
            }
            case 18: {
                offset = 9;
                break;
            }
            case 19: {
                offset = 36;
                break;
            }
            case 20: {
                offset = 16;
                break;
            }
            case 21: {
                offset = 20;
                break;
            }
            case 22: {
                offset = 3;
                break;
            }
            case 23: {
                offset = 19;
                break;
            }
            case 24: {
                offset = 29;
                break;
            }
            case 25: {
                offset = 59;
                break;
            }
            case 26: {
                offset = 23;
                break;
            }
            case 27: {
                offset = 46;
                break;
            }
            case 28: {
                offset = 55;
                break;
            }
            case 29: {
                offset = 43;
                break;
            }
            case 30: {
                offset = 37;
                break;
            }
            case 31: {
                offset = 7;
                break;
            }
            case 32: {
                offset = 31;
                break;
            }
            case 33: {
                offset = 11;
                break;
            }
            case 34: {
                offset = 4;
                break;
            }
            case 35: {
                offset = 38;
                break;
            }
            case 36: {
                offset = 6;
                break;
            }
            case 37: {
                offset = 5;
                break;
            }
            case 38: {
                offset = 57;
                break;
            }
            case 39: {
                offset = 50;
                break;
            }
            case 40: {
                offset = 53;
                break;
            }
            case 41: {
                offset = 35;
                break;
            }
            case 42: {
                offset = 63;
                break;
            }
            case 43: {
                offset = 2;
                break;
            }
            case 44: {
                offset = 13;
                break;
            }
            case 45: {
                offset = 44;
                break;
            }
            case 46: {
                offset = 51;
                break;
            }
            case 47: {
                offset = 1;
                break;
            }
            case 48: {
                offset = 34;
                break;
            }
            case 49: {
                offset = 32;
                break;
            }
            case 50: {
                offset = 33;
                break;
            }
            case 51: {
                offset = 60;
                break;
            }
            case 52: {
                offset = 22;
                break;
            }
            case 53: {
                offset = 12;
                break;
            }
            case 54: {
                offset = 21;
                break;
            }
            case 55: {
                offset = 10;
                break;
            }
            case 56: {
                offset = 25;
                break;
            }
            case 57: {
                offset = 14;
                break;
            }
            case 58: {
                offset = 54;
                break;
            }
            case 59: {
                offset = 26;
                break;
            }
            case 60: {
                offset = 56;
                break;
            }
            case 61: {
                offset = 8;
                break;
            }
            case 62: {
                offset = 27;
                break;
            }
            default: {
                offset = 40;
                break;
            }
        }
        // Six masks come from the six 7-bit groups of the key's low 42 bits, most significant
        // group first, each reduced by the offset modulo 128. For example, a group of 10 with
        // offset 42 gives 10 - 42 + 128 = 96.
        final int[] masks = new int[6];
        for (int i = 0; i < 6; i++) {
            int mask = (int)(key >>> 7 * (5 - i) & 0x7FL) - offset;
            if (mask < 0) {
                mask += 128;
            }
            masks[i] = mask;
        }
        final char[] charArray = ((String)o).toCharArray();
        // Characters are XORed with the masks in rotation, character i using mask i mod 6. A zero
        // mask stops the loop and leaves the remaining characters as stored.
        for (int i = 0; i < charArray.length; i++) {
            final int mask = masks[i % masks.length];
            if (mask == 0) {
                break;
            }
            charArray[i] ^= mask;
        }
        // Storing the text here is what the early return at the top relies on.
        names[index] = new String(charArray);
        return index;
    }

    /**
     * Seeds every slot. Slot 1 becomes a resolved int.class with its text already set, so decode
     * skips it; the other slots hold String entries, so they count as unresolved.
     */
    private static void initialize() {
        final Object[] cache = GameScreen.cache;
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // The first character of the site name selects the kind of handle.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long n) {
        final char char1 = s.charAt(0);
        Field field = null;
        Method method = null;
        try {
            if (char1 == '\u00e3' || char1 == 'g' || char1 == '\u00de' || char1 == '\u00ee') {
                field = resolveField(n);
                final Class<?> class1 = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type = field.getType();
                MethodHandle methodHandle;
                if (char1 == '\u00e3') {
                    methodHandle = lookup.findGetter(class1, name, type);
                }
                else if (char1 == 'g') {
                    methodHandle = lookup.findSetter(class1, name, type);
                }
                else if (char1 == '\u00de') {
                    methodHandle = lookup.findStaticGetter(class1, name, type);
                }
                else {
                    methodHandle = lookup.findStaticSetter(class1, name, type);
                }
                // The site's type carries the key as its last parameter, so dropping a long at
                // that position makes the handle accept and ignore it.
                return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
            }
            method = resolveMethod(n);
            final Class<?> class2 = method.getDeclaringClass();
            final String name2 = method.getName();
            final MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            MethodHandle methodHandle2;
            if (char1 == 'H') {
                methodHandle2 = lookup.findVirtual(class2, name2, methodType2);
            }
            else if (char1 == '\u00d4') {
                methodHandle2 = lookup.findStatic(class2, name2, methodType2);
            }
            else {
                methodHandle2 = lookup.findSpecial(class2, name2, methodType2, class2);
            }
            return MethodHandles.dropArguments(methodHandle2, methodType.parameterCount() - 1, long.class);
        }
        catch (Exception e) {
            // The message joins the exception class, the field or method resolved so far (or "
            // null " if neither) and the exception text; the original exception is not kept as the
            // cause.
            final StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    public GameScreen(final Environment ownerEnv) {
        super(99.0, 100.0);
        // The overlay must exist before setRoots, which receives it as the second root after
        // mainPanel.
        this.overlay = new ButtonPanel2(this, ownerEnv);
        // The label text comes through the lazily linked string site: the first call resolves and
        // links it, and later calls reuse the stored site.
        this.getChildManager().setText(stringSite(5932, 309032188716363L));
        this.setRoots(new Component2[] { this.mainPanel, this.overlay });
    }

    /**
     * Uses the same depth-first interface search as findInheritedMethod, applied to fields
     * declared on interfaces.
     */
    private static Field findInheritedField(final Class<?> type, final String name, final Class<?> fieldType) {
        final Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        }
        final Class<?>[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                final Field inherited = findInheritedField(interfaces[i], name, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    // An entry holds the owner class key, the field name and the field type key, separated by char 8.
    private static Field resolveField(final long key) {
        final int index = decode(key);
        final Object cached = cache[index];
        if (cached instanceof String) {
            final String entry = names[index];
            int start = entry.indexOf(8);
            final Class<?> owner = resolveClass(Long.parseLong(entry.substring(0, start), 36));
            start++;
            int nameEnd = entry.indexOf(8, start);
            final String name = entry.substring(start, nameEnd);
            nameEnd++;
            // Unlike method entries, the field type key runs to the end of the entry with no
            // trailing separator.
            final Class<?> fieldType = resolveClass(Long.parseLong(entry.substring(nameEnd), 36));
            Class<?> current = owner;
            // Each step checks the class's own fields, then its interfaces depth-first, and only
            // then moves to the superclass. The error is raised after java.lang.Object itself has
            // been searched.
            while (true) {
                final Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                final Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        final Field inherited = findInheritedField(interfaces[i], name, fieldType);
                        if (inherited != null) {
                            cache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    // A class with no superclass continues from the class behind the fixed key, as
                    // in resolveMethod.
                    current = resolveClass(235633038991625L);
                }
            }
        }
        return (Field)cached;
    }

    /**
     * Returns the main panel component, not a size value.
     */
    public MainPanel getSize() {
        return this.mainPanel;
    }

    // Links the site to dispatch, which resolves the real target on the first call.
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        // The site starts with a collector target. Its lookup, site, name and type are bound in
        // front, so the first call supplies only the site's own arguments, which asCollector packs
        // into one Object[].
        final MutableCallSite site = new MutableCallSite(methodType);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(collectorHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, site, s, methodType), methodType));
            return site;
        }
        catch (Exception e) {
            // The message carries the site name and type, and the original exception is kept as
            // the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ").append(methodType.toString()).toString(), e);
        }
    }

    public ButtonPanel2 getOverlay() {
        return this.overlay;
    }

    @Override
    public void updateLayout() {
        super.updateLayout();
        // The height is the sum of both components, so heights of 80 and 20 give 100, with a
        // minimum of 100 and a maximum of 101. Resizing is turned off so the screen keeps that
        // size.
        final double n = this.mainPanel.getHeight() + this.overlay.getHeight();
        this.setHeight(n);
        this.setMinHeight(n);
        this.setMaxHeight(n + 1.0);
        this.setResizable(false);
    }

    /**
     * Throws the given Throwable without wrapping; because T is erased, the compiler accepts
     * checked exceptions here. The RuntimeException return type lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    private static String stringSite(int arg0, long arg1) {
        // The first use links cell 0 through bootstrapHandle with site type (int, long) to String.
        // A LinkageError is stored too, so every later call fails the same way.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call shape to match the target type exactly, hence the String
            // cast and the int and long arguments.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    /**
     * Keeps in cell 1 a static handle of GameScreen with the bootstrap shape (Lookup, String,
     * MethodType) to CallSite; reflective failures are stored as matching LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(GameScreen.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    /**
     * This is the shape Linkage.site calls with a lookup, a name and the site type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type of the string site, matching the int and long passed by stringSite.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2 holds the handle that bootstrap makes a site's first target. Its shape (Lookup,
     * MutableCallSite, String, MethodType, Object[]) to Object lets four values be bound in front
     * while the call's own arguments are collected into the array.
     */
    private static MethodHandle collectorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(GameScreen.class, "", collectorType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType collectorType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Keeps the outcome of a one-time linking step: either a value or the LinkageError that step
     * raised.
     */
    private static final class Linkage {
        /**
         * Three cells: 0 for the string site, 1 for the bootstrap handle and 2 for the collector
         * handle; null means not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result when threads race. The returned cell is
            // that first result, not necessarily the arguments of this call.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is rethrown on every access, the same instance each time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and site type. The result must be a CallSite
                // whose target type equals that type, otherwise ClassCastException or
                // WrongMethodTypeException is thrown and becomes a BootstrapMethodError.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap taking a Lookup first and at least two parameters. The
                // result is passed through identity for the class in arguments[2], which converts
                // it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The new error's cause is the exception's own cause if it has one, otherwise the
            // exception itself.
            error.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return error;
        }

        /**
         * Performs the same unchecked throw as rethrow, so stored errors and target exceptions
         * leave stringSite unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
