/*
 * Renders a small count badge and, when the count can't be shown as one digit, gets its label
 * through a call site linked at run time. invokeSite builds a MutableCallSite through bootstrap
 * once. Its first target gathers the call's arguments into an array and passes them to the
 * collector method, whose type matches invokeLinked. invokeLinked resolves a reflective member
 * from the trailing long key, retargets the site to it and runs it. The member lookups decode
 * descriptors held in the shared resolved and symbols arrays and cache each Class, Method or Field
 * in place; Linkage cells keep each lazily made handle or its error.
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

/**
 * A component whose only visible behaviour is draw: the lifecycle hooks do nothing and the layout
 * methods report zero size.
 */
public class CountBadge extends Component2 {

    @Override
    public void update() {
    }

    /**
     * Resolves the label text first and draws it only after a background rectangle, so the text
     * ends up on top.
     */
    @Override
    public void draw() {
        // The count is fixed at 6, so the single-digit branch is always taken and the label is
        // "6".
        int count = 6;
        String label;
        // The labelled block lets the fast path leave early while label stays definitely assigned
        // on both paths.
        resolve: {
            try {
                // Counts up to 9 are formatted directly; any larger count falls through to
                // invokeSite with a fixed index and key.
                if (count <= 9) {
                    label = Integer.toString(count);
                    break resolve;
                }
            } catch (RenderException exception) {
                // unwrapException returns its argument unchanged, so a RenderException leaves draw
                // as the same object.
                throw unwrapException(exception);
            }
            // The site's type is (int, long) returning String, and this call's arguments match it
            // exactly.
            label = invokeSite(7868, 284197005504664L);
        }
        // An 8 by 1 rectangle anchored at the component's origin, in the palette's background
        // colour.
        RenderUtils.drawFilledRect(getX(), getY(), 8.0, 1.0, Palette.BACKGROUND);
        // Text at font scale 0.6, drawn 4 units right of and 2.5 units below the origin.
        getFont(0.6).drawString(label, getX() + 4.0, getY() + 2.5, Palette.TEXT);
    }

    @Override
    public void reset() {
    }

    /**
     * Zero height and zero width mean layout code reserves no space for the badge, even though
     * draw paints an 8-unit-wide area.
     */
    @Override
    public double getHeight() {
        return 0.0;
    }

    @Override
    public double getWidth() {
        return 0.0;
    }

    @Override
    public void detach() {
    }

    @Override
    public void attach(final CallSiteLinker linker) {
    }

    /**
     * One slot per symbol. A slot starts as a String placeholder and is replaced by the Class,
     * Method or Field it resolves to. Each resolve method checks instanceof String to tell an
     * unresolved slot from a resolved one.
     */
    private static final Object[] resolved;

    /**
     * Decoded descriptor text per slot, or null until decodeSymbol fills it. A non-null entry also
     * tells decodeSymbol the slot is already done.
     */
    private static final String[] symbols;

