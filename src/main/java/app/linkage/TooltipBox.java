/*
 * Draws a tooltip for a model component, and links class members at run time through packed long
 * keys. draw shows the box only while the model is enabled, visible and hovered and its parent, if
 * any, is expanded; otherwise it calls the model's onHidden. To draw, it measures each translated
 * text line, sizes a rounded box, moves the box left or up when it would pass a limit derived from
 * the scaled screen size, then draws the optional subtitle and the lines. The static part
 * deciphers entries of a five-slot table on first use and resolves them by reflection into
 * classes, fields and methods, then into method handles that retarget mutable call sites. The
 * nested Linkage class caches three lazily built handles or call sites, each stored once as either
 * a value or a LinkageError.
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

/**
 * Box sizing and placement use the renderer for this.size and the subtitle's own size; the dirty
 * flag is separate state that only draw clears.
 */
public class TooltipBox extends TextLabel5
{
    
    /**
	 * Flag set from outside; cleared each time the tooltip is drawn.
	 */
    private boolean dirty;
    
    /**
	 * Model used for tooltip
	 */
    private Component2 model;
    
    /**
	 * Optional subtitle drawn above the tooltip lines.
	 */
    private SubtitleBadge subtitle;
    
    public TooltipBox(final Component2 model, final String text) {
        // Uses a fixed font size of 0.75 and no subtitle, so draw skips every subtitle step for
        // this instance.
        super(text, 0.75d);
        this.dirty = false;
        this.model = model;
    }
    
    public TooltipBox(final Component2 model, final String text, final double fontSize, final Color color, final boolean shadow) {
        super(text, fontSize, color, shadow);
        this.dirty = false;
        this.model = model;
    }
    
    public TooltipBox(final Component2 model, final String text, final double fontSize, final Color color, final boolean shadow, final String subtitleText, final double subtitleSize, final Color subtitleColor, final boolean subtitleShadow) {
        super(text, fontSize, color, shadow);
        this.dirty = false;
        this.model = model;
        // The badge receives this tooltip as its owner; only this constructor sets subtitle, so
        // the other two leave it null.
        this.subtitle = new SubtitleBadge(this, subtitleText, subtitleSize, subtitleColor, subtitleShadow);
    }
    
    public Component2 getModel() {
        return this.model;
    }
    
