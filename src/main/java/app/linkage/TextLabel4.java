/*
 * A clickable text label that measures and draws its string with either a compact or a regular
 * font, picked on each call from the compact flag. When hovered, it fills its bounds; when
 * highlighted, it draws a small outlined tag after the text. The tag caption comes from
 * decodeText, which builds a CallSite once through siteBootstrap, caches it in CallSiteLinkage
 * cell 1 and invokes its target. The remaining static code turns a long id into a Class, Method or
 * Field: decodeIndex picks a slot in the shared resolvedCache/lookupNames arrays and XOR-decodes
 * its string once, the resolve methods parse that string and store the resolved object back in the
 * slot, and resolveMemberHandle wraps the member as a MethodHandle. The static initializer fills
 * the tables before any of this runs.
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
 * Widths stored by setText and layout come from the upper-cased, cached glyph width, while draw
 * renders the text as given.
 */
public class TextLabel4 extends ClickableWidget {
    protected String text;
    protected double size;
    /**
     * A null color makes draw fall back to Palette.TEXT and Palette.TEXT_HOVER for the plain and
     * hovered states.
     */
    private Color color = Palette.TEXT;
    private boolean highlighted;
    private boolean compact;

    /**
     * Decoded string per table slot. Null means decodeIndex has not decoded that slot yet.
     */
    private static final String[] lookupNames = new String[5];
    /**
     * Per slot, holds either a String still to be parsed or the Class, Method or Field it resolved
     * to, so the second lookup of an id skips decoding and reflection.
     */
    private static final Object[] resolvedCache = new Object[5];

    /**
     * Uses size 0.9 and leaves width and height at whatever the widget base class gives them.
     */
    public TextLabel4(String text) {
        this(text, 0.9);
    }

    public TextLabel4(String text, double size) {
        this.text = text;
        this.size = size;
    }

    /**
     * Sets an explicit width, which layout keeps as long as it is not negative. A later setText
     * still overwrites it.
     */
    public TextLabel4(String text, double size, double width, double height) {
        this.text = text;
        this.size = size;
        setWidth(width);
        setHeight(height);
    }

    /**
     * Measures the upper-cased text with the font's cached width, so the result can be wider than
     * the string draw actually renders.
     */
    public double getUpperGlyphWidth() {
        final TextRenderer tr = compact ? getCompactFont(size) : getFont(size);
        return tr.getCachedStringWidth(text.toUpperCase());
    }

    /**
     * Same as getUpperGlyphWidth, but uses the renderer's uncached width call.
     */
    public double getUpperTextWidth() {
        final TextRenderer tr = compact ? getCompactFont(size) : getFont(size);
        return tr.getStringWidth(text.toUpperCase());
    }

    /**
     * Intentionally empty: the label keeps no per-frame state to advance.
     */
    @Override
    public void update() {
    }

    @Override
    public void draw() {
        String text = this.text;
        final TextRenderer tr = compact ? getCompactFont(size) : getFont(size);
        // The value from getCenteredX is used as the text's y coordinate and, offset by 0.5, as
        // the top of the tag.
        double ty = getCenteredX();
        if (isHovered()) {
            // The hover fill starts 0.5 to the right of the left edge and is 0.5 narrower, so the
            // right edge stays aligned.
            RenderUtils.drawFilledRectFloat(getX() + 0.5, getY(), getWidth() - 0.5, getHeight(), Palette.HOVER_FILL);
        }

        // With a custom color, hover uses its brighter() variant. Without one, hover switches to
        // the palette's hover text color.
        Color c = this.color != null ? isHovered() ? this.color.brighter() : this.color : isHovered() ? Palette.TEXT_HOVER : Palette.TEXT;
        // 5.0 is the left padding. The tag position below reuses it, once before the text and once
        // as a gap after it.
        double tx = getX() + 5.0;
        tr.drawStringPacked(text, tx, ty, c);
        if (highlighted) {
            // small tag drawn after the text
            double tw = tr.getCachedStringWidth(text);
            // With x 100 and a text width of 40, the tag's left edge is 100 + 40 + 10 = 150.
            double bw = getX() + tw + 5.0 * 2;
            double bh = ty + 0.5;
            // The tag box is a fixed 20 by 7 and does not grow with its caption.
            RenderUtils.drawRectOutlineDefault(bw, bh, 20, 7, Palette.tagColor());
            // The caption uses the monitor's regular 0.8 font, not the label's compact setting,
            // and is drawn white, inset 3 horizontally and 0.5 vertically inside the box.
            AppController.current.getMonitor().getFont(0.8, false).drawStringPacked(TextLabel4.decodeText(3598, 307366843374465L), bw + 3, bh + 0.5, Color.WHITE);
        }
    }

