/*
 * Draws a texture for a PingTarget at the component's position, looked up by the target's display
 * name, and adds a centered label when the target is the root of the current account's host group.
 * The rest of the class is a runtime linkage layer. Call sites start out pointing at a dispatcher;
 * on their first call it reads a packed long key, decodes an entry of the shared strings and
 * resolvedCache tables by XOR, and resolves that entry to a class, field or method through
 * reflection. It then relinks the site to the resolved member. CallSiteCache memoises the lazily
 * looked-up handles and sites in three atomic cells, and it keeps a linkage failure so that each
 * later use throws that same error.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class HudIndicator extends Component2 {

    /**
     * Decoded text for each table index; null until decodeIndex has decoded that index. Entry 1 is
     * filled in the static block, so that index is never decoded.
     */
    private static final String[] strings;
    /**
     * For each index this holds either the still-encoded String or, after first resolution, the
     * resolved Class, Field or Method. The instanceof String checks elsewhere use that difference
     * to tell unresolved entries from cached ones.
     */
    private static final Object[] resolvedCache = new Object[5];

    static {
        (strings = new String[5])[1] = "java/lang/Integer";
        // This runs after the field initialiser above, because static initialisers run in textual
        // order, so resolvedCache already exists when initTables writes into it.
        initTables();
    }
    /**
     * Compared by equals against the host group's root in render; its display name is also the key
     * for the texture lookup.
     */
    private final PingTarget target;
    private final double offsetX;
    private final double offsetY;

    @Override
    public void init() {
    }

    @Override
    public void render() {
        try {
            final BootstrapRegistry instance = BootstrapRegistry.getInstance();
            // A null result means no texture is available for this name, and then nothing is drawn
            // this frame, not even the label.
            final GlTexture texture = instance.lookupEntry(this.target.getDisplayName(), 32);
            if (texture != null) {
                texture.bind();
                // The quad uses the component's x, y and width, with a fixed 1.0f as the fourth
                // argument and white as the tint.
                RenderUtils.drawTexturedQuad((float) this.getX(), (float) this.getY(), (float) this.getWidth(), 1.0f, Color.WHITE);
                final NodeGraph root = AppController.current.getAccountData().getGroups().getHost();
                // The label only appears when a host graph exists and its root equals this
                // indicator's target.
                if (root != null && root.getRoot().equals(this.target)) {
                    // The label text comes from the linked call site through linkedString. It is
                    // drawn 1.5 units right of and 4.5 units above the component origin, with both
                    // scale arguments set to 3.0f.
                    Notifications.drawTextCentered(Color.WHITE, (float) this.getX() + 1.5f, (float) this.getY() - 4.5f, linkedString(4125, 290538405697997L), 3.0f, 3.0f, false);
                }
            }
        } catch (RenderException cause) {
            // identity returns its argument unchanged, so the caught RenderException propagates as
            // it was thrown.
            throw identity(cause);
        }
    }

    @Override
    public void paint(final Event event) {
    }

    /**
     * The offsets are stored as given and only handed back through the two getter overrides below.
     */
    public HudIndicator(final PingTarget target, final double offsetX, final double offsetY) {
        this.target = target;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public double getOffsetX() {
        return this.offsetX;
    }

    @Override
    public double getOffsetY() {
        return this.offsetY;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void release() {
    }

    /**
     * Fills the cache in index order. Index 1 starts out already resolved to int.class, so
     * resolveClass returns it without calling Class.forName.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Returns its argument untouched, so render rethrows exactly the exception it caught.
     */
    private static RenderException identity(final RenderException ex) {
        return ex;
    }

    // Resolves the member behind a call site on first use and relinks the site to it.
    private static Object dispatch(final MethodHandles.Lookup lookup, final MutableCallSite site, final String s, final MethodType methodType, final Object[] args) {
        try {
            // The key is always the last call argument, so every site this dispatcher serves must
            // end with a long or Long parameter.
            final MethodHandle handle = resolveHandle(lookup, site, s, methodType, ((Long) args[args.length - 1]).longValue());
            // After this relink, later calls through the site go straight to the member and no
            // longer pass through this method. explicitCastArguments adapts boxing and reference
            // types to the site's exact type.
            site.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // The first call still has to reach the member, so the collected arguments are spread
            // back out and invoked here.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Builds a site whose first target is the dispatcher handle with lookup, site, name and type
     * already bound. The site's arguments are gathered into one Object[] whose length is the
     * site's parameter count.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite site = new MutableCallSite(methodType);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatcherHandle()
                    .asCollector(Object[].class, methodType.parameterCount()), 0, lookup, site, s, methodType), methodType));
            return site;
        } catch (Exception ex) {
            // The message carries the site name and type; the original exception is passed as the
            // cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ")
                    .append(methodType.toString()).toString(), ex);
        }
    }

    // The first character of the site name selects the kind of member handle.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String s, final MethodType methodType, final long key) {
        Field resolvedField = null;
        Method resolvedMethod = null;
        // The kind character picks the handle: 'G' is an instance getter, 'e' an instance setter,
        // 'Õ' a static getter and 'Ø' a static setter. For methods, 'Ð' is virtual, 'à' is static,
        // and any other character uses findSpecial.
        final char kind = s.charAt(0);
        try {
            MethodHandle methodHandle;
            if (kind == 'G' || kind == 'e' || kind == 'Õ' || kind == 'Ø') {
                resolvedField = resolveField(key);
                final Class<?> declaringClass = resolvedField.getDeclaringClass();
                final String name = resolvedField.getName();
                final Class<?> type = resolvedField.getType();
                if (kind == 'G') {
                    methodHandle = lookup.findGetter(declaringClass, name, type);
                } else if (kind == 'e') {
                    methodHandle = lookup.findSetter(declaringClass, name, type);
                } else if (kind == 'Õ') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type);
                } else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type);
                }
            } else {
                resolvedMethod = resolveMethod(key);
                final Class<?> declaringClass = resolvedMethod.getDeclaringClass();
                final String name = resolvedMethod.getName();
                final MethodType type = MethodType.methodType(resolvedMethod.getReturnType(), resolvedMethod.getParameterTypes());
                if (kind == 'Ð') {
                    methodHandle = lookup.findVirtual(declaringClass, name, type);
                } else if (kind == 'à') {
                    methodHandle = lookup.findStatic(declaringClass, name, type);
                } else {
                    // findSpecial passes the declaring class as the special caller. The lookup
                    // therefore needs private access to that class, or the call throws and the
                    // catch below reports it.
                    methodHandle = lookup.findSpecial(declaringClass, name, type, declaringClass);
                }
            }
            // The key stays the last argument of the site, so a long slot is dropped at that
            // position. The member handle then ignores it while keeping the site's arity.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, new Class[] { Long.TYPE });
        } catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            // Only the text is kept: the exception class name, the member it got as far as (or "
            // null "), and the exception's own message. The original exception is not attached as
            // a cause.
            sb.append(ex.getClass().getName()).append(" : ").append((resolvedField != null) ? resolvedField.toString() : ((resolvedMethod != null) ? resolvedMethod.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    // Decodes the table entry selected by the key in place and returns its index.
    private static int decodeIndex(final long key) {
        // The top 18 bits of the key select the table slot. Any value of 5 or more makes the array
        // reads below throw ArrayIndexOutOfBoundsException.
        final int index = (int)(key >>> 46);
        if (HudIndicator.strings[index] != null) {
            return index;
        }
        // An entry is skipped if it was already decoded or if it already holds a resolved Class,
        // Field or Method.
        if (!(HudIndicator.resolvedCache[index] instanceof String)) {
            return index;
        }
        int shift = 0;
        // Six bits starting at bit 42 choose a shift. The value 63 has no case, so it leaves the
        // shift at 0.
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: {
                shift = 36;
                break;
            }
            case 1: {
                shift = 7;
                break;
            }
            case 2: {
                shift = 11;
                break;
            }
            case 3: {
                shift = 19;
                break;
            }
            case 4: {
                shift = 34;
                break;
            }
            case 5: {
                shift = 12;
                break;
            }
            case 6: {
                shift = 57;
                break;
            }
            case 7: {
                shift = 51;
                break;
            }
            case 8: {
                shift = 62;
                break;
            }
            case 9: {
                shift = 49;
                break;
            }
            case 10: {
                shift = 43;
                break;
            }
            case 11: {
                shift = 25;
                break;
            }
            case 12: {
                shift = 26;
                break;
            }
            case 13: {
                shift = 59;
                break;
            }
            case 14: {
                shift = 39;
                break;
            }
            case 15: {
                shift = 58;
                break;
            }
            case 16: {
                shift = 61;
                break;
            }
            case 17: {
                shift = 33;
                break;
            }
            case 18: {
                shift = 47;
                break;
            }
            case 19: {
                shift = 10;
                break;
            }
            case 20: {
                shift = 9;
                break;
            }
            case 21: {
                shift = 29;
                break;
            }
            case 22: {
                shift = 54;
                break;
            }
            case 23: {
                shift = 50;
                break;
            }
            case 24: {
                shift = 3;
                break;
            }
            case 25: {
                shift = 15;
                break;
            }
            case 26: {
                shift = 4;
                break;
            }
            case 27: {
                shift = 2;
                break;
            }
            case 28: {
                shift = 1;
                break;
            }
            case 29: {
                shift = 60;
                break;
            }
            case 30: {
                shift = 5;
                break;
            }
            case 31: {
                shift = 18;
                break;
            }
            case 32: {
                shift = 56;
                break;
            }
            case 33: {
                shift = 24;
                break;
            }
            case 34: {
                shift = 13;
                break;
            }
            case 35: {
                shift = 52;
                break;
            }
            case 36: {
                shift = 63;
                break;
            }
            case 37: {
                shift = 21;
                break;
            }
            case 38: {
                shift = 55;
                break;
            }
            case 39: {
                shift = 8;
                break;
            }
            case 40: {
                shift = 6;
                break;
            }
            case 41: {
                shift = 53;
                break;
            }
            case 42: {
                shift = 42;
                break;
            }
            case 43: {
                shift = 32;
                break;
            }
            case 44: {
                shift = 48;
                break;
            }
            case 45: {
                shift = 28;
                break;
            }
            case 46: {
                shift = 38;
                break;
            }
            case 47: {
                shift = 27;
                break;
            }
            case 48: {
                shift = 22;
                break;
            }
            case 49: {
                shift = 37;
                break;
            }
            case 50: {
                shift = 23;
                break;
            }
            case 51: {
                shift = 44;
                break;
            }
            case 52: {
                shift = 45;
                break;
            }
            case 53: {
                shift = 30;
                break;
            }
            case 54: {
                shift = 41;
                break;
            }
            case 55: {
                shift = 46;
                break;
            }
            case 56: {
                shift = 40;
                break;
            }
            case 57: {
                shift = 14;
                break;
            }
            case 58: {
                shift = 17;
                break;
            }
            case 59: {
                shift = 31;
                break;
            }
            case 60: {
                shift = 35;
                break;
            }
            case 61: {
                shift = 20;
                break;
            }
            case 62: {
                shift = 16;
                break;
            }
        }
        // Six 7-bit groups are read from bit 35 down to bit 0, one per mask. From each group the
        // shift is subtracted, wrapping into 0..127. For example, with shift 7 a group of 10 gives
        // mask 3, and a group of 2 gives 2 - 7 + 128 = 123.
        final int[] masks = new int[6];
        for (int i = 0; i < 6; ++i) {
            int mask = (int)(key >>> 7 * (5 - i) & 0x7FL) - shift;
            if (mask < 0) {
                mask += 128;
            }
            masks[i] = mask;
        }
        final char[] charArray = ((String)HudIndicator.resolvedCache[index]).toCharArray();
        for (int j = 0; j < charArray.length; ++j) {
            final int mask = masks[j % masks.length];
            // A zero mask ends decoding, so every character from that position on stays as it was
            // in the encoded string.
            if (mask == 0) {
                break;
            }
            charArray[j] ^= (char)mask;
        }
        // Only the decoded text is stored. resolvedCache keeps its String, so the resolve methods
        // still see the entry as unresolved and replace it with the reflective object.
        HudIndicator.strings[index] = new String(charArray);
        return index;
    }

    /**
     * The first call decodes the entry and loads the class with Class.forName; later calls get the
     * cached Class. Any load failure becomes a RuntimeException that keeps only its text.
     */
    private static Class resolveClass(final long key) {
        final int index = decodeIndex(key);
        final Object cached = HudIndicator.resolvedCache[index];
        try {
            if (cached instanceof String) {
                final Class resolved = Class.forName(HudIndicator.strings[index]);
                HudIndicator.resolvedCache[index] = resolved;
                return resolved;
            }
        } catch (Exception e1) {
            throw new RuntimeException(e1.toString());
        }
        return (Class)cached;
    }

    private static Method resolveMethod(final long key) {
        final int index = decodeIndex(key);
        final Object o = HudIndicator.resolvedCache[index];
        if (!(o instanceof String)) {
            return (Method)o;
        }
        final String s = HudIndicator.strings[index];
        // An entry is made of fields split by char code 8. It holds the owner's class key in base
        // 36, then the method name, then one base-36 class key per type, each followed by a char
        // 8, for example owner\bname\bA\bB\bR\b.
        final int ownerEnd = s.indexOf(8);
        final Class owner = resolveClass(Long.parseLong(s.substring(0, ownerEnd), 36));
        final int nameStart = ownerEnd + 1;
        final int nameEnd = s.indexOf(8, nameStart);
        final String name = s.substring(nameStart, nameEnd);
        // This counts the separators after the name. For owner\bname\bA\bB\bR\b the loop finds
        // three, so typeCount becomes 3, giving two parameters A and B and the return type R.
        int typeCount = -1;
        int pos = nameEnd;
        do {
            ++typeCount;
            ++pos;
        } while ((pos = s.indexOf(8, pos)) > -1);
        // The last listed type is the return type, the ones before it are the parameters.
        final Class[] parameterTypes = new Class[typeCount - 1];
        Class returnType = null;
        int start = nameEnd + 1;
        for (int i = 0; i < typeCount; ++i) {
            final int end = s.indexOf(8, start);
            // Every key resolved here passes through returnType, so after the loop it holds the
            // last one, which is the return type.
            returnType = resolveClass(Long.parseLong(s.substring(start, end), 36));
            if (i < parameterTypes.length) {
                parameterTypes[i] = returnType;
            }
            start = end + 1;
        }
        Class clazz = owner;
        // First pass: walks from the owner up its superclass chain, matching declared methods
        // exactly on name, return type and each parameter type. It stops at java.lang.Object.
        while (true) {
            final Method declaredMethod = findDeclaredMethod(clazz, name, returnType, parameterTypes.length, parameterTypes);
            if (declaredMethod != null) {
                HudIndicator.resolvedCache[index] = declaredMethod;
                return declaredMethod;
            }
            if (clazz.getName().equals("java.lang.Object")) {
                break;
            }
            clazz = clazz.getSuperclass();
            if (clazz == null) {
                resolveClass(260096778313348L);
                break;
            }
        }
        // Second pass: starts again at the owner and searches each class's interfaces, and their
        // superinterfaces through findMethod, at every step up the chain. This finds interface
        // methods that no class in the chain declares.
        Class clazz2 = owner;
        while (true) {
            final Class[] interfaces = clazz2.getInterfaces();
            if (interfaces != null) {
                for (int j = 0; j < interfaces.length; ++j) {
                    final Method method = findMethod(interfaces[j], name, returnType, parameterTypes.length, parameterTypes);
                    if (method != null) {
                        HudIndicator.resolvedCache[index] = method;
                        return method;
                    }
                }
            }
            if (clazz2.getName().equals("java.lang.Object")) {
                break;
            }
            clazz2 = clazz2.getSuperclass();
            if (clazz2 == null) {
                // Interfaces and primitives have no superclass, so the walk continues from the
                // class resolved from this fixed key instead of stopping on null.
                clazz2 = resolveClass(260096778313348L);
            }
        }
        // Reached only when both passes fail. The message lists the owner, return type, name and
        // parameter types in that order.
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        int k = 0;
        while (k < parameterTypes.length) {
            sb.append(parameterTypes[k].getName());
            if (++k < parameterTypes.length) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Matches by exact name and by identical type; inherited fields are not seen, because only the
     * declared fields of this class are read.
     */
    private static Field findDeclaredField(final Class clazz, final String s, final Class clazz2) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            if (declaredFields[i].getName().equals(s) && declaredFields[i].getType() == clazz2) {
                return declaredFields[i];
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(final Class clazz, final String s, final Class clazz2, final int count, final Class[] array) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; ++i) {
            if (declaredMethods[i].getName().equals(s) && declaredMethods[i].getReturnType() == clazz2) {
                final Class[] parameterTypes = declaredMethods[i].getParameterTypes();
                if (parameterTypes.length == count) {
                    int matched = 0;
                    // Counts how many parameter types match in order. The method matches only if
                    // all count positions agree, so a count of zero matches any method of that
                    // name and return type with no parameters.
                    while (matched < count && parameterTypes[matched] == array[matched]) {
                        ++matched;
                    }
                    if (matched >= count) {
                        return declaredMethods[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * The entry format is owner\bname\btype. The type key runs to the end of the string without a
     * trailing separator, which differs from the method format.
     */
    private static Field resolveField(final long key) {
        final int index = decodeIndex(key);
        final Object o = HudIndicator.resolvedCache[index];
        if (!(o instanceof String)) {
            return (Field)o;
        }
        final String s = HudIndicator.strings[index];
        final int ownerEnd = s.indexOf(8);
        final Class owner = resolveClass(Long.parseLong(s.substring(0, ownerEnd), 36));
        final int nameStart = ownerEnd + 1;
        final int nameEnd = s.indexOf(8, nameStart);
        final String name = s.substring(nameStart, nameEnd);
        final Class fieldType = resolveClass(Long.parseLong(s.substring(nameEnd + 1), 36));
        Class clazz = owner;
        // At each level the search checks the declared fields, then the interfaces recursively,
        // then moves to the superclass. The first match is cached in resolvedCache and returned.
        while (true) {
            final Field declaredField = findDeclaredField(clazz, name, fieldType);
            if (declaredField != null) {
                HudIndicator.resolvedCache[index] = declaredField;
                return declaredField;
            }
            final Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    final Field field = findField(interfaces[i], name, fieldType);
                    if (field != null) {
                        HudIndicator.resolvedCache[index] = field;
                        return field;
                    }
                }
            }
            if (clazz.getName().equals("java.lang.Object")) {
                break;
            }
            clazz = clazz.getSuperclass();
            if (clazz == null) {
                clazz = resolveClass(260096778313348L);
            }
        }
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
        throw new RuntimeException(sb.toString());
    }

    /**
     * Searches depth-first: this class's declared fields first, then each superinterface in
     * declaration order.
     */
    private static Field findField(final Class clazz, final String s, final Class clazz2) {
        final Field declaredField = findDeclaredField(clazz, s, clazz2);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field field = findField(interfaces[i], s, clazz2);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * The same depth-first search as findField, but over declared methods with exact signature
     * matching.
     */
    private static Method findMethod(final Class clazz, final String s, final Class clazz2, final int count, final Class[] array) {
        final Method declaredMethod = findDeclaredMethod(clazz, s, clazz2, count, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method method = findMethod(interfaces[i], s, clazz2, count, array);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * The unchecked cast lets any Throwable, including checked ones, escape without being
     * declared. Its return type lets callers write throw rethrow(...) so the compiler sees the
     * statement as terminating.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Looks up a static method of this class with dispatcherType() once and stores the handle in
     * cell 0. A failure is stored too, so every later call rethrows the same LinkageError.
     */
    private static MethodHandle dispatcherHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, MethodHandles.lookup().findStatic(HudIndicator.class, "", dispatcherType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError subtype
                // before they are stored.
                linked = CallSiteCache.keep(0, null, CallSiteCache.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, site, name and type come first, followed by the Object[] that bootstrap's
     * asCollector gathers the call arguments into.
     */
    private static MethodType dispatcherType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds the string site once and keeps it in cell 1. Each call then runs the site's current
     * target with the id and key and casts the result to String.
     */
    private static String linkedString(final int id, final long key) {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                // The bootstrap handle gets this class's lookup and the (int, long) -> String
                // type. linkSite rejects any site whose target type differs from that type.
                linked = CallSiteCache.keep(1, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        try {
            // invokeExact requires the target's type to be exactly (int, long) -> String, which
            // the check in linkSite ensures.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowChecked(thrown);
        }
    }

    /**
     * Same lazy pattern as dispatcherHandle, using cell 2 and the bootstrap signature.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(HudIndicator.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(2, null, CallSiteCache.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * id comes first and the long key last, which fits dispatch reading the key from the final
     * argument.
     */
    private static MethodType stringSiteType() {
        final Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Each cell holds either a value or the LinkageError raised while producing it; cells 0, 1 and
     * 2 are the dispatcher handle, the string site and the bootstrap handle.
     */
    private static final class CallSiteCache {

        final Object value;
        final LinkageError error;
        /**
         * The cells start as null, and the code below reads null as "not computed yet".
         */
        static final AtomicReferenceArray<CallSiteCache> cells;

        static {
            cells = new AtomicReferenceArray<CallSiteCache>(3);
        }

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only if the cell is still empty. When threads race, the first
         * stored result wins, and every caller gets that result back rather than its own.
         */
        static CallSiteCache keep(final int n, final Object o, final LinkageError ex) {
            CallSiteCache.cells.compareAndSet(n, null, new CallSiteCache(o, ex));
            return CallSiteCache.cells.get(n);
        }

        /**
         * Throws the stored error if there is one, so a failed link fails the same way on every
         * use.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap handle with the given arguments. It accepts the result only if it is
         * a CallSite whose target type equals array[2], the requested type.
         */
        static Object linkSite(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A non-CallSite result or a type mismatch throws a RuntimeException here. The
                // catch below wraps it in BootstrapMethodError.
                if (((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    return invokeWithArguments;
                }
                throw new WrongMethodTypeException();
            } catch (final Error error) {
                // Errors pass through unchanged; any other Throwable is wrapped in
                // BootstrapMethodError, a LinkageError, so linkedString can store it.
                throw error;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object linkConstant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception is mapped by type:
         * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
         * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError initCause = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                initCause = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                initCause = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                initCause = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the original exception's cause when it has one, and the
            // exception itself otherwise.
            initCause.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return initCause;
        }

        /**
         * The same unchecked rethrow trick as the outer rethrow: checked throwables from
         * invokeExact escape without being declared.
         */
        static <T extends Throwable> RuntimeException rethrowChecked(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