    @Override
    public void draw() {
        // Any RenderException is thrown again unchanged through passThrough; other exceptions are
        // not caught here.
        try {
            // A model with no parent counts as expanded, so a top-level component only needs to be
            // enabled, visible and hovered.
            if (this.model.isEnabled() && this.model.isVisible() && this.model.isHovered() && (this.model.getParent() == null || this.model.getParent().isExpanded())) {
                final TextRenderer textRenderer = this.getRenderer(this.size);
                // Computed from the unmoved y, before boxY may be shifted up, so the subtitle is
                // placed from getY() whatever happens to the box.
                final double subtitleY = this.getY() + 2.0d;
                double boxHeight = 0.0d;
                double boxWidth = 0.0d;
                if (this.subtitle != null) {
                    // The subtitle's height plus a 3-unit gap starts the box height, and its width
                    // is the minimum box width before any line is measured.
                    boxHeight = this.subtitle.getHeight() + 3.0d;
                    boxWidth = this.subtitle.getWidth();
                }
                // The raw text is first translated by the current scheduler's strategy and then
                // split with String.split, so the separator returned by linkedString is read as a
                // regular expression.
                final String[] lines = AppController.current.getScheduler().getStrategy().translate(this.text).split(linkedString(8535, 350667045667458L));
                for (int length = lines.length, i = 0; i < length; ++i) {
                    final String line = lines[i];
                    final double cachedStringWidth = textRenderer.getCachedStringWidth(line);
                    // Box width ends as the widest of the subtitle and every cached line width.
                    if (cachedStringWidth > boxWidth) {
                        boxWidth = cachedStringWidth;
                    }
                    // Each line adds the renderer's getStringWidth of that line plus 1 to the
                    // height, and the drawing loop below advances boxY by the same amount so the
                    // lines fill the measured height.
                    boxHeight += textRenderer.getStringWidth(line) + 1.0d;
                }
                double boxX = this.getX() + 8.0d;
                // Flip to the left side when the box would leave the screen
                if (boxX + boxWidth + 8.0d > GameClient.getScaledWidth() / AppController.current.getDisplay().getScaleFactor() / 2.0d) {
                    // Moves the box to the left of the cursor: with getX() = 100 and boxWidth =
                    // 50, boxX starts at 108; if it flips, it becomes 108 - 50 - 18 = 40.
                    boxX = boxX - boxWidth - 6.0d - 12.0d;
                }
                double boxY = this.getY();
                // Move above the cursor when the box would leave the screen
                if (boxY + boxHeight + 2.5d + 2.0d > GameClient.getScaledHeight() / AppController.current.getDisplay().getScaleFactor() / 2.0d) {
                    boxY = boxY - boxHeight - 2.5d;
                }
                // Both rectangles use the same bounds: 3 units of padding on each side of the
                // widest line and 2.5 extra units of height.
                RenderUtils.drawRoundedRectWithShadow(boxX, boxY, boxWidth + 3.0d * 2.0d, boxHeight + 2.5d, Palette.BACKGROUND, true, 2.0f, 1.0f, 6.0f, Palette.SHADOW);
                RenderUtils.drawRoundedRectGlow(boxX, boxY, boxWidth + 3.0d * 2.0d, boxHeight + 2.5d, new Color(35, 35, 35), 2.0f, 0.75f, 1.0f);
                if (this.subtitle != null) {
                    // The subtitle uses getX() + 11, not boxX, so a horizontal flip does not move
                    // it.
                    this.subtitle.drawAt(this.getX() + 11.0d, subtitleY);
                    // Pushes the first text line below the subtitle; the 2 here plus the 2 added
                    // when drawing lines gives about the 3-unit gap used when sizing.
                    boxY += this.subtitle.getHeight() + 2.0d;
                }
                for (int length2 = lines.length, j = 0; j < length2; ++j) {
                    final String line2 = lines[j];
                    // Lines are inset 3 units from the box's left edge, matching the padding added
                    // to the box width.
                    textRenderer.drawStringPacked(line2, boxX + 3.0d, boxY + 2.0d, Palette.TEXT);
                    boxY += textRenderer.getStringWidth(line2) + 1.0d;
                }
                // Only a completed visible draw clears the flag; the hidden branch leaves it as it
                // was.
                this.dirty = false;
            }
            else {
                // Runs on every draw call while any visibility condition fails, not just once on
                // the change.
                this.model.onHidden();
            }
        }
        catch (RenderException passThrough) {
            throw passThrough(passThrough);
        }
    }
    