    /**
     * Returns getY() + height/2 − textWidth/2, using the uncached width of the text as given; for
     * y 10, height 20 and width 30 this gives 10 + 10 − 15 = 5.
     */
    public double getCenteredX() {
        final TextRenderer tr = compact ? getCompactFont(size) : getFont(size);
        double textWidth = tr.getStringWidth(text);
        return getY() + (getHeight() / 2) - textWidth / 2;
    }

    @Override
    public void layout() {
        // Only a negative width counts as unset, so a width from the constructor or setWidth
        // survives layout.
        if (getWidth() < 0) setWidth(getUpperGlyphWidth());
    }

    /**
     * Zero minimum sizes let a container shrink the label without limit.
     */
    @Override
    public double getMinWidth() {
        return 0;
    }

    @Override
    public double getMinHeight() {
        return 0;
    }

    public String getText() {
        return text;
    }

    /**
     * Recomputes the width every time, replacing any width set earlier, and returns this so calls
     * can be chained.
     */
    public TextLabel4 setText(String s) {
        this.text = s;
        setWidth(getUpperGlyphWidth());
        return this;
    }

    /**
     * Does not recompute the width, unlike setText; call setText or setWidth afterwards to keep
     * the width matched to the new size.
     */
    public void setSize(double size) {
        this.size = size;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        this.color = c;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isCompact() {
        return compact;
    }

    /**
     * Switches the font used by measurement and drawing but leaves the stored width untouched;
     * returns this for chaining.
     */
    public TextLabel4 setCompact(boolean compact) {
        this.compact = compact;
        return this;
    }

    /**
     * Checks the class's own declared methods, then searches each superinterface recursively,
     * depth-first in getInterfaces order. It returns the first match, or null. It does not visit
     * superclasses; resolveMethod walks those.
     */
    private static Method findMethod(Class<?> declaringClass, String methodName, Class<?> returnType, int paramCount, Class<?>[] parameterTypes) {
        Method method = findDeclaredMethod(declaringClass, methodName, returnType, paramCount, parameterTypes);
        if (method != null) {
            return method;
        }

        Class<?>[] interfaces = declaringClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethod(interfaces[i], methodName, returnType, paramCount, parameterTypes);
                if (method != null) {
                    return method;
                }
            }
        }