    /**
     * Must run after both arrays exist, which the static block guarantees. Slot 1 holds int.class
     * directly, because Class.forName can't load a primitive type, and its symbols entry is preset
     * so no decoding is attempted.
     */
    private static void initialize() {
        Object[] entries = resolved;
        entries[0] = "";
        entries[1] = int.class;
        symbols[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    static {
        // Five slots, so any key whose top bits give an index of 5 or more fails with an array
        // index error.
        resolved = new Object[5];
        symbols = new String[5];
        initialize();
    }

    private static RenderException unwrapException(final RenderException exception) {
        return exception;
    }

    /**
     * The unchecked generic cast lets a checked Throwable leave a method that doesn't declare it.
     * At the call site T is inferred as an unchecked type, and the erased cast does nothing, so
     * the original throwable is thrown.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 holds the call site. The first caller builds it, and a LinkageError raised while
     * linking is stored too, so every later call rethrows that same error from get() instead of
     * retrying.
     */
    private static String invokeSite(final int index, final long key) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The lookup, name and siteType become bootstrap's three parameters. Linkage.site
                // then checks that the returned site's target type equals siteType.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's symbolic type, (int, long) returning String, to equal
            // the target's type exactly; the String cast and the primitive arguments produce that
            // type.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            // pass rethrows whatever the target threw unchanged, including checked throwables,
            // without wrapping.
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle used as the bootstrap method. A ReflectiveOperationException is
     * converted by failure into a LinkageError so that it can be cached and rethrown like any
     * other link failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(CountBadge.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's parameter list: Lookup, String and MethodType, returning CallSite.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Cell 2 caches the collector handle, using the same lazy, error-caching pattern as
     * bootstrapHandle.
     */
    private static MethodHandle collectorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(CountBadge.class, "", collectorType()), null);
            }
            catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(2, null, Linkage.failure(exception));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType collectorType() {
        // Matches invokeLinked's parameter list: Lookup, MutableCallSite, String, MethodType and
        // an Object[] of call arguments.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * The site's first target collects every call argument into an Object[] whose length is
     * type.parameterCount(). The first four collector parameters are bound to lookup, site, name
     * and type, and explicitCastArguments adapts the Object result to the site's return type. For
     * siteType the array is [index, key], with the key boxed as a Long.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(collectorHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        }
        catch (Exception e) {
            // Any failure while building the target becomes a RuntimeException whose message
            // carries the site name and type, with the original exception as its cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * The key is always the last collected argument, so it arrives as a boxed Long. After the
     * first call the site is retargeted, so later calls skip this method and go straight to the
     * resolved member.
     */
    private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String name, final MethodType methodType, final Object[] array) {
        try {
            MethodHandle handle = resolveHandle(lookup, mutableCallSite, name, methodType, ((Long) array[array.length - 1]).longValue());
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // The resolved handle has the key's long parameter added by resolveHandle, so
            // spreading all array.length arguments, key included, fits it.
            return handle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    // The first character of the name selects which kind of member handle is looked up.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'c' && kind != 'y' && kind != 'H' && kind != '\u00ec') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                // The type is built from the reflective method's own return and parameter types,
                // so the lookup finds that exact overload.
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'Q') {
                    handle = lookup.findVirtual(declaringClass, memberName, memberType);
                }
                else if (kind == '\u00ea') {
                    handle = lookup.findStatic(declaringClass, memberName, memberType);
                }
                else {
                    handle = lookup.findSpecial(declaringClass, memberName, memberType, declaringClass);
                }
            }
            else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'c') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                }
                else if (kind == 'y') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                }
                else if (kind == 'H') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                }
                else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }
            // Inserts an ignored long at the key's position so the handle fits the site. For
            // example, a static (int) returning String handle called from the (int, long) site
            // becomes (int, long) returning String, and the key is dropped.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        }
        catch (Exception e) {
            // The message names the exception class, the field if one was found, otherwise the
            // method, otherwise " null ", then the exception text. Only this text is kept, not the
            // exception object.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * The descriptor has three parts split by char 8: the owner's key in base 36, the field name,
     * and the field type's key in base 36 running to the end of the text. For example,
     * "ab\bcount\bcd" gives owner key 371, name "count" and type key 445. Each key is resolved
     * again through resolveClass.
     */
    private static Field resolveField(final long key) {
        int index = decodeSymbol(key);
        Object cached = resolved[index];
        if (cached instanceof String) {
            String descriptor = symbols[index];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String name = descriptor.substring(separator, nameEnd);
            nameEnd++;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
            Class current = owner;
            // For each class from the owner upward, checks its declared fields first, then the
            // fields reachable through its interfaces, and stops with an exception only after
            // java.lang.Object has been checked.
            while (true) {
                Field field = matchField(current, name, fieldType);
                if (field != null) {
                    // Caching the Field replaces the String placeholder, so later calls return at
                    // the final cast without parsing again.
                    resolved[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findField(interfaces[i], name, fieldType);
                        if (inherited != null) {
                            resolved[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // A class with no superclass continues the walk from the class resolved from a
                // fixed key.
                if (current == null) {
                    current = resolveClass(246496724446444L);
                }
            }
        }
        return (Field) cached;
    }

    /**
     * After the name, each type key ends with char 8 and the last one is the return type. For
     * "O\bm\bA\bB\bR\b" the counting loop finds 3 types, so the parameters are A and B and the
     * return type is R; without the trailing separator the last type would be lost.
     */
    private static Method resolveMethod(final long key) {
        int index = decodeSymbol(key);
        Object cached = resolved[index];
        if (cached instanceof String) {
            String descriptor = symbols[index];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String name = descriptor.substring(separator, nameEnd);
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            // The last type in the descriptor is the return type.
            Class memberType = null;
            int start = nameEnd + 1;
            for (int t = 0; t < typeCount; t++) {
                int end = descriptor.indexOf(8, start);
                memberType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (t < parameterCount) {
                    parameterTypes[t] = memberType;
                }
                start = end + 1;
            }
            // The first pass walks the class chain for declared methods only. The second pass
            // walks it again and searches each class's interfaces, so a method declared in a class
            // is always preferred over one found through an interface.
            Class current = owner;
            while (true) {
                Method method = matchMethod(current, name, memberType, parameterCount, parameterTypes);
                if (method != null) {
                    resolved[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(246496724446444L);
                    break;
                }
            }
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethod(interfaces[i], name, memberType, parameterCount, parameterTypes);
                        if (method != null) {
                            resolved[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(246496724446444L);
                }
            }
            // Produces, for example, "NoSuchMethodException in p.Owner java.lang.String m(int,
            // long)".
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(memberType.getName()).append(' ')
                    .append(name).append('(');
            int i = 0;
            while (i < parameterCount) {
                buffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    /**
     * Depth-first over the interface hierarchy; the first match in getInterfaces order wins.
     */
    private static Method findMethod(final Class clazz, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        Method method;
        if ((method = matchMethod(clazz, name, returnType, parameterCount, parameterTypes)) == null) {
            final Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    if ((method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
                        break;
                    }
                }
            }
        }
        return method;
    }

    /**
     * Matches by name, by identical return type and by identical parameter types in order.
     * Subtypes or boxed forms never count as matches, and the method returns null when nothing
     * declared matches.
     */
    private static Method matchMethod(final Class clazz, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        Method method = null;
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        final int length = declaredMethods.length;
        int i = 0;
    search:
        while (i < length) {
            final Method candidate = declaredMethods[i];
            next: {
                if (candidate.getName().equals(name)) {
                    if (candidate.getReturnType() == returnType) {
                        final Class[] candidateTypes = candidate.getParameterTypes();
                        if (candidateTypes.length == parameterCount) {
                            for (int j = 0; j < parameterCount; ++j) {
                                if (candidateTypes[j] != parameterTypes[j]) {
                                    break next;
                                }
                            }
                            method = candidate;
                            break search;
                        }
                    }
                }
            }
            ++i;
        }
        return method;
    }

    /**
     * Loads the decoded name with Class.forName on first use and caches the Class. A slot already
     * holding a Class, such as int.class in slot 1, is returned as it is.
     */
    private static Class resolveClass(final long key) {
        int index = decodeSymbol(key);
        Object cached = resolved[index];
        Class clazz;
        try {
            if (cached instanceof String) {
                clazz = Class.forName(symbols[index]);
                resolved[index] = clazz;
                return clazz;
            }
        }
        catch (Exception ex) {
            // Only the exception's text survives in the RuntimeException message.
            throw new RuntimeException(ex.toString());
        }
        clazz = (Class) cached;
        return clazz;
    }

    /**
     * Checks the class itself first, then each interface recursively, returning the first match or
     * null.
     */
    private static Field findField(final Class clazz, final String name, final Class type) {
        Field field;
        if ((field = matchField(clazz, name, type)) == null) {
            final Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    if ((field = findField(interfaces[i], name, type)) != null) {
                        break;
                    }
                }
            }
        }
        return field;
    }

    /**
     * Needs both the name and the identical declared type; an inherited field isn't seen here
     * because only declared fields are scanned.
     */
    private static Field matchField(final Class clazz, final String name, final Class type) {
        Field field = null;
        final Field[] declaredFields = clazz.getDeclaredFields();
        int i = 0;
    search:
        while (i < declaredFields.length) {
            final Field candidate = declaredFields[i];
            if (candidate.getName().equals(name)) {
                if (candidate.getType() == type) {
                    field = candidate;
                    break search;
                }
            }
            ++i;
        }
        return field;
    }

    // Decodes the symbol at the index held in the key's top bits, once, and returns that index.
    private static int decodeSymbol(final long key) {
        // The unsigned shift leaves the top 18 bits as the slot index.
        int index = (int) (key >>> 46);
        if (symbols[index] != null) {
            return index;
        }
        Object encoded = resolved[index];
        // A slot already holding a resolved object has nothing left to decode.
        if (!(encoded instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 give a value from 0 to 63 that selects a shift from a fixed table; 63
        // takes the default branch.
        switch ((int) (key >>> 42 & 0x3FL)) {
            case 0:
                shift = 57;
                break;
            case 1:
                shift = 23;
                break;
            case 2:
                shift = 32;
                break;
            case 3:
                shift = 54;
                break;
            case 4:
                shift = 48;
                break;
            case 5:
                shift = 62;
                break;
            case 6:
                shift = 17;
                break;
            case 7:
                shift = 30;
                break;
            case 8:
                shift = 15;
                break;
            case 9:
                shift = 59;
                break;
            case 10:
                shift = 21;
                break;
            case 11:
                shift = 40;
                break;
            case 12:
                shift = 55;
                break;
            case 13:
                shift = 33;
                break;
            case 14:
                shift = 7;
                break;
            case 15:
                shift = 52;
                break;
            case 16:
                shift = 50;
                break;
            case 17:
                shift = 12;
                break;
            case 18:
                shift = 36;
                break;
            case 19:
                shift = 56;
                break;
            case 20:
                shift = 37;
                break;
            case 21:
                shift = 13;
                break;
            case 22:
                shift = 24;
                break;
            case 23:
                shift = 26;
                break;
            case 24:
                shift = 43;
                break;
            case 25:
                shift = 38;
                break;
            case 26:
                shift = 11;
                break;
            case 27:
                shift = 0;
                break;
            case 28:
                shift = 41;
                break;
            case 29:
                shift = 1;
                break;
            case 30:
                shift = 46;
                break;
            case 31:
                shift = 53;
                break;
            case 32:
                shift = 31;
                break;
            case 33:
                shift = 29;
                break;
            case 34:
                shift = 28;
                break;
            case 35:
                shift = 2;
                break;
            case 36:
                shift = 58;
                break;
            case 37:
                shift = 4;
                break;
            case 38:
                shift = 10;
                break;
            case 39:
                shift = 49;
                break;
            case 40:
                shift = 3;
                break;
            case 41:
                shift = 5;
                break;
            case 42:
                shift = 8;
                break;
            case 43:
                shift = 60;
                break;
            case 44:
                shift = 63;
                break;
            case 45:
                shift = 19;
                break;
            case 46:
                shift = 61;
                break;
            case 47:
                shift = 34;
                break;
            case 48:
                shift = 44;
                break;
            case 49:
                shift = 6;
                break;
            case 50:
                shift = 9;
                break;
            case 51:
                shift = 51;
                break;
            case 52:
                shift = 25;
                break;
            case 53:
                shift = 39;
                break;
            case 54:
                shift = 14;
                break;
            case 55:
                shift = 42;
                break;
            case 56:
                shift = 20;
                break;
            case 57:
                shift = 16;
                break;
            case 58:
                shift = 45;
                break;
            case 59:
                shift = 22;
                break;
            case 60:
                shift = 18;
                break;
            case 61:
                shift = 35;
                break;
            case 62:
                shift = 47;
                break;
            default:
                shift = 27;
                break;
        }
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            // Takes six 7-bit groups from bit 35 down to bit 0 and subtracts the shift from each,
            // wrapping into 0 to 127. For example, a group of 10 with a shift of 23 gives -13,
            // which becomes 115.
            int value = (int) (key >>> 7 * (5 - i) & 0x7FL) - shift;
            if (value < 0) {
                value += 128;
            }
            mask[i] = value;
        }
        char[] chars = ((String) encoded).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int value = mask[i % mask.length];
            // The mask repeats every six characters, and a zero mask value ends the loop, leaving
            // the remaining characters as they are.
            if (value == 0) {
                break;
            }
            chars[i] ^= value;
        }
        // Only symbols receives the decoded text; resolved keeps its String, so the resolve
        // methods still treat the slot as unresolved.
        symbols[index] = new String(chars);
        return index;
    }

    /**
     * Holds either a value or a LinkageError for one lazy cell. Three cells are used: 0 for the
     * call site, 1 for the bootstrap handle and 2 for the collector handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs a Linkage only into an empty cell. Threads that race
            // therefore all get back whichever Linkage was stored first, which may not be the one
            // they passed in.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // The same stored error object is thrown on every call.
                throw error;
            }
            return value;
        }

        /**
         * Errors pass through as they are; any other throwable from the bootstrap, or from a
         * missing CallSite, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so the new target must have exactly
                // that type.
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
         * Requires at least two bootstrap parameters with Lookup first, then passes the result
         * through an identity handle for arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError, with the cause set to the original cause or to the
         * exception itself.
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
         * Uses the same erased generic cast as rethrowUnchecked to throw any Throwable unchecked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
