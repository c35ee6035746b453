/*
 * Defines a draggable UI badge that draws an optional icon and a text label, and holds a DotWidget
 * at its right edge whose action runs an optional listener and then disables the parent's module
 * class. The rest of the class is a static runtime that links call sites lazily. bootstrapCallSite
 * installs a MutableCallSite whose first call goes through a handle shaped like dispatch. That
 * handle reads a long linkage key from the last argument, resolves it to a field or method through
 * decodeEntry and the shared cache and strings arrays, and retargets the site to a direct handle.
 * CallSiteLinkage keeps one-time link results in three atomic cells shared by getBootstrapHandle,
 * getStringDecoderHandle and decodeString.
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

import org.jetbrains.annotations.Nullable;

public class TextBadge extends MovableEntity {

    /**
     * When null, render draws no icon and the text starts at the 5-unit left padding instead of
     * 18.
     */
    @Nullable
    private String icon;

    private String text;

    /**
     * Multiplies the 8-unit icon size in both directions, so 1.5 draws a 12 by 12 icon; it is
     * narrowed from the constructor's double.
     */
    private float scale;

    /**
     * Created once in the constructor and repositioned on every render call, so it follows the
     * badge when it moves or is resized.
     */
    private DotWidget spinner;

    /**
     * Read when the spinner action fires, not captured at construction, so a listener set later
     * with setListener still runs.
     */
    @Nullable
    private Task2 listener;

    /**
     * Creates a new text badge.
     *
     * @param parent parent node
     * @param icon   badge icon
     * @param text   badge text
     */
    public TextBadge(DragNode parent, String icon, String text) {
        // A scale of 1 makes the icon 8 by 8 units.
        this(parent, icon, text, 1);
    }

    /**
     * Creates a new text badge.
     *
     * @param parent parent node
     * @param icon   badge icon
     * @param text   badge text
     * @param scale  icon scale
     */
    public TextBadge(DragNode parent, @Nullable String icon, String text, double scale) {
        super(parent);
        // The label comes from decodeString, which builds and caches its call site in cell 0 on
        // first use.
        this.spinner = new DotWidget(decodeString(10114, 330847808620495L), 1.5d);
        // The action runs the listener first and then disables the module, so a listener still
        // sees the module enabled.
        this.spinner.setAction(() -> {
            if (this.listener != null) this.listener.run();

            // Passes the parent's runtime class, not this badge's, so the module tied to the
            // parent node is the one switched off.
            AppContext2.setModuleEnabled(parent.getClass(), false);
        });

        this.scale = (float) scale;
        this.icon = icon;
        this.text = text;

        addChildren(new Component2[]{this.spinner});
    }

    @Override
    public void render() {
        // Draws text and icon in the foreground colour, then places the spinner for this frame.
        TextRenderer tp = getRenderer(0.9d);
        Color c = Palette.foreground;

        // The text y is the vertical centre minus half of getStringWidth(text); for example y 100,
        // height 20 and width 30 give 100 + 10 - 15 = 95.
        double ys = getY() + getHeight() / 2.f - tp.getStringWidth(this.text) / 2.d;
        if (this.icon != null) {
            // Centres the icon vertically: with scale 1 the icon height is 8, so y 100 and height
            // 20 give 100 + 10 - 4 = 106.
            double yi = getY() + getHeight() / 2.f - 8 * this.scale / 2.f;

            // With an icon, the text starts at x + 18, to the right of the 8-unit icon drawn from
            // x + 5.
            tp.drawStringPacked(this.text, getX() + 10.f + 8, ys, c);
            Notifications.drawTextCentered(c, (float) getX() + 5.f, (float) yi, this.icon, 8 * this.scale, 8 * this.scale, false);
        } else {
            tp.drawStringPacked(this.text, getX() + 5.f, ys, c);
        }

        // The spinner is placed 15.5 units in from the right edge and spans the full height; for
        // example x 0 and width 100 put it at 84.5.
        this.spinner.setX(getX() + getWidth() - 7.5f - 8);
        this.spinner.setY(getY());
        this.spinner.setHeight(getHeight());
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns this so the call can be chained after the constructor; passing null removes the
     * listener.
     */
    public TextBadge setListener(@Nullable Task2 listener) {
        this.listener = listener;
        return this;
    }

    // GETTERS
    public DotWidget getSpinner() {
        return spinner;
    }

    /**
     * Decoded descriptors, indexed like cache; a null slot means decodeEntry has not yet produced
     * text for that index.
     */
    private static final String[] strings = new String[5];
    /**
     * Each slot starts as a String or a Class, and resolution replaces String slots with the
     * resolved Class, Field or Method so later lookups skip parsing.
     */
    private static final Object[] cache = new Object[5];

    static {
        // Must run before any linkage call, because every resolver reads cache and strings.
        initCache();
    }

    private static void initCache() {
        Object[] entries = cache;
        entries[0] = "";
        // Slot 1 holds a Class from the start, so resolveClass returns it directly, and the
        // non-null strings[1] makes decodeEntry skip decoding for this index.
        entries[1] = int.class;
        strings[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    /**
     * Depth-first search of the interface and then each superinterface in getInterfaces order; the
     * first exact match wins, and null means none was found.
     */
    private static Method findInterfaceMethod(Class iface, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method result = findDeclaredMethod(iface, methodName, returnType, paramCount, paramTypes);
        if (result != null) return result;
        Class[] parents = iface.getInterfaces();
        if (parents != null) {
            for (int i = 0; i < parents.length; i++) {
                result = findInterfaceMethod(parents[i], methodName, returnType, paramCount, paramTypes);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Builds a site of the requested type whose first target collects all call arguments into an
     * Object[] and calls the handle from getBootstrapHandle with lookup, site, name and type
     * prepended. That handle has invokeType's shape, the same as dispatch's parameters.
     */
    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String invokedName, final MethodType invokedType) {
        MutableCallSite callSite = new MutableCallSite(invokedType);
        try {
            MethodHandle nativeBsm = getBootstrapHandle()
                    .asCollector(Object[].class, invokedType.parameterCount());
            // explicitCastArguments adapts the collector's Object return and parameters back to
            // invokedType, because MutableCallSite.setTarget accepts only a handle of the site's
            // exact type.
            callSite.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(nativeBsm, 0, lookup, callSite, invokedName, invokedType),
                    invokedType));
        } catch (Exception e) {
            // Any failure while building the first target is wrapped with the invoked name and
            // type, so a linkage error names the call it came from.
            throw new RuntimeException("" +
                    " : " + invokedName +
                    " : " + invokedType.toString(), e);
        }
        return callSite;
    }

    /**
     * Resolves the real target on the first call, retargets the site so later calls go straight to
     * it, and finishes the current call by spreading args into the resolved handle. Because
     * resolveHandle appends a dropped long parameter, the trailing key argument is accepted and
     * ignored.
     */
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite callSite, String invokedName, MethodType invokedType, Object[] args) {
        try {
            // the last argument carries the linkage key of the target
            MethodHandle mh = resolveHandle(lookup, callSite, invokedName, invokedType, (Long) args[args.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, invokedType));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // Rethrows the original throwable, checked or not, without wrapping, so callers see
            // the target's own exception.
            throw sneakyThrow(t);
        }
    }

    /**
     * Loads the class named by the decoded strings slot the first time and stores the Class in
     * cache, so later calls for the same index return it without Class.forName. A load failure
     * keeps only the exception's text in the new RuntimeException.
     */
    private static Class resolveClass(long linkage) {
        int decoded = decodeEntry(linkage);
        Object entry = cache[decoded];
        if (entry instanceof String) {
            try {
                entry = Class.forName(strings[decoded]);
                cache[decoded] = entry;
                return (Class) entry;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        } else {
            return (Class) entry;
        }
    }

    /**
     * The first character of invokedName picks the handle kind: 'a' instance getter, 'o' instance
     * setter, 'Æ' static getter, 'Í' static setter, and for methods 'Ò' virtual, '£' static, and
     * any other character a special call with the owner as caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mcs, String invokedName, MethodType invokedType, long linkage) {
        Field f = null;
        Method m = null;
        char type = invokedName.charAt(0);
        MethodHandle mh;
        try {
            if (type == 'a' || type == 'o' || type == 'Æ' || type == 'Í') {
                f = resolveField(linkage);
                Class owner = f.getDeclaringClass();
                String name = f.getName();
                Class fieldType = f.getType();
                if (type == 'a') mh = lookup.findGetter(owner, name, fieldType);
                else if (type == 'o') mh = lookup.findSetter(owner, name, fieldType);
                else if (type == 'Æ') mh = lookup.findStaticGetter(owner, name, fieldType);
                else mh = lookup.findStaticSetter(owner, name, fieldType);
            } else {
                m = findMethodByKey(linkage);
                Class owner = m.getDeclaringClass();
                String name = m.getName();
                MethodType mType =
                        MethodType.methodType(
                                m.getReturnType(),
                                m.getParameterTypes());
                if (type == 'Ò') mh = lookup.findVirtual(owner, name, mType);
                else if (type == '£') mh = lookup.findStatic(owner, name, mType);
                else mh = lookup.findSpecial(owner, name, mType, owner);
            }
            // Inserts an ignored long parameter at the last position of the site type; for
            // example, for a site of type (Object, int, long) a handle taking (Object, int) gains
            // a long at index 2.
            return MethodHandles.dropArguments(mh, invokedType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the field or method if resolution got that far, and " null " if
            // the failure came while resolving the key itself.
            throw new RuntimeException(e.getClass().getName() + " : " + (f != null ? f.toString() : (m != null ? m.toString() : " null ")) + " : " + e.toString());
        }
    }

    /**
     * The bits from 46 up are the slot index and are returned unchanged; an index of 5 or more
     * throws ArrayIndexOutOfBoundsException. Text is decoded only while strings[index] is null and
     * cache[index] is still a String, and the result is stored so each index is decoded once.
     */
    private static int decodeEntry(long linkage){
        int key0 = (int) (linkage >>> 46);
        if (strings[key0] == null) {
            Object o = cache[key0];
            // check hasn't been decoded yet
            if (o instanceof String) {
                // Bits 42 to 47 select key1 from the table below; the value 63 has no case, so
                // key1 keeps its default of 37.
                int XOR = (int) (linkage >>> 42 & 63L);

                int key1 = 37;
                switch (XOR) {
                    case 0:
                        key1 = 60;
                        break;
                    case 1:
                        key1 = 57;
                        break;
                    case 2:
                        key1 = 36;
                        break;
                    case 3:
                        key1 = 7;
                        break;
                    case 4:
                        key1 = 23;
                        break;
                    case 5:
                        key1 = 33;
                        break;
                    case 6:
                        key1 = 21;
                        break;
                    case 7:
                        key1 = 63;
                        break;
                    case 8:
                        key1 = 56;
                        break;
                    case 9:
                        key1 = 16;
                        break;
                    case 10:
                        key1 = 62;
                        break;
                    case 11:
                        key1 = 30;
                        break;
                    case 12:
                        key1 = 42;
                        break;
                    case 13:
                        key1 = 18;
                        break;
                    case 14:
                        key1 = 32;
                        break;
                    case 15:
                        key1 = 11;
                        break;
                    case 16:
                        key1 = 48;
                        break;
                    case 17:
                        key1 = 0;
                        break;
                    case 18:
                        key1 = 2;
                        break;
                    case 19:
                        key1 = 25;
                        break;
                    case 20:
                        key1 = 35;
                        break;
                    case 21:
                        key1 = 8;
                        break;
                    case 22:
                        key1 = 49;
                        break;
                    case 23:
                        key1 = 38;
                        break;
                    case 24:
                        key1 = 31;
                        break;
                    case 25:
                        key1 = 3;
                        break;
                    case 26:
                        key1 = 13;
                        break;
                    case 27:
                        key1 = 14;
                        break;
                    case 28:
                        key1 = 5;
                        break;
                    case 29:
                        key1 = 24;
                        break;
                    case 30:
                        key1 = 45;
                        break;
                    case 31:
                        key1 = 59;
                        break;
                    case 32:
                        key1 = 22;
                        break;
                    case 33:
                        key1 = 53;
                        break;
                    case 34:
                        key1 = 58;
                        break;
                    case 35:
                        key1 = 4;
                        break;
                    case 36:
                        key1 = 10;
                        break;
                    case 37:
                        key1 = 9;
                        break;
                    case 38:
                        key1 = 1;
                        break;
                    case 39:
                        key1 = 43;
                        break;
                    case 40:
                        key1 = 39;
                        break;
                    case 41:
                        key1 = 27;
                        break;
                    case 42:
                        key1 = 34;
                        break;
                    case 43:
                        key1 = 41;
                        break;
                    case 44:
                        key1 = 52;
                        break;
                    case 45:
                        key1 = 61;
                        break;
                    case 46:
                        key1 = 20;
                        break;
                    case 47:
                        key1 = 46;
                        break;
                    case 48:
                        key1 = 28;
                        break;
                    case 49:
                        key1 = 19;
                        break;
                    case 50:
                        key1 = 44;
                        break;
                    case 51:
                        key1 = 15;
                        break;
                    case 52:
                        key1 = 17;
                        break;
                    case 53:
                        key1 = 6;
                        break;
                    case 54:
                        key1 = 40;
                        break;
                    case 55:
                        key1 = 29;
                        break;
                    case 56:
                        key1 = 26;
                        break;
                    case 57:
                        key1 = 50;
                        break;
                    case 58:
                        key1 = 12;
                        break;
                    case 59:
                        key1 = 55;
                        break;
                    case 60:
                        key1 = 54;
                        break;
                    case 61:
                        key1 = 47;
                        break;
                    case 62:
                        key1 = 51;
                        break;
                }

                // Splits bits 0 to 41 into six 7-bit fields, highest first, and subtracts key1
                // with wraparound into 0 to 127; for example a field of 5 with key1 60 gives -55,
                // stored as 73.
                int[] keys = new int[6];
                for (int i = 0; i < 6; i++) {
                    int decoded = ((int) ((linkage >>> (7 * (5 - i)) & 127))) - key1;
                    keys[i] = decoded < 0 ? decoded + 128 : decoded;
                }

                char[] text = ((String) o).toCharArray();
                // The six keys repeat every six characters, so character 7 uses keys[1].
                for (int i = 0; i < text.length; i++) {
                    int key = keys[i % keys.length];
                    // A zero key ends the pass, and the remaining characters are left as they are.
                    if (key == 0) break;
                    text[i] ^= key;
                }

                strings[key0] = new String(text);
            }
        }
        return key0;
    }

    /**
     * The standard bootstrap shape (Lookup, String, MethodType) returning CallSite, the same
     * parameters bootstrapCallSite takes.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Cell 2 holds the bootstrap handle or the error from finding it; the first value stored wins,
     * and a stored error is thrown again on every later call.
     */
    private static MethodHandle getBootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2,
                        MethodHandles.lookup().findStatic(TextBadge.class, "", invokeType()),
                        null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Matches dispatch's parameter list and its Object return.
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class,
                MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * The descriptor reads owner key in base 36, '\b', field name, '\b', type key in base 36; for
     * example "a\bcount\bb" gives owner key 10, name count and type key 11. The search checks
     * declared fields, then the interfaces recursively, then moves to the superclass, and stops
     * with an exception at java.lang.Object.
     */
    private static Field resolveField(long linkage) {
        int decoded = decodeEntry(linkage);
        Object entry = cache[decoded];
        if (entry instanceof String) {
            String entryString = strings[decoded];
            int fieldNameEnd = entryString.indexOf('\b');
            Class fieldOwner = resolveClass(Long.parseLong(entryString.substring(0, fieldNameEnd), 36));
            int fieldTypeStart = fieldNameEnd + 1;
            fieldNameEnd = entryString.indexOf('\b', fieldTypeStart);
            String fieldName = entryString.substring(fieldTypeStart, fieldNameEnd);
            int fieldTypeEnd = fieldNameEnd + 1;
            Class fieldType = resolveClass(Long.parseLong(entryString.substring(fieldTypeEnd), 36));

            Class structure = fieldOwner;
            do {
                Field f = findDeclaredField(structure, fieldName, fieldType);
                if (f != null) {
                    // Caching the Field replaces the String slot, so the next call takes the else
                    // branch without parsing.
                    cache[decoded] = f;
                    return f;
                }
                Class[] interfaces = structure.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        f = findInterfaceField(interfaces[i], fieldName, fieldType);
                        if (f != null) {
                            cache[decoded] = f;
                            return f;
                        }
                    }
                }
                // The check compares class names, and it comes after the fields of Object itself
                // have been searched.
                if (structure.getName().equals("java.lang.Object")) {
                    StringBuffer error = new StringBuffer();
                    error.append("NoSuchFieldException in ").append(fieldOwner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(error.toString());
                }
                structure = structure.getSuperclass();
                // An owner with no superclass, such as an interface, continues the search from the
                // class resolveClass returns for this fixed key.
                if (structure == null) structure = resolveClass(242003008168730L);

            } while (true);
        } else {
            return (Field) entry;
        }
    }

    /**
     * The same recursive interface-then-superinterface order as findInterfaceMethod, applied to
     * fields.
     */
    private static Field findInterfaceField(Class iface, String fieldName, Class fieldType) {
        Field result = findDeclaredField(iface, fieldName, fieldType);
        if (result != null) return result;
        Class[] parents = iface.getInterfaces();
        if (parents != null) {
            for (int i = 0; i < parents.length; i++) {
                result = findInterfaceField(parents[i], fieldName, fieldType);
                if (result != null) return result;
            }
        }
        return null;
    }

    private static Method findMethodByKey(long linkage) {
        // {owner}{separator}{methodName}{separator}{param}{separator}...{returnType}{separator}
        // classes are given as base 36 linkage keys

        int indexKey = decodeEntry(linkage);
        Object entry = cache[indexKey];
        if (entry instanceof String) {
            String entryString = strings[indexKey];

            // Separator counting starts at the separator after the name. For "o\bm\bp\bq\br\b" it
            // finds three type entries, so p and q become parameters and r the return type.
            char separator = 8;
            int separatorIndex = entryString.indexOf(separator);
            Class ownerClass = resolveClass(Long.parseLong(entryString.substring(0, separatorIndex), 36));
            int nameIndex = separatorIndex + 1;
            separatorIndex = entryString.indexOf(separator, nameIndex);
            String methodName = entryString.substring(nameIndex, separatorIndex);

            // count separators to find length of Class[]
            int separatorCount = -1;
            int scanIndex = separatorIndex;
            do {
                separatorCount++;
            } while ((scanIndex = entryString.indexOf(separator, ++scanIndex)) > -1);

            // Every type key is resolved in order, and the last one is stored only in returnClass,
            // never in paramClasses.
            Class[] paramClasses = new Class[separatorCount - 1];
            Class returnClass = null;

            int startIndex = separatorIndex + 1;
            for (int i = 0; i < separatorCount; i++) {
                separatorIndex = entryString.indexOf(separator, startIndex);
                returnClass = resolveClass(Long.parseLong(entryString.substring(startIndex, separatorIndex), 36));
                if (i < paramClasses.length) paramClasses[i] = returnClass;
                startIndex = separatorIndex + 1;
            }

            // first find and cache then return
            Class lookupClass = ownerClass;
            // The first pass walks the superclass chain by declared methods and ends at
            // java.lang.Object or when the chain runs out.
            Method m = findDeclaredMethod(lookupClass, methodName, returnClass, paramClasses.length, paramClasses);
            while (m == null) {
                if (lookupClass.getName().equals("java.lang.Object")) {
                    break;
                }
                lookupClass = lookupClass.getSuperclass();
                if (lookupClass == null) {
                    resolveClass(242003008168730L);
                    break;
                }
                m = findDeclaredMethod(lookupClass, methodName, returnClass, paramClasses.length, paramClasses);
            }

            if (m != null) {
                cache[indexKey] = m;
                return m;
            }

            // The second pass searches the interfaces at each level of the chain, and a null
            // superclass continues from the class for the fixed key.
            lookupClass = ownerClass;
            outer:
            while (true) {
                Class[] interfaces = lookupClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        m = findInterfaceMethod(interfaces[i], methodName, returnClass, paramClasses.length, paramClasses);
                        if (m != null) break outer;
                    }
                }
                if (lookupClass.getName().equals("java.lang.Object")) {
                    break;
                }
                lookupClass = lookupClass.getSuperclass();
                if (lookupClass == null) {
                    lookupClass = resolveClass(242003008168730L);
                }
            }

            if (m != null) {
                cache[indexKey] = m;
                return m;
            } else {
                // The message lists owner, return type, name and parameter types in the order they
                // were parsed.
                StringBuffer error = new StringBuffer();
                error.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnClass.getName()).append(' ').append(methodName).append('(');
                for (int i = 0; i < paramClasses.length; i++) {
                    error.append(paramClasses[i].getName());
                    if ((i + 1) < paramClasses.length) {
                        error.append(", ");
                    }
                }
                error.append(')');

                throw new RuntimeException(error.toString());
            }
        } else {
            return (Method) entry;
        }
    }

    /**
     * Matching needs the same name, the identical return Class, the same parameter count and
     * identical parameter Classes; a subtype does not match. The first such method in
     * getDeclaredMethods order is returned.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] mTypes = m.getParameterTypes();
                if (mTypes.length == paramCount) {
                    boolean matches = true;
                    for (int i = 0; i < paramCount; i++) {
                        if (mTypes[i] != paramTypes[i]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) return m;
                }
            }
        }
        return null;
    }

    /**
     * The field type must be the identical Class, so a field declared with a supertype or subtype
     * is not found.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field f : owner.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    /**
     * Cell 0 holds a CallSite built by site() from the handle in cell 1, whose target maps (int,
     * long) to String.
     */
    private static String decodeString(int id, long key) {
        final int cell = 0;
        CallSiteLinkage link = CallSiteLinkage.cells.get(cell);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(cell, CallSiteLinkage.site(
                        getStringDecoderHandle(), MethodHandles.lookup(), "", stringDecoderType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String, which site() checked
            // against stringDecoderType before the site was stored.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            // pass rethrows the throwable unchanged, so a failure in the target surfaces with its
            // own type.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 1 holds the bootstrap-shaped handle used to build the cell 0 site, or the LinkageError
     * from looking it up.
     */
    private static MethodHandle getStringDecoderHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                        TextBadge.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType stringDecoderType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked throwable passes through
     * without being declared. The RuntimeException return type lets callers write throw
     * sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Holds either a linked value or the LinkageError that stopped linking; cells has three slots:
     * 0 for the string site, 1 for its bootstrap handle and 2 for the call-site bootstrap handle.
     */
    private static final class CallSiteLinkage {

        final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int i, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry, so threads that race on the same cell all
            // get the stored winner back from cells.get.
            cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return cells.get(i);
        }

        /**
         * Throwing the stored error on every call makes a failed link fail the same way each time
         * it is used.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the handle takes a Lookup first and has at least two parameters, invokes it,
         * and converts the result with an identity handle of the Class in args[2]. Errors pass
         * through, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2
                        || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrapMethod.invokeWithArguments(args);
                Class<?> type = (Class<?>) args[2];
                return MethodHandles.identity(type).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the bootstrap result is a CallSite whose target type equals args[2]. The
         * ClassCastException and WrongMethodTypeException raised here are not Errors, so the
         * Throwable clause rewraps them as BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object object = bootstrapMethod.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) object;

                MethodType target = site.getTarget().type();
                if (!target.equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
         * IncompatibleClassChangeError, with the cause set to the original cause or to the
         * exception itself.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                result = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(ex.getMessage());
            }
            result.initCause(ex.getCause() == null ? ex : ex.getCause());
            return result;
        }

        /**
         * Uses the same undeclared rethrow as sneakyThrow, for code inside this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }
}
