/*
 * A fixed-size, non-movable panel with a dark background and a glow border, holding two labels,
 * two wrapped labels, a tick label and a clickable colored shape whose texts come from the
 * decodeStringN helpers. Each helper invokes a call site cached in a Linkage cell; that site's
 * first call runs invokeLinked, which resolves a field or method from a descriptor and rebinds the
 * site so later calls go straight to the resolved target. Descriptors live in the shared strings
 * and slots arrays: slotIndex turns a key's bits into a slot and fills strings once, and
 * loadClass, findField and findMethod replace the slot entry with the Class, Field or Method they
 * find. initSlots must run, from the static initializer, before any key is used.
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

public class StyledPanel extends CenteredComponent
{
    /**
     * Static and shared by every panel; it is false until setEnabledFlag is called, so isDisabled
     * reports true by default.
     */
    private static boolean enabledFlag;
    /**
     * Per-slot descriptor text, null until slotIndex fills it; indexed the same way as slots.
     */
    private static final String[] strings = new String[5];
    /**
     * Per-slot cache: a String means the slot is still unresolved, and any other value is the
     * Class, Field or Method already found for it. A key whose top bits give 5 or more indexes
     * past both arrays.
     */
    private static final Object[] slots = new Object[5];
    
    @Override
    public void drawFrame() {
        // The background is set again on every frame, so a color set elsewhere is overwritten
        // here.
        setBackgroundColor(new Color(26, 26, 26));
        // The glow rectangle starts 1 unit left of and above the panel and is 4 units taller, so
        // with a height of 150 it spans y-1 to y+153: 1 unit of border above and 3 below. It is
        // drawn before super.drawFrame, so the panel body paints over it.
        RenderUtils.drawRoundedRectGlow(getX() - 1.0, getY() - 1.0, getWidth() + 2.0, getHeight() + 2.0 + 2.0, new Color(38, 38, 38), 1.0f, 2.0f, 1.0f);
        super.drawFrame();
    }
    
    @Override
    public void relayout() {
        super.relayout();
    }
    
    @Override
    public double getPreferredWidth() {
        // Fixed size regardless of content; the constructor also turns resizing off, so this width
        // is final.
        return 140;
    }
    
    @Override
    public double getPreferredHeight() {
        return 150;
    }
    
    /**
     * Writes a static field, so the new value applies to every StyledPanel at once.
     */
    public static void setEnabledFlag(final boolean value) {
        StyledPanel.enabledFlag = value;
    }
    
    public StyledPanel() {
        // All window behaviours are turned off before children are added, so the panel stays fixed
        // where its container places it.
        this.getOptions().setResizable(false);
        this.getOptions().setDraggable(false);
        this.getOptions().setClosable(false);
        this.getOptions().setCollapsible(false);
        this.getOptions().setPinnable(false);
        // Each child is added with its display text and a one-element Object array, both produced
        // by a different decodeStringN helper; every helper keeps its own Linkage cell, so the
        // first construction links twelve call sites and later constructions reuse them.
        this.addChild(new Label(decodeString0(8871, 342176803494838L), 32.0f, 38.0f), new Object[] { decodeString1(8872, 342176803494838L) });
        this.addChild(new Label(decodeString2(8873, 342176803494838L), 32.0f, 46.0f), new Object[] { decodeString3(8874, 342176803494838L) });
        this.addChild(
                new WrappedLabel(decodeString4(8875, 342176803494838L),
                        1.25,
                        Palette.TEXT),
                new Object[] { decodeString5(8876, 342176803494838L) }
        );
        this.addChild(
                new WrappedLabel(decodeString6(8877, 342176803494838L),
                        0.8,
                        Palette.TEXT),
                new Object[] { decodeString7(8878, 342176803494838L) }
        );
        // The tick label is kept in a local because its handler is attached only after it has been
        // added as a child.
        final TickLabel tickLabel = new TickLabel(decodeString8(8879, 342176803494838L), 0.85, Palette.TEXT_DIM);
        this.addChild(tickLabel, new Object[] { decodeString9(8880, 342176803494838L) });
        // The shape is created with this panel as its owner and a brighter variant of the accent
        // color, then sized to 44 by 14 before being added.
        final ShapeNode shape = new ColoredItem(
                this,
                decodeString10(8881, 342176803494838L),
                Palette.ACCENT,
                Palette.ACCENT.brighter()
        );
        shape.setWidth(44.0);
        shape.setHeight(14.0);
        this.addChild(shape, new Object[] { decodeString11(8882, 342176803494838L) });
        // Both handlers receive this panel, and they are attached last, once every child is in
        // place.
        tickLabel.setHandler(new TickLabelHandler(this));
        shape.setClickAction(new ShapeClickAction(this));
    }
    
    public static boolean isDisabled() {
        // The flag is read through the accessor, so this is the negation of isEnabledFlag.
        final boolean b = isEnabledFlag();
        try {
            if (!b) {
                return true;
            }
            return false;
        }
        catch (HookException hookException) {
            // keepError returns its argument unchanged, so the HookException is rethrown as it was
            // caught.
            throw keepError(hookException);
        }
    }
    
    public static boolean isEnabledFlag() {
        return StyledPanel.enabledFlag;
    }
    
    /**
     * Lazily turns a slot's descriptor into a Class and caches it: the first call reads the class
     * name from strings and stores the loaded Class in slots, and later calls return the cached
     * Class. A slot seeded with a Class, such as Integer.TYPE in slot 1, is returned directly
     * without any lookup.
     */
    private static Class loadClass(final long key) {
        final int slotIndex = slotIndex(key);
        final Object o = StyledPanel.slots[slotIndex];
        try {
            if (o instanceof String) {
                final Class clazz = Class.forName(StyledPanel.strings[slotIndex]);
                StyledPanel.slots[slotIndex] = clazz;
                return clazz;
            }
        }
        catch (Exception ex) {
            // A failed Class.forName leaves the slot as a String, so the next call tries the load
            // again; only the message text of the cause is kept.
            throw new RuntimeException(ex.toString());
        }
        return (Class)o;
    }
    
    /**
     * Resolves a field from a descriptor made of the owner class key in base 36, a char 8
     * separator, the field name, another char 8 and the field type key in base 36, with nothing
     * after the type key. The search checks the declared fields of each class up the superclass
     * chain and, at each level, the interfaces depth first; the first match is cached in the slot.
     */
    private static Field findField(final long key) {
        final int slotIndex = slotIndex(key);
        final Object o = StyledPanel.slots[slotIndex];
        if (o instanceof String) {
            final String s = StyledPanel.strings[slotIndex];
            final int index = s.indexOf(8);
            // Class keys are written as base 36 text, so a key text such as "zz" parses to 35 * 36
            // + 35 = 1295 before it is passed to loadClass and then to slotIndex.
            final Class cls = loadClass(Long.parseLong(s.substring(0, index), 36));
            final int nameStart = 1 + index;
            final int nameEnd = s.indexOf(8, nameStart);
            final String name = s.substring(nameStart, nameEnd);
            final int typeStart = nameEnd + 1;
            // The type key runs to the end of the string, unlike method descriptors, whose last
            // entry is followed by a separator.
            final Class fieldType = loadClass(Long.parseLong(s.substring(typeStart), 36));
            Class superclass = cls;
            while (true) {
                final Field declaredFieldMatching = getDeclaredFieldMatching(superclass, name, fieldType);
                if (declaredFieldMatching != null) {
                    StyledPanel.slots[slotIndex] = declaredFieldMatching;
                    return declaredFieldMatching;
                }
                final Class[] interfaces = superclass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldInSupers = findFieldInSupers(interfaces[i], name, fieldType);
                        if (fieldInSupers != null) {
                            StyledPanel.slots[slotIndex] = fieldInSupers;
                            return fieldInSupers;
                        }
                    }
                }
                // The check comes after Object's own fields and interfaces have been searched, so
                // a field declared on Object can still be found.
                if (superclass.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                final Class superclass2 = superclass.getSuperclass();
                // A null superclass is replaced by the class loaded from a fixed key, so the loop
                // keeps going until the Object check ends it.
                superclass = ((superclass2 == null) ? loadClass(245402564681538L) : superclass2);
            }
        }
        return (Field)o;
    }
    
    /**
     * Matches by exact name and by identical field type, so a field of a subtype or of the boxed
     * form of a primitive does not match; the first match in getDeclaredFields order wins.
     */
    private static Field getDeclaredFieldMatching(final Class clazz, final String name, final Class type) {
        for (final Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }
    
    private static HookException keepError(final HookException ex) {
        return ex;
    }
    
    /**
     * Depth-first search through an interface and everything it extends; it returns null instead
     * of throwing so that findField can go on to the next interface or superclass.
     */
    private static Field findFieldInSupers(final Class clazz, final String name, final Class type) {
        final Field field = getDeclaredFieldMatching(clazz, name, type);
        if (field != null) {
            return field;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInSupers = findFieldInSupers(interfaces[i], name, type);
                if (fieldInSupers != null) {
                    return fieldInSupers;
                }
            }
        }
        return null;
    }
    
    /**
     * Resolves a method from a descriptor made of the owner class key, the method name, then
     * parameter type keys and the return type key, each ended by char 8. The superclass chain is
     * searched first for a declared match, then the interfaces of each class in the chain; the
     * first match is cached in the slot.
     */
    private static Method findMethod(final long key) {
        final int slotIndex = slotIndex(key);
        final Object o = StyledPanel.slots[slotIndex];
        if (o instanceof String) {
            final String s = StyledPanel.strings[slotIndex];
            final int index = s.indexOf(8);
            final Class cls = loadClass(Long.parseLong(s.substring(0, index), 36));
            final int nameStart = 1 + index;
            final int nameEnd = s.indexOf(8, nameStart);
            final String name = s.substring(nameStart, nameEnd);
            // Counts the type entries after the name: the parameter types followed by the return type
            int typeCount = -1;
            // For "C\bm\bA\bR\b" the name ends at index 3 and the loop finds separators at 5 and 7
            // and then none, so typeCount is 2: one parameter A and the return type R. Without the
            // trailing separator the indexOf in the next loop returns -1 and substring throws.
            int cursor = nameEnd;
            do {
                ++typeCount;
                ++cursor;
                cursor = s.indexOf(8, cursor);
            } while (cursor > -1);
            // Sized one short of typeCount so that the last type read lands in clazz only and
            // becomes the return type.
            final Class[] array = new Class[typeCount - 1];
            Class clazz = null;
            int typeStart = nameEnd + 1;
            for (int i = 0; i < typeCount; ++i) {
                final int typeEnd = s.indexOf(8, typeStart);
                clazz = loadClass(Long.parseLong(s.substring(typeStart, typeEnd), 36));
                if (i < array.length) {
                    array[i] = clazz;
                }
                typeStart = typeEnd + 1;
            }
            final int length = array.length;
            final Class returnType = clazz;
            Class superclass = cls;
            while (true) {
                // Only exact matches count; an overload that differs by a single parameter type is
                // skipped.
                final Method declaredMethodMatching = getDeclaredMethodMatching(superclass, name, returnType, length, array);
                if (declaredMethodMatching != null) {
                    StyledPanel.slots[slotIndex] = declaredMethodMatching;
                    return declaredMethodMatching;
                }
                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                superclass = superclass.getSuperclass();
                if (superclass == null) {
                    // Here the chain has run out without reaching Object; the class at the fixed
                    // key is loaded, and the search moves on to interfaces.
                    loadClass(245402564681538L);
                    break;
                }
            }
            // The interface pass starts again from the owner class, so a method declared in a
            // superclass is always preferred over one inherited from an interface.
            Class superclass2 = cls;
            while (true) {
                final Class[] interfaces = superclass2.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Method methodInSupers = findMethodInSupers(interfaces[j], name, returnType, length, array);
                        if (methodInSupers != null) {
                            StyledPanel.slots[slotIndex] = methodInSupers;
                            return methodInSupers;
                        }
                    }
                }
                if (superclass2.getName().equals("java.lang.Object")) {
                    break;
                }
                final Class superclass3 = superclass2.getSuperclass();
                superclass2 = ((superclass3 == null) ? loadClass(245402564681538L) : superclass3);
            }
            final StringBuffer sb = new StringBuffer();
            // The message lists the owner class, return type, name and parameter types, such as
            // "NoSuchMethodException in C R m(A)", so the failing descriptor can be identified.
            sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int param = 0;
            while (param < length) {
                sb.append(array[param].getName());
                if (++param < length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)o;
    }
    
    /**
     * Compares return and parameter types with ==, so no widening, boxing or subtype match is
     * applied; a method whose parameter count differs is skipped before its types are compared.
     */
    private static Method getDeclaredMethodMatching(final Class clazz, final String name, final Class returnType, final int count, final Class[] array) {
        for (final Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                final Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == count) {
                    int i = 0;
                    while (true) {
                        if (i >= count) {
                            return method;
                        }
                        if (parameterTypes[i] != array[i]) {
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
     * Same depth-first interface walk as findFieldInSupers, applied to methods.
     */
    private static Method findMethodInSupers(final Class clazz, final String name, final Class returnType, final int count, final Class[] array) {
        final Method method = getDeclaredMethodMatching(clazz, name, returnType, count, array);
        if (method != null) {
            return method;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodInSupers = findMethodInSupers(interfaces[i], name, returnType, count, array);
                if (methodInSupers != null) {
                    return methodInSupers;
                }
            }
        }
        return null;
    }
    
    // The top bits of the key select the slot; the rest decode the slot's string once
    private static int slotIndex(final long key) {
        // The slot comes from bits 46 and up, so only keys below 5 << 46 address one of the five
        // slots. Once strings[slot] is set, and for slots that never held a String, the remaining
        // steps are skipped.
        final int slot = (int)(key >>> 46);
        if (StyledPanel.strings[slot] != null) {
            return slot;
        }
        final Object o = StyledPanel.slots[slot];
        if (!(o instanceof String))
            return slot;
        // Bits 42 to 47 select one of 64 shift values; selector 63 falls through to the default.
        final int selector = (int)(key >>> 42 & 0x3FL);
        int shift;
        switch (selector) {
            case 0:
                shift = 41;
                break;
            case 1:
                shift = 3;
                break;
            case 2:
                shift = 15;
                break;
            case 3:
                shift = 44;
                break;
            case 4:
                shift = 39;
                break;
            case 5:
                shift = 11;
                break;
            case 6:
                shift = 34;
                break;
            case 7:
                shift = 7;
                break;
            case 8:
                shift = 48;
                break;
            case 9:
                shift = 55;
                break;
            case 10:
                shift = 61;
                break;
            case 11:
                shift = 27;
                break;
            case 12:
                shift = 59;
                break;
            case 13:
                shift = 32;
                break;
            case 14:
                shift = 19;
                break;
            case 15:
                shift = 4;
                break;
            case 16:
                shift = 28;
                break;
            case 17:
                shift = 49;
                break;
            case 18:
                shift = 10;
                break;
            case 19:
                shift = 52;
                break;
            case 20:
                shift = 57;
                break;
            case 21:
                shift = 18;
                break;
            case 22:
                shift = 45;
                break;
            case 23:
                shift = 1;
                break;
            case 24:
                shift = 29;
                break;
            case 25:
                shift = 38;
                break;
            case 26:
                shift = 46;
                break;
            case 27:
                shift = 0;
                break;
            case 28:
                shift = 62;
                break;
            case 29:
                shift = 42;
                break;
            case 30:
                shift = 43;
                break;
            case 31:
                shift = 12;
                break;
            case 32:
                shift = 23;
                break;
            case 33:
                shift = 21;
                break;
            case 34:
                shift = 20;
                break;
            case 35:
                shift = 6;
                break;
            case 36:
                shift = 5;
                break;
            case 37:
                shift = 63;
                break;
            case 38:
                shift = 25;
                break;
            case 39:
                shift = 26;
                break;
            case 40:
                shift = 47;
                break;
            case 41:
                shift = 53;
                break;
            case 42:
                shift = 30;
                break;
            case 43:
                shift = 14;
                break;
            case 44:
                shift = 51;
                break;
            case 45:
                shift = 16;
                break;
            case 46:
                shift = 2;
                break;
            case 47:
                shift = 9;
                break;
            case 48:
                shift = 31;
                break;
            case 49:
                shift = 54;
                break;
            case 50:
                shift = 35;
                break;
            case 51:
                shift = 36;
                break;
            case 52:
                shift = 13;
                break;
            case 53:
                shift = 60;
                break;
            case 54:
                shift = 37;
                break;
            case 55:
                shift = 33;
                break;
            case 56:
                shift = 22;
                break;
            case 57:
                shift = 17;
                break;
            case 58:
                shift = 58;
                break;
            case 59:
                shift = 56;
                break;
            case 60:
                shift = 50;
                break;
            case 61:
                shift = 24;
                break;
            case 62:
                shift = 40;
                break;
            default:
                shift = 8;
                break;
        }
        final int[] array = new int[6];
        for (int i = 0; i < array.length; ++i) {
            // Six 7-bit groups are taken from bits 35 down to 0, and the shift is subtracted
            // modulo 128; for a group of 5 and a shift of 41, 5 - 41 = -36, which wraps to 92.
            final int value = (int)(key >>> 7 * (5 - i) & 0x7FL) - shift;
            array[i] = ((value >= 0) ? value : (value + 128));
        }
        final char[] charArray = ((String)o).toCharArray();
        for (int j = 0; j < charArray.length; ++j) {
            final int mask = array[j % array.length];
            // A zero mask ends the XOR pass, so every character from that position on is kept as
            // stored.
            if (mask == 0) {
                break;
            }
            // Masks are reused in a cycle of six, so character 7 uses the same mask as character
            // 1.
            charArray[j] ^= (char)mask;
        }
        // Only strings is written; slots still holds the String, so loadClass, findField and
        // findMethod see the slot as unresolved and replace it with what they find.
        StyledPanel.strings[slot] = new String(charArray);
        return slot;
    }
    
    private static void initSlots() {
        // Slots 0, 2, 3 and 4 start as Strings, marking them unresolved, while slot 1 starts
        // already resolved to the primitive int class.
        StyledPanel.slots[0] = "";
        StyledPanel.slots[1] = Integer.TYPE;
        StyledPanel.strings[1] = "java/lang/Integer";
        StyledPanel.slots[2] = "";
        StyledPanel.slots[3] = "";
        StyledPanel.slots[4] = "";
    }
    
    static {
        // Runs before any other static member can be used, so the slots are seeded before the
        // first key is looked up.
        initSlots();
        if (isEnabledFlag()) {
            setEnabledFlag(true);
        }
    }
    
    /**
     * The type of a bootstrap method: lookup, name and call-site type in, CallSite out.
     */
    private static MethodType makeCallSiteType() {
        final Class[] array = new Class[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, array);
    }
    
    /**
     * The (int, long) to String type that every decodeStringN call site must have; Linkage.site
     * checks the produced site against it.
     */
    private static MethodType decodeStringType() {
        final Class[] array = new Class[2];
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType(String.class, array);
    }
    
    /**
     * Matches invokeLinked: the bound lookup, site, name and type, followed by the call's own
     * arguments gathered into an Object array.
     */
    private static MethodType invokeLinkedType() {
        final Class[] array = new Class[5];
        array[0] = MethodHandles.Lookup.class;
        array[1] = MutableCallSite.class;
        array[2] = String.class;
        array[3] = MethodType.class;
        array[4] = Object[].class;
        return MethodType.methodType(Object.class, array);
    }
    
    /**
     * Looks up once the static method of this class with the invokeLinked type under the given
     * name, and keeps the handle, or the resulting LinkageError, in cell 13; a stored error is
     * thrown again on every later call through Linkage.get.
     */
    private static MethodHandle invokeLinkedHandle() {
        final Linkage linkage = Linkage.cells.get(13);
        if (linkage != null) {
            return (MethodHandle)linkage.get();
        }
        try {
            // keep stores only into an empty cell, so when two threads race both receive the
            // handle stored first.
            return (MethodHandle)Linkage.keep(13, MethodHandles.lookup().findStatic(StyledPanel.class, "", invokeLinkedType()), null).get();
        }
        catch (ReflectiveOperationException ex) {
            return (MethodHandle)Linkage.keep(13, null, Linkage.failure(ex)).get();
        }
        catch (LinkageError linkageError) {
            return (MethodHandle)Linkage.keep(13, null, linkageError).get();
        }
    }
    
    /**
     * Same caching scheme as invokeLinkedHandle, using cell 1 and the bootstrap type from
     * makeCallSiteType.
     */
    private static MethodHandle makeCallSiteHandle() {
        final Linkage linkage = Linkage.cells.get(1);
        if (linkage != null) {
            return (MethodHandle)linkage.get();
        }
        try {
            return (MethodHandle)Linkage.keep(1, MethodHandles.lookup().findStatic(StyledPanel.class, "", makeCallSiteType()), null).get();
        }
        catch (ReflectiveOperationException ex) {
            return (MethodHandle)Linkage.keep(1, null, Linkage.failure(ex)).get();
        }
        catch (LinkageError linkageError) {
            return (MethodHandle)Linkage.keep(1, null, linkageError).get();
        }
    }
    
    private static CallSite makeCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        // The site starts with a target that gathers the caller's arguments into an Object array
        // and passes them to invokeLinked together with the bound lookup, site, name and type;
        // explicitCastArguments fits that Object-based chain back to the site's exact type.
        final MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeLinkedHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, s, methodType), methodType));
            return callSite;
        }
        catch (Exception cause) {
            // Any failure while building the first target is wrapped with the name and type so
            // that the failing site can be identified.
            throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), cause);
        }
    }
    
    // The first character of the name picks the kind of handle: field getters and setters or method invocations
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String s, final MethodType methodType, final long key) {
        final char kind = s.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind == '\u00db' || kind == 's' || kind == '\u00fa' || kind == 'w') {
                field = findField(key);
                final Class declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class type = field.getType();
                if (kind == '\u00db') {
                    handle = lookup.findGetter(declaringClass, name, type);
                }
                else if (kind == 's') {
                    handle = lookup.findSetter(declaringClass, name, type);
                }
                else if (kind == '\u00fa') {
                    handle = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    handle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            else {
                method = findMethod(key);
                final Class declaringClass2 = method.getDeclaringClass();
                final String name2 = method.getName();
                final MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '$') {
                    handle = lookup.findVirtual(declaringClass2, name2, methodType2);
                }
                else if (kind == 'p') {
                    handle = lookup.findStatic(declaringClass2, name2, methodType2);
                }
                else {
                    // The declaring class is passed as the special caller, so the lookup must have
                    // private access to that class.
                    handle = lookup.findSpecial(declaringClass2, name2, methodType2, declaringClass2);
                }
            }
            // The call site passes its key as a trailing long that the real member does not take,
            // so it is dropped here. For a site of type (int, long)String, a target taking one int
            // gets an ignored long added at index 1.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        }
        catch (Exception cause) {
            final StringBuilder sb = new StringBuilder();
            sb.append(cause.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(cause.toString());
            throw new RuntimeException(sb.toString());
        }
    }
    
    private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] array) {
        try {
            // The key is always the last argument and is unboxed from the collected array, so the
            // site's type must end in long.
            final MethodHandle resolvedHandle = resolveHandle(lookup, mutableCallSite, s, methodType, (long)array[-1 + array.length]);
            // Rebinding the site means only its first call comes through here; later calls go
            // straight to the resolved member.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(resolvedHandle, methodType));
            // The first call is also answered, by spreading the collected arguments, key included,
            // over the new handle, since the site was already in use when it was rebound.
            return resolvedHandle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable undeclaredThrowable) {
            throw rethrowUnchecked(undeclaredThrowable);
        }
    }
    
    /**
     * The unchecked cast lets a checked Throwable leave the method without being declared; nothing
     * is ever returned, and the RuntimeException type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
        throw (T)t;
    }
    
    /**
     * Links a call site in cell 0 on first use and keeps either the site or the LinkageError
     * raised while making it. invokeExact needs the call's exact (int, long) to String shape,
     * which the String cast and the argument types supply, and any Throwable from the target is
     * rethrown without wrapping.
     */
    private static String decodeString0(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(makeCallSiteHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same as decodeString0 but cached in cell 2; cells 0 and 2 to 12 each hold one site, while
     * cells 1 and 13 hold handles.
     */
    private static String decodeString1(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(makeCallSiteHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same scheme using cell 3; a failure is stored and rethrown on every later call.
     */
    private static String decodeString2(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(makeCallSiteHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same scheme using cell 4.
     */
    private static String decodeString3(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(makeCallSiteHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same scheme using cell 5.
     */
    private static String decodeString4(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(makeCallSiteHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same scheme using cell 6.
     */
    private static String decodeString5(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(makeCallSiteHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same scheme using cell 7.
     */
    private static String decodeString6(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(makeCallSiteHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same scheme using cell 8.
     */
    private static String decodeString7(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(makeCallSiteHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same scheme using cell 9.
     */
    private static String decodeString8(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(makeCallSiteHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same scheme using cell 10.
     */
    private static String decodeString9(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(makeCallSiteHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same scheme using cell 11.
     */
    private static String decodeString10(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(makeCallSiteHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same scheme using cell 12, the last cell used for a call site.
     */
    private static String decodeString11(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.site(makeCallSiteHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * An immutable holder for either a linked value or the LinkageError raised while linking it,
     * kept per index in a shared array, so each index is linked at most once and a failure stays
     * in place for the rest of the class's life.
     */
    private static final class Linkage
    {
        /**
         * Fourteen cells, indexes 0 to 13; an index outside that range throws
         * IndexOutOfBoundsException from the array.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet writes only into an empty cell, so the first result stored, success or
         * failure, wins, and every caller returns that stored entry rather than its own.
         */
        static Linkage keep(final int index, final Object value, final LinkageError error) {
            Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
            return Linkage.cells.get(index);
        }
        
        /**
         * A stored error is thrown again on every call instead of linking again.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Calls a bootstrap handle with lookup, name and type, and insists that the result is a
         * CallSite whose target type equals the requested type, array[2]. Errors pass through
         * unchanged, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires a handle taking at least two parameters with a Lookup first, calls it, and
         * passes the result through an identity handle of the class in array[2], which converts
         * the result to that type or throws.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps a reflective failure to its LinkageError form: a LinkageError cause is returned as
         * is, otherwise access, missing-method and missing-field failures get their matching
         * error, and any other kind becomes IncompatibleClassChangeError.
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
            // The original cause is kept when there is one; otherwise the reflective exception
            // itself becomes the cause.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Same unchecked rethrow as rethrowUnchecked, used so that a Throwable from invokeExact
         * leaves decodeStringN unchanged.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Filled lazily; every cell starts as null, which means the index has not been linked
            // yet.
            cells = new AtomicReferenceArray<>(14);
        }
    }
}