    public void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }
    
    public boolean isDirty() {
        return this.dirty;
    }
    
    /**
	 * Deciphered table strings, filled lazily.
	 */
    private static final String[] decodedNames;
    
    /**
	 * Table entries: enciphered strings until resolved to a class, method or field.
	 */
    private static final Object[] resolvedEntries = new Object[5];
    
    static {
        // decodedNames must be allocated before initTables writes into it; resolvedEntries is
        // already set because its initializer comes first in the source.
        decodedNames = new String[5];
        initTables();
    }
    
    /**
     * A field matches only when both its name and its exact type are equal; only fields declared
     * directly in clazz are checked, and null is returned when none matches.
     */
    private static Field findDeclaredField(final Class clazz, final String s, final Class clazz2) {
        for (final Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(s) && field.getType() == clazz2) {
                return field;
            }
        }
        return null;
    }
    
    /**
     * Checks clazz, then its interfaces depth-first, recursing into each interface's own
     * interfaces; superclasses are not walked here.
     */
    private static Field findField(final Class clazz, final String s, final Class clazz2) {
        final Field field = findDeclaredField(clazz, s, clazz2);
        if (field != null) {
            return field;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field found = findField(interfaces[i], s, clazz2);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
    
    /**
     * Matches the name, the exact return type, the parameter count and each parameter type in
     * order by identity; with count 0 the inner loop is skipped, so any same-named method with no
     * parameters and that return type matches.
     */
    private static Method findDeclaredMethod(final Class clazz, final String s, final Class clazz2, final int count, final Class[] array) {
        for (final Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(s) && method.getReturnType() == clazz2) {
                final Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == count) {
                    int matched = 0;
                    // Stops at the first parameter type that differs; reaching count means every
                    // position matched.
                    while (matched < count && parameterTypes[matched] == array[matched]) {
                        ++matched;
                    }
                    if (matched >= count) {
                        return method;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Same depth-first walk over interfaces as findField, using the method match above at each
     * level.
     */
    private static Method findMethod(final Class clazz, final String s, final Class clazz2, final int count, final Class[] array) {
        final Method method = findDeclaredMethod(clazz, s, clazz2, count, array);
        if (method != null) {
            return method;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method found = findMethod(interfaces[i], s, clazz2, count, array);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns its argument so the catch block in draw can use a throw statement.
     */
    private static RenderException passThrough(final RenderException ex) {
        return ex;
    }
    
    /**
	 * Takes the table index from the top bits of the packed value and
	 * deciphers that entry on first use.
	 */
    private static int decodeIndex(final long packed) {
        // The slot index comes from the bits above bit 45; a slot whose name is already
        // deciphered, or whose entry is no longer a String, is returned without further work.
        final int index = (int)(packed >>> 46);
        if (decodedNames[index] != null) {
            return index;
        }
        final Object o = resolvedEntries[index];
        if (!(o instanceof String)) {
            return index;
        }
        // Six bits at positions 42 to 47 pick a shift from the table below; selector 63 is the
        // only value that reaches the default shift of 5.
        final int selector = (int)(packed >>> 42 & 0x3FL);
        int shift;
        switch (selector) {
            case 0: {
                shift = 24;
                break;
            }
            case 1: {
                shift = 36;
                break;
            }
            case 2: {
                shift = 28;
                break;
            }
            case 3: {
                shift = 18;
                break;
            }
            case 4: {
                shift = 37;
                break;
            }
            case 5: {
                shift = 3;
                break;
            }
            case 6: {
                shift = 49;
                break;
            }
            case 7: {
                shift = 35;
                break;
            }
            case 8: {
                shift = 42;
                break;
            }
            case 9: {
                shift = 44;
                break;
            }
            case 10: {
                shift = 11;
                break;
            }
            case 11: {
                shift = 40;
                break;
            }
            case 12: {
                shift = 51;
                break;
            }
            case 13: {
                shift = 33;
                break;
            }
            case 14: {
                shift = 23;
                break;
            }
            case 15: {
                shift = 58;
                break;
            }
            case 16: {
                shift = 26;
                break;
            }
            case 17: {
                shift = 12;
                break;
            }
            case 18: {
                shift = 46;
                break;
            }
            case 19: {
                shift = 8;
                break;
            }
            case 20: {
                shift = 15;
                break;
            }
            case 21: {
                shift = 9;
                break;
            }
            case 22: {
                shift = 34;
                break;
            }
            case 23: {
                shift = 56;
                break;
            }
            case 24: {
                shift = 6;
                break;
            }
            case 25: {
                shift = 45;
                break;
            }
            case 26: {
                shift = 27;
                break;
            }
            case 27: {
                shift = 31;
                break;
            }
            case 28: {
                shift = 29;
                break;
            }
            case 29: {
                shift = 61;
                break;
            }
            case 30: {
                shift = 10;
                break;
            }
            case 31: {
                shift = 0;
                break;
            }
            case 32: {
                shift = 53;
                break;
            }
            case 33: {
                shift = 50;
                break;
            }
            case 34: {
                shift = 14;
                break;
            }
            case 35: {
                shift = 7;
                break;
            }
            case 36: {
                shift = 30;
                break;
            }
            case 37: {
                shift = 57;
                break;
            }
            case 38: {
                shift = 47;
                break;
            }
            case 39: {
                shift = 41;
                break;
            }
            case 40: {
                shift = 60;
                break;
            }
            case 41: {
                shift = 1;
                break;
            }
            case 42: {
                shift = 2;
                break;
            }
            case 43: {
                shift = 39;
                break;
            }
            case 44: {
                shift = 62;
                break;
            }
            case 45: {
                shift = 38;
                break;
            }
            case 46: {
                shift = 21;
                break;
            }
            case 47: {
                shift = 54;
                break;
            }
            case 48: {
                shift = 32;
                break;
            }
            case 49: {
                shift = 17;
                break;
            }
            case 50: {
                shift = 20;
                break;
            }
            case 51: {
                shift = 4;
                break;
            }
            case 52: {
                shift = 43;
                break;
            }
            case 53: {
                shift = 48;
                break;
            }
            case 54: {
                shift = 55;
                break;
            }
            case 55: {
                shift = 59;
                break;
            }
            case 56: {
                shift = 13;
                break;
            }
            case 57: {
                shift = 52;
                break;
            }
            case 58: {
                shift = 16;
                break;
            }
            case 59: {
                shift = 19;
                break;
            }
            case 60: {
                shift = 22;
                break;
            }
            case 61: {
                shift = 25;
                break;
            }
            case 62: {
                shift = 63;
                break;
            }
            default: {
                shift = 5;
                break;
            }
        }
        // Each key is one 7-bit group of the low 42 bits, taken from the highest group down, minus
        // the shift and wrapped into 0 to 127; for example a group of 10 with shift 24 gives 10 -
        // 24 = -14, then 114.
        final int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            int key = (int)(packed >>> 7 * (5 - i) & 0x7FL) - shift;
            if (key < 0) {
                key += 128;
            }
            keys[i] = key;
        }
        final char[] charArray = ((String)o).toCharArray();
        for (int position = 0; position < charArray.length; ++position) {
            // Characters are XORed with the six keys in turn; a zero key ends the loop, so every
            // character from that point on stays unchanged.
            final int key = keys[position % keys.length];
            if (key == 0) {
                break;
            }
            charArray[position] ^= key;
        }
        // The deciphered text is cached by slot while resolvedEntries keeps the String until a
        // resolver replaces it with a class, field or method.
        decodedNames[index] = new String(charArray);
        return index;
    }
    
    /**
     * Loads the class named by the deciphered text with Class.forName and stores it in the slot,
     * so later calls return the cached Class; a load failure becomes a RuntimeException carrying
     * only the original exception's text.
     */
    private static Class resolveClass(final long packed) {
        final int index = decodeIndex(packed);
        final Object o = resolvedEntries[index];
        try {
            if (o instanceof String) {
                final Class clazz = Class.forName(decodedNames[index]);
                resolvedEntries[index] = clazz;
                return clazz;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        // Reached when the slot already holds a resolved object, such as the int class preset in
        // slot 1.
        return (Class)o;
    }
    
    /**
     * Slot 1 starts as the primitive int class with its name marked as deciphered, so decodeIndex
     * and resolveClass return it without loading anything; the other four slots start as String
     * entries.
     */
    private static void initTables() {
        final Object[] entries = resolvedEntries;
        entries[0] = "";
        entries[1] = Integer.TYPE;
        decodedNames[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }
    
    /**
	 * Entry layout: owner class, field name and field type, separated by char 8;
	 * classes are packed values in base 36.
	 */
    private static Field resolveField(final long packed) {
        final int index = decodeIndex(packed);
        final Object o = resolvedEntries[index];
        if (o instanceof String) {
            final String s = decodedNames[index];
            int start = s.indexOf(8);
            // The owner and the field type are nested packed keys written in base 36, so each goes
            // through decodeIndex and resolveClass for its own slot.
            final Class owner = resolveClass(Long.parseLong(s.substring(0, start), 36));
            start++;
            int nameEnd = s.indexOf(8, start);
            final String name = s.substring(start, nameEnd);
            nameEnd++;
            // The field type runs to the end of the string, so a field entry needs no trailing
            // separator.
            final Class fieldType = resolveClass(Long.parseLong(s.substring(nameEnd), 36));
            Class current = owner;
            // Search order at each level: the fields declared by the current class, then its
            // interfaces and their superinterfaces, then one step up the superclass chain.
            while (true) {
                final Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    resolvedEntries[index] = field;
                    return field;
                }
                final Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field found = findField(interfaces[i], name, fieldType);
                        if (found != null) {
                            resolvedEntries[index] = found;
                            return found;
                        }
                    }
                }
                // Reaching java.lang.Object with no match throws a message naming the owner, field
                // type and field name.
                if (current.getName().equals("java.lang.Object")) {
                    final StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    // When getSuperclass returns null, as for an interface, the walk continues
                    // from the class resolved from a fixed packed key.
                    current = resolveClass(267503882333515L);
                }
            }
        }
        return (Field)o;
    }
    
    /**
	 * Entry layout: owner class, method name, parameter types and finally the
	 * return type, separated by char 8; classes are packed values in base 36.
	 */
    private static Method resolveMethod(final long packed) {
        final int index = decodeIndex(packed);
        final Object o = resolvedEntries[index];
        if (o instanceof String) {
            final String s = decodedNames[index];
            int start = s.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(s.substring(0, start), 36));
            start++;
            final int nameEnd = s.indexOf(8, start);
            final String name = s.substring(start, nameEnd);
            // Counts the separators after the one that follows the name; for an entry laid out as
            // owner, name, P1, P2, R, each followed by a separator, typeCount becomes 3.
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = s.indexOf(8, position)) > -1);
            // Every type except the last is a parameter; in the example above parameterCount is 2
            // and R is the return type.
            final int parameterCount = typeCount - 1;
            final Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            int typeStart = nameEnd + 1;
            for (int i = 0; i < typeCount; ++i) {
                // Each type is read up to the next separator, so the return type also needs a
                // trailing separator, otherwise substring receives -1 and throws.
                final int typeEnd = s.indexOf(8, typeStart);
                returnType = resolveClass(Long.parseLong(s.substring(typeStart, typeEnd), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                typeStart = typeEnd + 1;
            }
            Class current = owner;
            // First pass checks only the methods declared by the owner and its superclasses; when
            // getSuperclass returns null the fixed fallback key is resolved and this pass ends.
            while (true) {
                final Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    resolvedEntries[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(267503882333515L);
                    break;
                }
            }
            // Second pass visits the owner and each superclass again and searches each one's
            // interfaces depth-first.
            Class searched = owner;
            while (true) {
                final Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Method method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            resolvedEntries[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(267503882333515L);
                }
            }
            // Neither pass found a match; the message lists owner, return type, name and parameter
            // types in order.
            final StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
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
        return (Method)o;
    }
    
    /**
	 * The first character of the call name selects the kind of handle.
	 */
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String descriptor, final MethodType type, final long packed) {
        // Four kind characters select a field getter, setter, static getter or static setter; for
        // methods, one character means virtual, one means static, and any other means special with
        // the declaring class as the caller.
        final char kind = descriptor.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00ea' && kind != '\u00de' && kind != 'l' && kind != '\u00b5') {
                method = resolveMethod(packed);
                final Class declaringClass = method.getDeclaringClass();
                final String memberName = method.getName();
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00cc') {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                }
                else if (kind == '\u00fb') {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                }
                else {
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            }
            else {
                field = resolveField(packed);
                final Class declaringClass = field.getDeclaringClass();
                final String memberName = field.getName();
                final Class fieldType = field.getType();
                if (kind == '\u00ea') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                }
                else if (kind == '\u00de') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                }
                else if (kind == 'l') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                }
                else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }
            // The call site's last parameter is the packed long; dropping it makes the member
            // handle accept and ignore that trailing argument.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        }
        catch (Exception ex) {
            // The rethrown message names the exception class, the member resolved so far (field
            // first, then method), and the exception text.
            final StringBuilder builder = new StringBuilder();
            builder.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(ex.toString());
            throw new RuntimeException(builder.toString());
        }
    }
    
    /**
     * Every call through the new site first reaches link: the linker collects all call arguments
     * into an Object[] and has lookup, site, name and type bound in front, then the result is cast
     * to the site's type.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        }
        catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), ex);
        }
    }
    
    private static Object link(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final Object[] arguments) {
        try {
            // The packed key is taken from the last call argument, which bootstrap passed along
            // inside the collected array.
            final MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
            // After retargeting, later calls through the site go straight to the member handle and
            // no longer reach link.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The first call is completed here by spreading the collected arguments into the
            // resolved handle.
            return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }
    
    /**
     * Throws any Throwable without declaring it, relying on erased generics; the RuntimeException
     * return type only lets callers write a throw statement.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    private static String linkedString(final int key, final long seed) {
        // Cell 0 holds the call site made by the bootstrap handle with the (int, long) to String
        // type; a LinkageError from building it is stored, so every later call rethrows the same
        // error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, which Linkage.site has
            // checked against the site's target type.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodHandle stringBootstrapHandle() {
        // Cell 1 holds a handle to a static method of this class with the (Lookup, String,
        // MethodType) to CallSite bootstrap signature.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(TooltipBox.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective failures are turned into a matching LinkageError and cached like
                // direct linkage errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType stringSiteType() {
        final Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
    
    private static MethodHandle linkerHandle() {
        // Cell 2 holds a handle to the static method with the signature of link; bootstrap
        // collects arguments for it.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(TooltipBox.class, "", linkerType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType linkerType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }
    
    /**
     * Holds one outcome per cell: either a value or the LinkageError raised while building it.
     */
    private static final class Linkage
    {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Linkage> cells;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(final int cell, final Object value, final LinkageError linkageError) {
            // compareAndSet keeps the first stored outcome; a losing thread gets that earlier
            // outcome back, not its own.
            cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return cells.get(cell);
        }
        
        /**
         * A stored error is thrown again on each call, so a failed cell never retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError linkageError;
            // A LinkageError cause is reused as is; otherwise the exception type picks the error:
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError for any other type.
            if (ex.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)ex.getCause();
            }
            else {
                linkageError = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(ex.getMessage());
                }
                // The new error's cause is the original cause when there is one, else the
                // reflective exception itself.
                linkageError.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            }
            return linkageError;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // array[2] is the requested MethodType; a site whose target has any other type is
                // rejected with WrongMethodTypeException.
                if (((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    return invokeWithArguments;
                }
                throw new WrongMethodTypeException();
            }
            catch (Error error) {
                // Errors, including the ClassCastException and WrongMethodTypeException above, are
                // rethrown as they are; any other Throwable is wrapped in BootstrapMethodError.
                throw error;
            }
            catch (Throwable error2) {
                throw new BootstrapMethodError(error2);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() >= 2) {
                    if (methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                        // Accepts only bootstraps with at least two parameters whose first is a
                        // Lookup, and passes their result through an identity handle for the class
                        // in array[2], which converts it to that type.
                        return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
                    }
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable error2) {
                throw new BootstrapMethodError(error2);
            }
        }
        
        /**
         * Same undeclared rethrow as rethrow in the outer class.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Three cells: 0 for the string call site, 1 for the string bootstrap handle, 2 for
            // the linker handle.
            cells = new AtomicReferenceArray<>(3);
        }
    }
}