        return null;
    }

    /**
     * Field counterpart of findMethod: declared fields first, then each superinterface
     * recursively, depth-first.
     */
    private static Field findField(Class<?> declaringClass, String fieldName, Class<?> returnType) {
        Field field = findDeclaredField(declaringClass, fieldName, returnType);
        if (field != null) {
            return field;
        }

        Class<?>[] interfaces = declaringClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findField(interfaces[i], fieldName, returnType);
                if (field != null) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Matches only by identity: same name, the exact return type, and each parameter type equal,
     * with no subtype or boxing leeway. parameterTypes needs at least paramCount entries.
     */
    private static Method findDeclaredMethod(Class<?> declaringClass, String methodName, Class<?> returnType, int paramCount, Class<?>[] parameterTypes) {
        Method[] method = declaringClass.getDeclaredMethods();
        Class<?>[] methodEx;

        outer:
        for (int i = 0; i < method.length; i++) {
            if (!method[i].getName().equals(methodName)) {
                continue;
            }

            if (method[i].getReturnType() != returnType) {
                continue;
            }

            methodEx = method[i].getParameterTypes();

            if (methodEx.length != paramCount) {
                continue;
            }

            for (int j = 0; j < paramCount; j++) {
                if (methodEx[j] != parameterTypes[j]) {
                    // A single mismatching parameter abandons this candidate and moves on to the
                    // next declared method.
                    continue outer;
                }
            }
            return method[i];
        }
        return null;
    }

    /**
     * Returns the first declared field with this name whose type is exactly returnType, or null.
     */
    private static Field findDeclaredField(Class<?> declaringClass, String fieldName, Class<?> returnType) {
        Field[] field = declaringClass.getDeclaredFields();
        for (int i = 0; i < field.length; i++) {
            if (field[i].getName().equals(fieldName) && field[i].getType() == returnType) {
                return field[i];
            }
        }
        return null;
    }

    private static MethodHandle resolveMemberHandle(MethodHandles.Lookup caller, MutableCallSite callsite, String name, MethodType type, long id) {
        // The first character of name selects the member kind. An empty name throws here, before
        // the try block, so that exception is not wrapped.
        char tag = name.charAt(0);

        Method method = null;
        Field field = null;

        try {
            MethodHandle methodHandle;
            if (tag == 's' || tag == '\u00c3' || tag == 'e' || tag == '\u00c9') {
                field = resolveField(id);

                Class<?> declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> type0 = field.getType();

                if (tag == 's') {
                    methodHandle = caller.findGetter(declaringClass, fieldName, type0);
                } else if (tag == '\u00c3') {
                    methodHandle = caller.findSetter(declaringClass, fieldName, type0);
                } else if (tag == 'e') {
                    methodHandle = caller.findStaticGetter(declaringClass, fieldName, type0);
                } else {
                    methodHandle = caller.findStaticSetter(declaringClass, fieldName, type0);
                }
            } else {
                method = resolveMethod(id);

                Class<?> declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                Class<?> returnType = method.getReturnType();
                Class<?>[] parameterTypes = method.getParameterTypes();

                MethodType methodType = MethodType.methodType(returnType, parameterTypes);
                if (tag == '\u00ed') {
                    methodHandle = caller.findVirtual(declaringClass, methodName, methodType);
                } else if (tag == 'R') {
                    methodHandle = caller.findStatic(declaringClass, methodName, methodType);
                } else {
                    methodHandle = caller.findSpecial(declaringClass, methodName, methodType, declaringClass);
                }
            }

            // Inserts an ignored long parameter in the last position, so the handle accepts the
            // call site's trailing id argument and discards it.
            methodHandle = MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, long.class);

            return methodHandle;
        } catch (Exception e) {
            // The message carries the exception class, the member being linked (if it was resolved
            // before the failure) and the original text. The original exception is not attached as
            // the cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Each of the three cells holds either a value or a LinkageError: cell 0 the bootstrapMethod
     * handle, cell 1 the decodeText call site, and cell 2 the siteBootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first stored result win. A thread that loses the race
         * gets the stored one back, not its own, and a stored error is reused on every later call.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            CallSiteLinkage next = new CallSiteLinkage(value, error);
            cells.compareAndSet(cell, null, next);
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error each time instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args must be lookup, name and type. The returned object has to be a CallSite whose
         * target type equals args[2]. Errors propagate unchanged; any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * The bootstrap handle must take at least two parameters, the first a Lookup. Its result
         * is passed through an identity handle of the class in args[2], so a value that cannot
         * convert to that class ends as a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions map to the matching Error, and anything else to
         * IncompatibleClassChangeError. The original cause, or the exception itself, is attached
         * as the cause.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        /**
         * The unchecked generic cast lets checked throwables leave without wrapping. The return
         * type exists so callers can write throw pass(t); the method itself does not return
         * normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    // Decodes the cached entry selected by the id into lookupNames once and returns its index.
    private static int decodeIndex(long id) {
        // The bits from 46 up give the slot, which must be 0 to 4 or the array access throws.
        int index = (int) (id >>> 46);
        if (lookupNames[index] != null) {
            return index;
        }

        Object entry = resolvedCache[index];
        // A non-String slot, such as one already resolved, has nothing to decode, so its index is
        // returned as is.
        if (!(entry instanceof String)) {
            return index;
        }

        int offset;
        // Bits 42 to 47 give a value from 0 to 63, and each value maps to a fixed base. 63 falls
        // to the default base of 0.
        switch ((int) (id >>> 42 & 63L)) {
            case 0:
                offset = 48;
                break;
            case 1:
                offset = 29;
                break;
            case 2:
                offset = 49;
                break;
            case 3:
                offset = 6;
                break;
            case 4:
                offset = 17;
                break;
            case 5:
                offset = 30;
                break;
            case 6:
                offset = 14;
                break;
            case 7:
                offset = 25;
                break;
            case 8:
                offset = 23;
                break;
            case 9:
                offset = 15;
                break;
            case 10:
                offset = 22;
                break;
            case 11:
                offset = 43;
                break;
            case 12:
                offset = 26;
                break;
            case 13:
                offset = 42;
                break;
            case 14:
                offset = 59;
                break;
            case 15:
                offset = 31;
                break;
            case 16:
                offset = 19;
                break;
            case 17:
                offset = 55;
                break;
            case 18:
                offset = 44;
                break;
            case 19:
                offset = 62;
                break;
            case 20:
                offset = 18;
                break;
            case 21:
                offset = 47;
                break;
            case 22:
                offset = 16;
                break;
            case 23:
                offset = 50;
                break;
            case 24:
                offset = 36;
                break;
            case 25:
                offset = 8;
                break;
            case 26:
                offset = 3;
                break;
            case 27:
                offset = 10;
                break;
            case 28:
                offset = 37;
                break;
            case 29:
                offset = 1;
                break;
            case 30:
                offset = 46;
                break;
            case 31:
                offset = 54;
                break;
            case 32:
                offset = 39;
                break;
            case 33:
                offset = 57;
                break;
            case 34:
                offset = 12;
                break;
            case 35:
                offset = 5;
                break;
            case 36:
                offset = 11;
                break;
            case 37:
                offset = 4;
                break;
            case 38:
                offset = 33;
                break;
            case 39:
                offset = 45;
                break;
            case 40:
                offset = 34;
                break;
            case 41:
                offset = 13;
                break;
            case 42:
                offset = 60;
                break;
            case 43:
                offset = 51;
                break;
            case 44:
                offset = 63;
                break;
            case 45:
                offset = 40;
                break;
            case 46:
                offset = 9;
                break;
            case 47:
                offset = 56;
                break;
            case 48:
                offset = 58;
                break;
            case 49:
                offset = 38;
                break;
            case 50:
                offset = 24;
                break;
            case 51:
                offset = 53;
                break;
            case 52:
                offset = 41;
                break;
            case 53:
                offset = 28;
                break;
            case 54:
                offset = 2;
                break;
            case 55:
                offset = 7;
                break;
            case 56:
                offset = 35;
                break;
            case 57:
                offset = 20;
                break;
            case 58:
                offset = 32;
                break;
            case 59:
                offset = 61;
                break;
            case 60:
                offset = 21;
                break;
            case 61:
                offset = 27;
                break;
            case 62:
                offset = 52;
                break;
            default:
                offset = 0;
                break;
        }
        int base = offset;

        int[] parts = new int[6];
        for (int i = 0; i < 6; i++) {
            // Six 7-bit fields are taken high to low (bits 35 to 41 down to bits 0 to 6), each
            // minus the base, wrapped into 0 to 127. For example, a field of 5 with base 10 gives
            // 5 − 10 + 128 = 123.
            int part = (int) (id >>> 7 * (5 - i) & 0x7fL) - base;
            if (part < 0) {
                part += 128;
            }
            parts[i] = part;
        }

        // The key parts cycle every six characters, so an 8-character entry uses parts 0 to 5,
        // then 0 and 1. The first zero part stops decoding, and the remaining characters are kept
        // unchanged.
        char[] raw = ((String) entry).toCharArray();
        for (int i = 0; i < raw.length; i++) {
            int part = parts[i % parts.length];
            if (part == 0) break;
            raw[i] ^= part;
        }

        // Only the decoded text is stored; resolvedCache keeps the String until a resolve method
        // replaces it.
        lookupNames[index] = new String(raw);
        return index;
    }

    /**
     * On first use, loads the class named by the decoded slot and caches the Class in
     * resolvedCache. Ids must name class slots, because a non-String slot is cast straight to
     * Class.
     */
    private static Class resolveClass(long id) {
        Class type = null;
        int elementIndex = decodeIndex(id);
        Object entry = resolvedCache[elementIndex];
        try {
            if (entry instanceof String) {
                type = (Class) Class.forName(lookupNames[elementIndex]);
                resolvedCache[elementIndex] = type;
                return type;
            }
        } catch (Exception e) {
            // Only the exception's text survives the wrapping; its stack trace and cause are
            // dropped.
            throw new RuntimeException(e.toString());
        }

        type = (Class) entry;
        return type;
    }

    /**
     * Slot 1 is preloaded with int.class, so resolveClass returns it without loading anything. Its
     * name is preset so decodeIndex returns early for it.
     */
    private static void initLookupTable() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        lookupNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    // Entry format: owner class id, name, then parameter type ids followed by the return type id, separated by '\b'.
    private static Method resolveMethod(long id) {
        Method method = null;
        int elementIndex = decodeIndex(id);
        Object entry = resolvedCache[elementIndex];
        if (entry instanceof String) {
            String raw = lookupNames[elementIndex];
            // The declaring class id is the base-36 number before the first '\b'.
            int offset = raw.indexOf(8);
            Class declaringClass = resolveClass(Long.parseLong(raw.substring(0, offset), 36));
            int cursor = offset + 1;
            offset = raw.indexOf(8, cursor);
            String methodName = raw.substring(cursor, offset);
            // Counts the '\b' separators after the name. The example "…\bname\bP\bR\b" gives a
            // count of 2, meaning one parameter plus the return type. Each type id, including the
            // last, must be followed by '\b'.
            int count = -1;
            int limit = offset;
            do {
                count++;
                limit++;
            } while ((limit = raw.indexOf(8, limit)) > -1);
            Class[] parameterTypes = new Class[count - 1];
            int parameterLoop = count - 1;
            Class returnType;
            cursor = offset + 1;
            returnType = null;
            // Each parsed class is assigned to returnType, so the last one stays the return type
            // and the earlier ones fill parameterTypes.
            for (int i = 0; i < count; i++) {
                offset = raw.indexOf(8, cursor);

                returnType = resolveClass(Long.parseLong(raw.substring(cursor, offset), 36));

                if (i < parameterLoop) {
                    parameterTypes[i] = returnType;
                }
                cursor = offset + 1;
            }

            // First pass: look for a declared method on the class and each superclass, stopping at
            // java.lang.Object. A null superclass resolves a fixed id and ends this pass.
            Class cursorClass = declaringClass;
            while (true) {
                method = findDeclaredMethod(cursorClass, methodName, returnType, parameterLoop, parameterTypes);
                if (method != null) {
                    resolvedCache[elementIndex] = method;
                    return method;
                }

                if (cursorClass.getName().equals("java.lang.Object")) {
                    break;
                }

                cursorClass = cursorClass.getSuperclass();
                if (cursorClass == null) {
                    resolveClass(223570360935802L);
                    break;
                }
            }

            // Second pass: search the interfaces of each class in the chain. Here a null
            // superclass is replaced by the class from the same fixed id, and the walk continues
            // from it.
            cursorClass = declaringClass;
            while (true) {
                Class[] interfaces = cursorClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        method = findMethod(interfaces[i], methodName, returnType, parameterLoop, parameterTypes);

                        if (method != null) {
                            resolvedCache[elementIndex] = method;
                            return method;
                        }
                    }
                }

                if (cursorClass.getName().equals("java.lang.Object")) {
                    break;
                }

                cursorClass = cursorClass.getSuperclass();

                if (cursorClass == null) {
                    cursorClass = (Class) resolveClass(223570360935802L);
                }
            }

            // The message spells out the signature being searched for: owner, return type, name
            // and parameter list.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ");
            sb.append(declaringClass.getName());
            sb.append(' ');
            sb.append(returnType.getName());
            sb.append(' ');
            sb.append(methodName);
            sb.append('(');

            for (int i = 0; i < parameterLoop; i++) {
                sb.append(parameterTypes[i].getName());
                if (i + 1 < parameterLoop) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        method = (Method) entry;
        return method;
    }

    private static Field resolveField(long id) {
        Class cursorClass;
        Field field = null;
        int elementIndex = decodeIndex(id);
        Object entry = resolvedCache[elementIndex];
        if (entry instanceof String) {
            String raw = lookupNames[elementIndex];
            int offset = raw.indexOf(8);
            // A field entry is the owner id, '\b', the name, '\b', and then the type id running to
            // the end of the string, with no trailing separator.
            Class declaringClass = resolveClass(Long.parseLong(raw.substring(0, offset), 36));
            int cursor = offset + 1;
            offset = raw.indexOf(8, cursor);
            String fieldName = raw.substring(cursor, offset);
            cursor = offset + 1;
            Class fieldType = resolveClass(Long.parseLong(raw.substring(cursor), 36));

            cursorClass = declaringClass;
            // For each class from the owner upward, checks its declared fields and then its
            // interfaces before moving to the superclass.
            while (true) {
                field = findDeclaredField(cursorClass, fieldName, fieldType);
                if (field != null) {
                    resolvedCache[elementIndex] = field;
                    return field;
                }

                Class[] interfaces = cursorClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findField(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            resolvedCache[elementIndex] = field;
                            return field;
                        }
                    }
                }

                if (cursorClass.getName().equals("java.lang.Object")) {
                    break;
                }

                cursorClass = cursorClass.getSuperclass();
                if (cursorClass == null) {
                    cursorClass = (Class) resolveClass(223570360935802L);
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ");
            sb.append(declaringClass.getName());
            sb.append(' ');
            sb.append(fieldType.getName());
            sb.append(' ');
            sb.append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        field = (Field) entry;
        return field;
    }

    private static String decodeText(int id, long info) {
        // The call site is built once and cached, and a link failure is cached as well. Later
        // calls reuse the site or rethrow the stored error.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // The site type (int, long)String is checked against the returned site's target by
                // CallSiteLinkage.site.
                Object site = CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeTextType());
                linkage = CallSiteLinkage.keep(1, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        try {
            // invokeExact needs the arguments to be exactly int and long and the result to be cast
            // to String. Any throwable propagates unwrapped through pass.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, info);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * args must end with a Long member id. The call site is relinked to the resolved member, so
     * later calls go straight to it, and this first call is completed by spreading args into the
     * same handle.
     */
    private static Object bootstrapSpread(MethodHandles.Lookup caller, MutableCallSite callsite, String name, MethodType type, Object[] args) {
        try {
            MethodHandle methodHandle = resolveMemberHandle(caller, callsite, name, type, ((Long) args[args.length - 1]).longValue());
            callsite.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
            return methodHandle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Resolves a static bootstrapType-shaped handle once and caches it in cell 0. A reflective
     * failure is converted by failure() and cached as an error.
     */
    private static MethodHandle bootstrapMethod() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle value = MethodHandles.lookup().findStatic(TextLabel4.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(0, value, null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, MutableCallSite, String, MethodType and Object[] to Object, matching the
        // parameters of bootstrapSpread.
        Class<?>[] argTypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, argTypes);
    }

    private static MethodType decodeTextType() {
        Class<?>[] argTypes = {int.class, long.class};
        return MethodType.methodType(String.class, argTypes);
    }

    /**
     * Same lazy caching as bootstrapMethod, using cell 2 and siteBootstrapType.
     */
    private static MethodHandle siteBootstrap() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle value = MethodHandles.lookup().findStatic(TextLabel4.class, "", siteBootstrapType());
                linkage = CallSiteLinkage.keep(2, value, null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType siteBootstrapType() {
        // Lookup, String and MethodType to CallSite, matching the parameters of bootstrapCallSite.
        Class<?>[] argTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, argTypes);
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The site starts with a target that collects every call argument into an Object[] and
        // prepends lookup, callsite, name and type. The first invocation therefore reaches the
        // bootstrap handle, which can relink the site.
        MutableCallSite callsite = new MutableCallSite(type);
        try {
            MethodHandle target = MethodHandles.insertArguments(bootstrapMethod().asCollector(Object[].class, type.parameterCount()), 0, lookup, callsite, name, type);
            callsite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return callsite;
        } catch (Exception e) {
            // The wrapped exception keeps the original as its cause and adds the site's name and
            // type to the message.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    static {
        // Runs at class initialization, so the lookup tables are filled before any static resolve
        // can read them.
        initLookupTable();
    }
}
