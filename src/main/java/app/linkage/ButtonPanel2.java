/*
 * A fixed-size chat input button: submit sends the typed text through the registry and clears the
 * field, setActive swaps the label and toggles editing, and refresh draws an icon with a hover
 * colour. The rest links member access at run time. Call sites from createCallSite first run
 * bootstrapCall, which reads a packed long id from the last argument. It decodes and parses the
 * id's descriptor, resolves the class, field or method by reflection, rebinds the site to a direct
 * handle and performs the first call. The label and hint strings come from (int,long)String call
 * sites that LinkageCell builds once and keeps in five shared slots.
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

public class ButtonPanel2 extends ActionButton {
    private final GameScreen session;
    /**
     * Receives every chat message that submit sends.
     */
    private final Environment registry;
    /**
     * Static text that all instances share through getSharedText and setSharedText.
     */
    private static String sharedText;
    /**
     * One slot per member id, sized 5 in the static initializer. A String in a slot means the
     * member is not yet resolved. The first resolve call replaces it with the Class, Field or
     * Method found, and later calls return that object directly.
     */
    private static final Object[] resolvedCache;
    /**
     * Decoded descriptors, filled lazily by decodeIndex. A slot stays null until the id that
     * points to it is first decoded.
     */
    private static final String[] memberNames;

    @Override
    public void submit() {
        final String input = this.getInput();
        // Empty input is dropped without clearing the field or sending anything.
        if (input.isEmpty()) {
            return;
        }
        // The field is cleared before the send, so the input box is already empty when the
        // callback runs.
        this.setInput("");
        this.registry.sendChatMessage(input, (receiver, text) -> MessageUtil.sendChatMessage(receiver, null, text));
    }

    // The first character of the site name selects getter, setter, static access or the kind of method call.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String siteName, final MethodType methodType, final long id) {
        final char kind = siteName.charAt(0);
        Field resolvedField = null;
        Method resolvedMethod = null;
        try {
            MethodHandle methodHandle;
            // Field kinds are 'p' for an instance getter, 235 for an instance setter, 192 for a
            // static getter and 222 for a static setter. Every other kind resolves a method: 214
            // is virtual, 'F' is static, and any other kind is a special call with the declaring
            // class as caller.
            if (kind == 'p' || kind == 235 || kind == 192 || kind == 222) {
                resolvedField = resolveField(id);
                final Class<?> declaringClass = resolvedField.getDeclaringClass();
                final String name = resolvedField.getName();
                final Class<?> type = resolvedField.getType();
                if (kind == 'p') {
                    methodHandle = lookup.findGetter(declaringClass, name, type);
                }
                else if (kind == 235) {
                    methodHandle = lookup.findSetter(declaringClass, name, type);
                }
                else if (kind == 192) {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            else {
                resolvedMethod = resolveMethod(id);
                final Class<?> declaringClass = resolvedMethod.getDeclaringClass();
                final String name = resolvedMethod.getName();
                final MethodType targetType = MethodType.methodType(resolvedMethod.getReturnType(), resolvedMethod.getParameterTypes());
                if (kind == 214) {
                    methodHandle = lookup.findVirtual(declaringClass, name, targetType);
                }
                else if (kind == 'F') {
                    methodHandle = lookup.findStatic(declaringClass, name, targetType);
                }
                else {
                    methodHandle = lookup.findSpecial(declaringClass, name, targetType, declaringClass);
                }
            }
            // The call site passes the member id as a trailing long, so an ignored long is
            // appended to the handle. For example, a virtual (String,int)V handle at a
            // (String,int,long)V site becomes (String,int,long)V.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            // The message names the member if resolution got that far, or " null " otherwise. The
            // original exception is only copied as text and is not attached as the cause.
            sb.append(ex.getClass().getName()).append(" : ").append((resolvedField != null) ? resolvedField.toString() : ((resolvedMethod != null) ? resolvedMethod.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object bootstrapCall(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String siteName, final MethodType methodType, final Object[] arguments) {
        try {
            // The id is always the last collected argument and selects the descriptor slot.
            final MethodHandle handle = resolveHandle(lookup, mutableCallSite, siteName, methodType, (long)arguments[arguments.length - 1]);
            // After rebinding, later calls through this site go straight to the resolved handle
            // and skip resolution. explicitCastArguments adapts the handle's types to the site's
            // declared type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // The first call is served here by spreading the collected arguments back into the
            // handle.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable t) {
            // rethrow lets checked throwables escape unwrapped. The throw keyword only satisfies
            // the compiler.
            throw rethrow(t);
        }
    }

    /**
     * String entries mark slots 0, 2, 3 and 4 as unresolved and hold their encoded descriptors.
     * Slot 1 is filled in advance with int's Class and its name, so it never needs decoding.
     */
    private static void initNames() {
        ButtonPanel2.resolvedCache[0] = "";
        ButtonPanel2.resolvedCache[1] = Integer.TYPE;
        ButtonPanel2.memberNames[1] = "java/lang/Integer";
        ButtonPanel2.resolvedCache[2] = "";
        ButtonPanel2.resolvedCache[3] = "";
        ButtonPanel2.resolvedCache[4] = "";
    }

    /**
     * The descriptor holds the owner class id in base 36, a char 8 separator, the field name,
     * another char 8, and the field type's class id in base 36. For example, the id text "1a"
     * parses to 46. Both ids are resolved recursively through resolveClass.
     */
    private static Field resolveField(final long id) {
        final int index = decodeIndex(id);
        final Object cached = ButtonPanel2.resolvedCache[index];
        if (cached instanceof String) {
            final String descriptor = ButtonPanel2.memberNames[index];
            final int separator = descriptor.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            final int nameStart = separator + 1;
            final int nameEnd = descriptor.indexOf(8, nameStart);
            final String name = descriptor.substring(nameStart, nameEnd);
            final int typeStart = nameEnd + 1;
            final Class fieldType = resolveClass(Long.parseLong(descriptor.substring(typeStart), 36));
            // The search tries the class's own fields first, then its interfaces depth-first, and
            // then moves to the superclass, until java.lang.Object has been checked.
            Class current = owner;
            while (true) {
                final Field declaredField = findDeclaredField(current, name, fieldType);
                if (declaredField != null) {
                    // The found Field replaces the String in the slot, so this lookup runs only
                    // once per id.
                    ButtonPanel2.resolvedCache[index] = declaredField;
                    return declaredField;
                }
                final Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldInInterfaces = findFieldInInterfaces(interfaces[i], name, fieldType);
                        if (fieldInInterfaces != null) {
                            ButtonPanel2.resolvedCache[index] = fieldInInterfaces;
                            return fieldInInterfaces;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current != null) {
                    continue;
                }
                // When getSuperclass returns null, as it does for an interface owner, the walk
                // continues at the class resolved from this fixed id.
                current = resolveClass(267226099726768L);
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field)cached;
    }

    /**
     * Depth-first search of an interface and its super-interfaces. The first matching field wins.
     */
    private static Field findFieldInInterfaces(final Class clazz, final String name, final Class type) {
        final Field declaredField = findDeclaredField(clazz, name, type);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInInterfaces = findFieldInInterfaces(interfaces[i], name, type);
                if (fieldInInterfaces != null) {
                    return fieldInInterfaces;
                }
            }
        }
        return null;
    }

    public static void setSharedText(final String sharedText) {
        ButtonPanel2.sharedText = sharedText;
    }

    @Override
    public void setActive(final boolean active) {
        super.setActive(active);
        String label;
        if (active) {
            // Both labels use the same long key and differ only in the int argument and the call
            // site used.
            label = decodeText(4003, 319101204720559L);
        }
        else {
            label = decodeAlt(4004, 319101204720559L);
        }
        this.setLabel(label);
        // The text field can be edited only while the button is active.
        this.getTextField().setEditable(active);
    }

    /**
     * Matches the name, the exact return type and each parameter type by identity, so a subtype or
     * boxed type does not match. The order of getDeclaredMethods decides which method wins if
     * several match.
     */
    private static Method findDeclaredMethod(final Class clazz, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int length = declaredMethods.length, i = 0; i < length; ++i) {
            final Method method = declaredMethods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                final Class[] methodParameterTypes = method.getParameterTypes();
                if (methodParameterTypes.length == parameterCount) {
                    boolean matches = true;
                    for (int j = 0; j < parameterCount; ++j) {
                        if (methodParameterTypes[j] != parameterTypes[j]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    // Decrypts the stored descriptor for the id once, using a key taken from the id's bits.
    private static int decodeIndex(final long id) {
        // The slot index is the id's bits from bit 46 upward.
        final int index = (int)(id >>> 46);
        // Decoding happens at most once per slot. The call also returns early if the slot is
        // already resolved and no longer holds a String.
        if (ButtonPanel2.memberNames[index] != null) {
            return index;
        }
        final Object cached = ButtonPanel2.resolvedCache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        // The six bits starting at bit 42 pick one of 64 shift amounts from the table below.
        // Selector 63 falls to the default.
        final int selector = (int)(id >>> 42 & 0x3FL);
        int shift = 0;
        int offset;
        switch (selector) {
            case 0:
                offset = 45;
                break;
            case 1:
                offset = 24;
                break;
            case 2:
                offset = 5;
                break;
            case 3:
                offset = 12;
                break;
            case 4:
                offset = 8;
                break;
            case 5:
                offset = 16;
                break;
            case 6:
                offset = 52;
                break;
            case 7:
                offset = 40;
                break;
            case 8:
                offset = 60;
                break;
            case 9:
                offset = 14;
                break;
            case 10:
                offset = 57;
                break;
            case 11:
                offset = 2;
                break;
            case 12:
                offset = 49;
                break;
            case 13:
                offset = 31;
                break;
            case 14:
                offset = 15;
                break;
            case 15:
                offset = 20;
                break;
            case 16:
                offset = 56;
                break;
            case 17:
                offset = 27;
                break;
            case 18:
                offset = 13;
                break;
            case 19:
                offset = 23;
                break;
            case 20:
                offset = 33;
                break;
            case 21:
                offset = 22;
                break;
            case 22:
                offset = 17;
                break;
            case 23:
                offset = 48;
                break;
            case 24:
                offset = 25;
                break;
            case 25:
                offset = 11;
                break;
            case 26:
                offset = 28;
                break;
            case 27:
                offset = 30;
                break;
            case 28:
                offset = 53;
                break;
            case 29:
                offset = 39;
                break;
            case 30:
                offset = 37;
                break;
            case 31:
                offset = 29;
                break;
            case 32:
                offset = 18;
                break;
            case 33:
                offset = 26;
                break;
            case 34:
                offset = 62;
                break;
            case 35:
                offset = 59;
                break;
            case 36:
                offset = 32;
                break;
            case 37:
                offset = 63;
                break;
            case 38:
                offset = 38;
                break;
            case 39:
                offset = 42;
                break;
            case 40:
                offset = 43;
                break;
            case 41:
                offset = 58;
                break;
            case 42:
                offset = 34;
                break;
            case 43:
                offset = 10;
                break;
            case 44:
                offset = 47;
                break;
            case 45:
                offset = 50;
                break;
            case 46:
                offset = 35;
                break;
            case 47:
                offset = 41;
                break;
            case 48:
                offset = 54;
                break;
            case 49:
                offset = 6;
                break;
            case 50:
                offset = 19;
                break;
            case 51:
                offset = 1;
                break;
            case 52:
                offset = 4;
                break;
            case 53:
                offset = 51;
                break;
            case 54:
                offset = 7;
                break;
            case 55:
                offset = 46;
                break;
            case 56:
                offset = 55;
                break;
            case 57:
                offset = 61;
                break;
            case 58:
                offset = 44;
                break;
            case 59:
                offset = 0;
                break;
            case 60:
                offset = 9;
                break;
            case 61:
                offset = 36;
                break;
            case 62:
                offset = 21;
                break;
            default:
                offset = 3;
                break;
        }
        shift = offset;
        final int[] key = new int[6];
        // The low 42 bits give six 7-bit groups, most significant first. Each group has the shift
        // subtracted modulo 128. For example, a group of 10 with a shift of 45 gives 10 - 45 + 128
        // = 93.
        for (int i = 0; i < 6; ++i) {
            int value = (int)(id >>> 7 * (5 - i) & 0x7FL) - shift;
            if (value < 0) {
                value += 128;
            }
            key[i] = value;
        }
        final char[] charArray = ((String)cached).toCharArray();
        // Each char is XORed with the key values in turn, cycling through all six. Char 7 uses
        // key[1]. The first zero key value ends the loop, and the remaining chars stay as they
        // are.
        for (int j = 0; j < charArray.length; ++j) {
            final int keyValue = key[j % key.length];
            if (keyValue == 0) {
                break;
            }
            charArray[j] ^= (char)keyValue;
        }
        // resolvedCache still holds its String, so the resolve methods still treat the member as
        // pending.
        ButtonPanel2.memberNames[index] = new String(charArray);
        return index;
    }

    /**
     * Depth-first search of an interface tree for a method. The first match wins.
     */
    private static Method findMethodInInterfaces(final Class clazz, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        final Method declaredMethod = findDeclaredMethod(clazz, name, returnType, parameterCount, parameterTypes);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodInInterfaces = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (methodInInterfaces != null) {
                    return methodInInterfaces;
                }
            }
        }
        return null;
    }

    public static String getSharedText() {
        return ButtonPanel2.sharedText;
    }

    public ButtonPanel2(final GameScreen session, final Environment registry) {
        // The label comes from the constant table, and the hint is fetched through the decodeHint
        // call site.
        super(Constants.lookupString(4001));
        this.getTextField().setHint(decodeHint(4002, 319101204720559L));
        this.setSelected(false);
        this.session = session;
        this.registry = registry;
        // Input is limited to 255 characters.
        this.setMaxLength(255);
        setTextColor(Palette.inputText);
    }

    @Override
    public double getSpacing() {
        return 0.0;
    }

    /** The icon fills the field's height less a unit above and below. */
    public double getIconSize() {
        return this.getHeight() - 2.0;
    }

    @Override
    public double getHeight() {
        // The fixed height gives getIconSize a value of 21.
        return 23.0;
    }

    @Override
    public void refresh() {
        super.refresh();
        // The icon sits one unit below the top, matching the margin taken off in getIconSize.
        RenderUtils.drawIcon(this.getX(), this.getY() + 1.0, this.getIconSize(), Palette.iconColor);
        if (this.isHovered()) {
            this.setColor(Palette.highlightColor);
        }
        else {
            // Without hover, the colour is white at alpha 102 out of 255, about 40 percent.
            this.setColor(new Color(255, 255, 255, 102));
        }
    }

    /**
     * The descriptor has the same layout as a field descriptor, except that after the name each
     * class id ends with a char 8. The last id is the return type and the ids before it are the
     * parameter types.
     */
    private static Method resolveMethod(final long id) {
        final int index = decodeIndex(id);
        final Object cached = ButtonPanel2.resolvedCache[index];
        if (cached instanceof String) {
            final String descriptor = ButtonPanel2.memberNames[index];
            final int separator = descriptor.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            final int nameStart = separator + 1;
            final int nameEnd = descriptor.indexOf(8, nameStart);
            final String name = descriptor.substring(nameStart, nameEnd);
            // typeCount ends equal to the number of separators after the name. For two parameters
            // plus a return type there are three separators, so typeCount is 3 and parameterTypes
            // has length 2.
            int typeCount = -1;
            int position = nameEnd;
            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            final Class[] parameterTypes = new Class[typeCount - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            // Each id is parsed into returnType in turn, so the last one stays as the return type.
            // Earlier ones are also stored as parameters.
            for (int i = 0; i < typeCount; ++i) {
                final int end = descriptor.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (i < parameterTypes.length) {
                    parameterTypes[i] = returnType;
                }
                start = end + 1;
            }
            // The first pass walks the superclass chain checking declared methods only. A method
            // declared in a class therefore wins over one inherited from an interface.
            Class current = owner;
            while (true) {
                final Method declaredMethod = findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes);
                if (declaredMethod != null) {
                    ButtonPanel2.resolvedCache[index] = declaredMethod;
                    return declaredMethod;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current != null) {
                    continue;
                }
                resolveClass(267226099726768L);
                break;
            }
            // The second pass checks each class's interfaces recursively, again walking up the
            // superclass chain.
            current = owner;
            while (true) {
                final Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Method methodInInterfaces = findMethodInInterfaces(interfaces[j], name, returnType, parameterTypes.length, parameterTypes);
                        if (methodInInterfaces != null) {
                            ButtonPanel2.resolvedCache[index] = methodInInterfaces;
                            return methodInInterfaces;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current != null) {
                    continue;
                }
                current = resolveClass(267226099726768L);
            }
            final StringBuffer sb = new StringBuffer();
            // The failure text lists the owner, the return type, the name and the comma-separated
            // parameter types.
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int parameter = 0;
            int count = parameterTypes.length;
            while (parameter < count) {
                sb.append(parameterTypes[parameter].getName());
                if (++parameter < count) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)cached;
    }

    /**
     * A pending slot is loaded with Class.forName on its decoded name and then cached. Slot 1
     * already holds int's Class and is returned as is.
     */
    private static Class resolveClass(final long id) {
        final int index = decodeIndex(id);
        final Object cached = ButtonPanel2.resolvedCache[index];
        try {
            Class clazz;
            if (cached instanceof String) {
                clazz = Class.forName(ButtonPanel2.memberNames[index]);
                ButtonPanel2.resolvedCache[index] = clazz;
            }
            else {
                clazz = (Class)cached;
            }
            return clazz;
        }
        catch (Exception ex) {
            // Only the exception's text is kept, not the exception itself.
            throw new RuntimeException(ex.toString());
        }
    }

    private static CallSite createCallSite(final MethodHandles.Lookup lookup, final String siteName, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // The initial target is the handle from bootstrapCallHandle, with the lookup, this
            // site, the name and the type bound as leading arguments. The call's own arguments are
            // collected into an Object[] sized to the site's parameter count, so the first call
            // runs bootstrapCall.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapCallHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, siteName, methodType), methodType));
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            // The failure names the site and its type, and keeps the cause.
            sb.append("").append(" : ").append(siteName).append(" : ").append(methodType.toString());
            throw new RuntimeException(sb.toString(), ex);
        }
        return mutableCallSite;
    }

    /**
     * Returns the first declared field whose name matches and whose type is identical to the given
     * type.
     */
    private static Field findDeclaredField(final Class clazz, final String name, final Class type) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int length = declaredFields.length, i = 0; i < length; ++i) {
            final Field field = declaredFields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    @Override
    public double getWidth() {
        return 100.0;
    }

    @Override
    public double getPreferredWidth() {
        // Delegates to the superclass unchanged, although getWidth is fixed at 100.
        return super.getPreferredWidth();
    }

    private static RenderException passThrough(final RenderException ex) {
        return ex;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    private static String decodeText(final int n, final long key) {
        // Cell 0 holds this method's call site. It is built on first use by invoking the handle
        // from createCallSiteHandle with a lookup, a name and the (int,long)String type.
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(0, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                // A LinkageError is stored instead, so every later call rethrows the same error
                // rather than retrying.
                linkageCell = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which the arguments and the cast
            // supply.
            return (String) ((CallSite)linkageCell.get()).getTarget().invokeExact(n, key);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Cell 1 caches a static handle of this class typed by createCallSiteType. Reflective failures
     * are stored as the matching LinkageError.
     */
    private static MethodHandle createCallSiteHandle() {
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ButtonPanel2.class, "", createCallSiteType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    private static MethodType createCallSiteType() {
        final Class[] array = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, array);
    }

    private static MethodType decodeType() {
        final Class[] array = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, array);
    }

    private static String decodeAlt(final int n, final long key) {
        // Same pattern as decodeText, but it uses cell 2.
        LinkageCell linkageCell = LinkageCell.cells.get(2);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(2, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite)linkageCell.get()).getTarget().invokeExact(n, key);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeHint(final int n, final long key) {
        // Same pattern as decodeText, but it uses cell 3.
        LinkageCell linkageCell = LinkageCell.cells.get(3);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(3, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite)linkageCell.get()).getTarget().invokeExact(n, key);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Cell 4 caches the static handle typed by bootstrapCallType, which createCallSite binds into
     * each new site.
     */
    private static MethodHandle bootstrapCallHandle() {
        LinkageCell linkageCell = LinkageCell.cells.get(4);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(4, MethodHandles.lookup().findStatic(ButtonPanel2.class, "", bootstrapCallType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkageCell = LinkageCell.keep(4, null, LinkageCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    private static MethodType bootstrapCallType() {
        final Class[] array = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, array);
    }

    static {
        // Both arrays must exist before initNames writes into them.
        resolvedCache = new Object[5];
        memberNames = new String[5];
        initNames();
        // A value already set is replaced during class initialization.
        if (getSharedText() != null) {
            setSharedText("");
        }
    }

    // Links each call site lazily and keeps the result, or the linkage error, for later calls.
    private static final class LinkageCell
    {
        /**
         * One slot for each of cells 0 to 4. A slot is null until its first linkage attempt.
         */
        static final AtomicReferenceArray<LinkageCell> cells;
        /**
         * Exactly one of value and error is meant to be used. get checks error first.
         */
        final Object value;
        final LinkageError error;
        
        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet from null means the first cell stored wins. Concurrent callers all get
         * back the stored cell, which may be another thread's.
         */
        static LinkageCell keep(final int cell, final Object value, final LinkageError linkageError) {
            LinkageCell.cells.compareAndSet(cell, null, new LinkageCell(value, linkageError));
            return LinkageCell.cells.get(cell);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes the bootstrap handle and requires a CallSite whose target type equals array[2],
         * the requested MethodType. Errors pass through, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object made = methodHandle.invokeWithArguments(array);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Accepted only if the handle takes at least two parameters and the first is a
                // Lookup. The result is then passed through an identity handle for the class in
                // array[2].
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching Error, and anything
         * else maps to IncompatibleClassChangeError. The cause is set to the exception's cause, or
         * to the exception itself.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            cells = new AtomicReferenceArray<LinkageCell>(5);
        }
    }
}
