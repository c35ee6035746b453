/*
 * Draws a single-line label whose string is built from a DynamicAccessor11's title and name around
 * a position reported by CaretLocator.DEFAULT. It picks a bold or regular TextRenderer from the
 * accessor's bold flag and the size it stores as position. draw centers the string vertically,
 * chooses one of four draw calls from the vertical and reversed flags, and then sets the component
 * description from the title and the extra text field. The static members resolve long keys at run
 * time: a key selects a slot, decodeIndex decodes that slot's stored string once, and
 * resolveClass, resolveField and resolveMethod turn the result into reflection objects cached in
 * the same slot. bootstrap and invokeBootstrap link a MutableCallSite that relinks itself to a
 * direct handle on its first call, and CallSiteLinker caches three lazily built objects or the
 * linkage errors met while building them.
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

public class TextLabel6 extends Component2 {

    /**
     * Holds the name, title, size, position and bold flag; most getters and setters below delegate
     * to it, so replacing it through setState changes all of them at once.
     */
    DynamicAccessor11 state;
    /**
     * Extra text appended after the title in the description that draw sets; when empty, nothing
     * is appended.
     */
    protected String text = "";
    /**
     * When true, draw shifts x right by half the bounds width and uses the centered or shadowed
     * draw call.
     */
    private boolean vertical = false;
    /**
     * Selects drawString or drawShadowedString in draw instead of drawStringPacked or
     * drawCenteredString.
     */
    boolean reversed;
    protected String title;
    Color color;

    /**
     * Delegates with reversed set to false.
     */
    public TextLabel6(String name, String title, double minSize, double size, Color color, boolean bold) {
        this(name, title, minSize, size, color, bold, false);
    }

    /**
     * Delegates with empty extra text; minSize becomes the accessor's size and size becomes its
     * position, which is why getMinSize reads getSize and getSize reads getPosition.
     */
    public TextLabel6(String name, String title, double minSize, double size, Color color, boolean bold, boolean reversed) {
        this(name, title, "", minSize, size, color, bold, reversed);
    }

    /**
     * size and position reach the accessor in that order; vertical keeps its false default.
     */
    public TextLabel6(String name, String title, String text, double size, double position, Color color, boolean bold, boolean reversed) {
        this.state = new DynamicAccessor11(name, title, size, position, bold);
        this.color = color;
        this.reversed = reversed;
        this.text = text;
    }

    @Override
    public void layout() {
        // Draws at the component's own coordinates, so each layout pass also refreshes the
        // description.
        draw(getX(), getY());
    }

    public String getText() {
        return text;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Returns the accessor's name, the part that draw and getTextOffset place after a prefix of
     * the title.
     */
    public String getSuffix() {
        return state.getName();
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Reports the accessor's bold flag; measureText and getTextHeight use it to pick the bold
     * renderer.
     */
    public boolean isWrapped() {
        return state.isBold();
    }

    public void setBold(boolean bold) {
        this.state.setBold(bold);
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setState(DynamicAccessor11 state) {
        this.state = state;
    }

    public DynamicAccessor11 getState() {
        return state;
    }

    /**
     * Writes the accessor's name, the same value getSuffix returns.
     */
    public void setLabel(String name) {
        state.setName(name);
    }

    public String getValue() {
        return state.getTitle();
    }

    /**
     * Despite the parameter name, this writes the accessor's title, the string getValue returns
     * and draw displays.
     */
    public void setName(String name) {
        this.state.setTitle(name);
    }

    public void setSize(double size) {
        state.setSize(size);
    }

    public void setPosition(double position) {
        state.setPosition(position);
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Returns the accessor's position, the value passed to getFontRenderer and getBoldFontRenderer
     * throughout this class.
     */
    public double getSize() {
        return state.getPosition();
    }

    public double getMinSize() {
        return state.getSize();
    }

    /**
     * Cases are tested in order: a position equal to the title's last index gives the full title
     * width, -1 the name's width, -2 zero, and any other value the width of the title's first
     * position chars followed by the name. For example, title "abc" located at 1 measures "a" plus
     * the name. With an empty title the first test compares against -1, so -1 then yields the
     * title's width.
     */
    public double getTextOffset() {
        // The position is located afresh on each call, so it follows any change to the accessor.
        int position = CaretLocator.DEFAULT.locate(this.state);
        TextRenderer textRenderer;
        try {
            // The accessor's position gives the renderer size and its bold flag the renderer kind,
            // the same choice draw makes.
            textRenderer = this.state.isBold() ? getBoldFontRenderer(this.state.getPosition()) :
                    getFontRenderer(this.state.getPosition());
        } catch (RenderException renderException) {
            // toUnchecked returns the very exception it receives, so callers see the original
            // RenderException.
            throw toUnchecked(renderException);
        }
        try {
            if(position == this.state.getTitle().length() - 1) {
                return textRenderer
                        .getCachedStringWidth(getValue());
            }
        }catch(RenderException e){
            throw toUnchecked(e);
        }
        try {
            if (position == -1) {
                return textRenderer
                        .getCachedStringWidth(getSuffix());
            }
        }catch(RenderException e){
            throw toUnchecked(e);
        }
        try{
        if (position == -2) return 0;
        }catch(RenderException e){
            throw toUnchecked(e);
        }
        // Uses the cached width call, unlike measureText.
        return textRenderer
                .getCachedStringWidth(getValue().substring(0, position) + getSuffix());
    }

    @Override
    public double getWidth() {
        // Width covers the whole title at the current size, whatever the caret position, unlike
        // getOffset.
        return measureText();
    }

    public double getTextWidth() {
        return measureText();
    }

    @Override
    public double getOffset() {
        // The offset follows the located position through getTextOffset.
        return getTextOffset();
    }

    /**
     * Returns its argument unchanged; every catch block in draw and getTextOffset rethrows through
     * it.
     */
    private static RenderException toUnchecked(RenderException checked) {
        return checked;
    }

    public double measureText() {
        // getSize returns the accessor's position, so the size matches the one draw uses.
        double size = getSize();
        return isWrapped() ? getBoldFontRenderer(size).getStringWidth(getValue()) :
                getFontRenderer(size).getStringWidth(getValue());
    }

    public double getTextHeight() {
        // The same renderer choice as measureText, asked for height instead of width.
        double size = getSize();
        return isWrapped() ? getBoldFontRenderer(size).getStringHeight(getValue()) :
                getFontRenderer(size).getStringHeight(getValue());
    }

    public void draw(double x, double y) {
        try {
            // An empty title skips drawing and also leaves the description as it was.
            if (getValue().isEmpty()) return;
        }catch(RenderException e){
            throw toUnchecked(e);
        }
        int position = CaretLocator.DEFAULT.locate(this.state);
        TextRenderer textRenderer;
        try {
            textRenderer = this.state.isBold() ? getBoldFontRenderer(this.state.getPosition()) :
                    getFontRenderer(this.state.getPosition());
        } catch (RenderException renderException) {
            throw toUnchecked(renderException);
        }
        String text;
        // A negative position shows only the name; at or past the title's last index, the whole
        // title; otherwise the title's first position chars plus the name, so title "hello" at
        // position 2 gives "he" followed by the name.
        if (position < 0) {
            text = this.state.getName();
        } else if (position >= this.state.getTitle().length() - 1) {
            text = this.state.getTitle();
        } else {
            try {
                text = this.state.getTitle().substring(0, position) + this.state.getName();
            }catch(RenderException e){
                throw toUnchecked(e);
            }
        }
        // The measured width of the chosen string is what centers it: with bounds height 20 and a
        // measured value of 8, y moves down by 10 - 4 = 6.
        double textHeight = textRenderer.getStringWidth(text);
        y = y + getBoundsHeight() / 2
                - textHeight / 2;
        // Only vertical labels move to the horizontal middle of the bounds.
        x += vertical ? (getBoundsWidth() / 2) : 0.0f;
        try {
            // Reversed and vertical draw shadowed, reversed alone draws plainly, vertical alone
            // draws centered, and neither draws packed.
            if (reversed) {
                if (vertical) {
                    textRenderer.drawShadowedString(text, x, y, color);
                } else {
                    textRenderer.drawString(text, x, y, color);
                }
            } else if (vertical) {
                textRenderer.drawCenteredString(text, x, y, color);
            } else {
                textRenderer.drawStringPacked(text, x, y, color);
            }
        }catch(RenderException e){
            throw toUnchecked(e);
        }
        // True when the position is before the title's last index, that is, when the full title
        // was not what got drawn.
        boolean flag = false;
        try {
            flag = position < this.state.getTitle().length() - 1;
        }catch(RenderException e){
            throw toUnchecked(e);
        }
        boolean additionalText = false;
        try {
            // An empty extra text contributes nothing to the description.
            additionalText = !this.text.isEmpty();
        }catch(RenderException e){
            throw toUnchecked(e);
        }
        // The description is the title when flag holds, then the extra text; the string from
        // constantString goes between them only when both are present. With flag false and text
        // "x" the description is just "x"; with flag false and empty text it is empty.
        try {
            text = new StringBuilder()
                    .append(flag ? this.state.getTitle() : "")
                    .append(additionalText ? (flag ? constantString(8115, 287860827414625L) : "") + this.text : "").toString();
        }catch(RenderException e){
            throw toUnchecked(e);
        }
        setDescription(text);
    }

    @Override
    public void handleEvent(UiEvent event) {

    }

    @Override
    public void reset() {

    }

    @Override
    public void dispose() {

    }

    @Override
    public void update() {

    }

    /**
     * Parallel tables indexed by the slot a long key selects; resolvedSlots starts with a stored
     * string per slot, which is overwritten by the Class, Field or Method once resolved, while
     * nameSlots keeps the decoded text.
     */
    private static final Object[] resolvedSlots = new Object[5];
    private static final String[] nameSlots = new String[5];

    static {
        // The tables are filled once, when the class initializes, before any static lookup runs.
        initTables();
    }

    private static void initTables() {
        resolvedSlots[0] = "";
        // Slot 1 is filled in ahead with the primitive int class and a name, so decodeIndex and
        // resolveClass return it without decoding or loading anything.
        resolvedSlots[1] = int.class;
        nameSlots[1] = "java/lang/Integer";
        resolvedSlots[2] = "";
        resolvedSlots[3] = "";
        resolvedSlots[4] = "";
    }

    /**
     * Returns the slot index and, on first use of a slot whose entry is still a string, stores the
     * decoded text in nameSlots.
     */
    private static int decodeIndex(long fieldValue) {
        // Bits 46 and above give the slot, so a key must keep that value within the five table
        // entries.
        int idx = (int) (fieldValue >>> 46);
        // A slot is decoded at most once; later calls return at once.
        if (nameSlots[idx] != null) {
            return idx;
        }
        Object slot = resolvedSlots[idx];
        // An already resolved slot holds a reflection object, which needs no decoding.
        if (!(slot instanceof String)) {
            return idx;
        }
        int key;
        // Bits 42 to 47 give a value from 0 to 63 that this table maps to a key; 63 takes the
        // default.
        switch ((int) (fieldValue >>> 42 & 0x3f)) {
            case 0:
                key = 37;
                break;
            case 1:
                key = 20;
                break;
            case 2:
                key = 61;
                break;
            case 3:
                key = 51;
                break;
            case 4:
                key = 33;
                break;
            case 5:
                key = 58;
                break;
            case 6:
                key = 0;
                break;
            case 7:
                key = 25;
                break;
            case 8:
                key = 6;
                break;
            case 9:
                key = 24;
                break;
            case 10:
                key = 26;
                break;
            case 11:
                key = 4;
                break;
            case 12:
                key = 31;
                break;
            case 13:
                key = 18;
                break;
            case 14:
                key = 21;
                break;
            case 15:
                key = 59;
                break;
            case 16:
                key = 49;
                break;
            case 17:
                key = 11;
                break;
            case 18:
                key = 2;
                break;
            case 19:
                key = 50;
                break;
            case 20:
                key = 40;
                break;
            case 21:
                key = 9;
                break;
            case 22:
                key = 7;
                break;
            case 23:
                key = 19;
                break;
            case 24:
                key = 30;
                break;
            case 25:
                key = 52;
                break;
            case 26:
                key = 3;
                break;
            case 27:
                key = 29;
                break;
            case 28:
                key = 23;
                break;
            case 29:
                key = 5;
                break;
            case 30:
                key = 16;
                break;
            case 31:
                key = 56;
                break;
            case 32:
                key = 15;
                break;
            case 33:
                key = 39;
                break;
            case 34:
                key = 47;
                break;
            case 35:
                key = 41;
                break;
            case 36:
                key = 28;
                break;
            case 37:
                key = 35;
                break;
            case 38:
                key = 8;
                break;
            case 39:
                key = 32;
                break;
            case 40:
                key = 12;
                break;
            case 41:
                key = 27;
                break;
            case 42:
                key = 10;
                break;
            case 43:
                key = 54;
                break;
            case 44:
                key = 46;
                break;
            case 45:
                key = 45;
                break;
            case 46:
                key = 22;
                break;
            case 47:
                key = 14;
                break;
            case 48:
                key = 36;
                break;
            case 49:
                key = 34;
                break;
            case 50:
                key = 43;
                break;
            case 51:
                key = 38;
                break;
            case 52:
                key = 13;
                break;
            case 53:
                key = 57;
                break;
            case 54:
                key = 1;
                break;
            case 55:
                key = 55;
                break;
            case 56:
                key = 53;
                break;
            case 57:
                key = 42;
                break;
            case 58:
                key = 62;
                break;
            case 59:
                key = 48;
                break;
            case 60:
                key = 63;
                break;
            case 61:
                key = 60;
                break;
            case 62:
                key = 17;
                break;
            default:
                key = 44;
                break;
        }
        // Six deltas are applied in rotation over the chars of the stored string.
        int[] deltas = new int[6];
        for (int i = 0; i < 6; i++) {
            // Group i is the seven bits starting at bit 35 - 7i, so i = 0 reads bits 35..41 and i
            // = 5 bits 0..6; subtracting the key and adding 128 when negative keeps the delta in
            // 0..127, for example 10 - 37 = -27 becomes 101.
            int delta = (int) (fieldValue >>> 7 * (5 - i) & 0x7f) - key;
            if (delta < 0) delta = 128 + delta;
            deltas[i] = delta;
        }
        char[] data = ((String) slot).toCharArray();
        // Each char is XORed with the next delta, cycling every six chars; a zero delta ends the
        // loop and leaves the remaining chars as stored.
        for (int i = 0; i < data.length; i++) {
            int delta = deltas[i % deltas.length];
            if (delta == 0) {
                break;
            }
            data[i] = (char) (data[i] ^ delta);
        }
        // The decoded text is cached so every resolver reads it from nameSlots.
        nameSlots[idx] = new String(data);
        return idx;
    }

    /**
     * Returns a string for an ordinal and key through a call site built once and kept in cell 0;
     * the first call through the site links it, and later calls go straight to the linked target.
     */
    private static String constantString(int ordinal, long key) {
        CallSiteLinker result = CallSiteLinker.cells.get(0);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError failure) {
                // A linkage failure is cached too, so each later call rethrows the same error from
                // get.
                result = CallSiteLinker.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) to String type that constantType declares,
            // so the cast and the argument types must stay as written.
            return (String) ((CallSite) result.get()).getTarget().invokeExact(ordinal, key);
        } catch (Throwable failure) {
            // Any throwable, checked or not, leaves this method unwrapped.
            throw CallSiteLinker.pass(failure);
        }
    }

    /**
     * Looks up the static bootstrap method once and keeps it in cell 1; reflective lookup failures
     * are turned into linkage errors before caching.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker result = CallSiteLinker.cells.get(1);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(TextLabel6.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                result = CallSiteLinker.keep(1, null, CallSiteLinker.failure(failure));
            } catch (LinkageError failure) {
                result = CallSiteLinker.keep(1, null, failure);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType bootstrapType() {
        // Matches the shape of bootstrap: a lookup, a name and a type, returning a CallSite.
        return MethodType
                .methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType constantType() {
        // The call type of the constant site: an int and a long in, a String out.
        return MethodType
                .methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * One cached result per cell index: either a value or the LinkageError met while making it.
     */
    private static final class CallSiteLinker {
        /**
         * Cell 0 holds the constant call site, cell 1 the bootstrap handle and cell 2 the invoke
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only the first result for a cell; a thread that loses the race
            // returns the winner's entry, so all callers share one value or one error.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return (CallSiteLinker) cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every read, so one failed link keeps failing.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle and accepts its result only if it is a CallSite whose target
         * type equals arguments[2], the requested type; errors pass through as they are and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
         * Runs a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters, then casts its result to the class in arguments[2] through an identity
         * handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error: a LinkageError cause is
         * returned as is; otherwise an illegal access, missing method or missing field gets its
         * own error, and anything else IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if ((thrown.getCause() instanceof LinkageError)) {
                return (LinkageError) thrown.getCause();
            }
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if ((thrown instanceof IllegalAccessException)) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if ((thrown instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if ((thrown instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError) error;
        }

        /**
         * Rethrows any throwable without wrapping: the cast to E is unchecked and never tested at
         * run time, and the RuntimeException return type lets callers write throw pass(t).
         */
        static <E extends Throwable> RuntimeException pass(Throwable thrown)
                throws E {
            throw (E) thrown;
        }

    }

    /**
     * Resolves a key to a Field, searching the owner class, its interfaces and its superclasses,
     * and caches the Field in the key's slot so later calls return it directly.
     */
    private static Field resolveField(long fieldValue) {
        int idx = decodeIndex(fieldValue);
        Object slot = resolvedSlots[idx];
        if ((slot instanceof String)) {
            String meta = nameSlots[idx];
            int p1 = meta.indexOf('\b');
            // The decoded text holds owner, field name and type, separated by backspace chars;
            // owner and type are base-36 keys resolved again through resolveClass.
            Class cls = resolveClass(Long.parseLong(meta.substring(0, p1), 36));
            int p2 = meta.indexOf('\b', p1 + 1);
            String fieldName = meta.substring(p1 + 1, p2);
            Class fieldType = resolveClass(Long.parseLong(meta.substring(p2 + 1), 36));
            Object currentClass = cls;
            // Search order is the class's declared fields, then its interfaces recursively, then
            // the superclass, stopping after java.lang.Object.
            for (; ; ) {
                Field f = findDeclaredField((Class) currentClass, fieldName, fieldType);
                if (f != null) {
                    resolvedSlots[idx] = f;
                    return f;
                }
                Class[] itfs = ((Class) currentClass).getInterfaces();
                if (itfs != null) {
                    for (int i = 0; i < itfs.length; i++) {
                        f = findField(itfs[i], fieldName, fieldType);
                        if (f != null) {
                            resolvedSlots[idx] = f;
                            return f;
                        }
                    }
                }
                if (((Class) currentClass).getName().equals("java.lang.Object")) {
                    break;
                }
                currentClass = ((Class) currentClass).getSuperclass();
                if (currentClass == null) {
                    // When there is no superclass, the search continues from the class resolved
                    // for this fixed key.
                    currentClass = resolveClass(257666909976274L);
                }
            }
            // Reaching here means no class in the chain declares a field with that exact name and
            // type.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field) slot;
    }

    /**
     * Resolves a key to a Method by name, exact return type and exact parameter types, and caches
     * it in the key's slot.
     */
    private static Method resolveMethod(long fieldValue) {
        int idx = decodeIndex(fieldValue);
        Object slot = resolvedSlots[idx];
        if ((slot instanceof String)) {
            String meta = nameSlots[idx];
            int p1 = meta.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(meta.substring(0, p1), 36));
            int p2 = meta.indexOf('\b', p1 + 1);
            String methodName = meta.substring(p1 + 1, p2);
            // Counts the separators after the name; for "name\bA\bB\bR\b" the tokens A, B and R
            // each end with one, so cnt is 3, giving two argument types and R as the return type.
            int cnt = -1;
            for (int p = p2 + 1; ; p++) {
                cnt++;
                p = meta.indexOf('\b', p);
                if (p <= -1) {
                    break;
                }
            }
            Class[] argTypes = new Class[cnt - 1];
            Class returnType = null;
            int si = p2 + 1;
            for (int i = 0; i < cnt; i++) {
                p2 = meta.indexOf('\b', si);
                // Each token is resolved in turn; the last one read stays in returnType, and only
                // the first cnt - 1 are kept as arguments.
                returnType = resolveClass(Long.parseLong(meta.substring(si, p2), 36));
                if (i < argTypes.length) {
                    argTypes[i] = returnType;
                }
                si = p2 + 1;
            }
            // First pass: declared methods up the superclass chain; a null superclass ends the
            // pass after resolving the fixed key.
            Object currentClass = cls;
            for (; ; ) {
                Method m = findDeclaredMethod((Class) currentClass, methodName, returnType, argTypes.length, argTypes);
                if (m != null) {
                    resolvedSlots[idx] = m;
                    return m;
                }
                if (((Class) currentClass).getName().equals("java.lang.Object")) {
                    break;
                }
                currentClass = ((Class) currentClass).getSuperclass();
                if (currentClass == null) {
                    resolveClass(257666909976274L);
                    break;
                }
            }
            // Second pass: interfaces of each class in the chain, searched recursively through
            // findMethod.
            currentClass = cls;
            for (; ; ) {
                Class[] itfs = ((Class) currentClass).getInterfaces();
                if (itfs != null) {
                    for (int j = 0; j < itfs.length; j++) {
                        Method m = findMethod(itfs[j], methodName, returnType, argTypes.length, argTypes);
                        if (m != null) {
                            resolvedSlots[idx] = m;
                            return m;
                        }
                    }
                }
                if (((Class) currentClass).getName().equals("java.lang.Object")) {
                    break;
                }
                currentClass = ((Class) currentClass).getSuperclass();
                if (currentClass == null) {
                    currentClass = resolveClass(257666909976274L);
                }
            }
            StringBuffer sb = new StringBuffer();
            // The message lists owner, return type, name and parameter types, comma separated.
            sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int argIndex = 0; argIndex < argTypes.length; ) {
                sb.append(argTypes[argIndex].getName());
                if (++argIndex < argTypes.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) slot;
    }

    /**
     * Class.forName loads the decoded name on first use and caches the Class; any failure is
     * rethrown as a RuntimeException carrying only the original exception's text.
     */
    private static Class resolveClass(long fieldValue) {
        int idx = decodeIndex(fieldValue);
        Object slot = resolvedSlots[idx];
        try {
            if ((slot instanceof String)) {
                Class cls = Class.forName(nameSlots[idx]);
                resolvedSlots[idx] = cls;
                return cls;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) slot;
    }

    /**
     * Matches on name and identical type; the first match in getDeclaredFields order wins, and
     * inherited fields are not seen.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if ((fields[i].getName().equals(name)) && (fields[i].getType() == type)) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * Falls back to the interfaces, depth first, when the class itself declares no match.
     */
    private static Field findField(Class cls, String name, Class type) {
        Field f = findDeclaredField(cls, name, type);
        if (f != null) {
            return f;
        }
        Class[] itfs = cls.getInterfaces();
        if (itfs != null) {
            for (int i = 0; i < itfs.length; i++) {
                f = findField(itfs[i], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Requires the same name, the identical return type and an exact ordered parameter match; only
     * methods the class itself declares are checked.
     */
    private static Method findDeclaredMethod(Class cls, String methodName, Class returnType, int argCount, Class[] argTypes) {
        Method[] methods = cls.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if ((methods[i].getName().equals(methodName)) && (methods[i].getReturnType() == returnType)) {
                Class[] params = methods[i].getParameterTypes();
                if (params.length == argCount) {
                    boolean match = true;
                    for (int j = 0; j < argCount; j++) {
                        if (params[j] != argTypes[j]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return methods[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same match as findDeclaredMethod, then the interfaces depth first.
     */
    private static Method findMethod(Class cls, String methodName, Class returnType, int argCount, Class[] argTypes) {
        Method m = findDeclaredMethod(cls, methodName, returnType, argCount, argTypes);
        if (m != null) {
            return m;
        }
        Class[] itfs = cls.getInterfaces();
        if (itfs != null) {
            for (int i = 0; i < itfs.length; i++) {
                m = findMethod(itfs[i], methodName, returnType, argCount, argTypes);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Looks up the static invoke handler once and keeps it in cell 2, with the same failure
     * caching as bootstrapHandle.
     */
    private static MethodHandle invokeHandle() {
        CallSiteLinker result = CallSiteLinker.cells.get(2);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(2, MethodHandles.lookup().findStatic(TextLabel6.class, "", invokeType()), null);
            } catch (ReflectiveOperationException failure) {
                result = CallSiteLinker.keep(2, null, CallSiteLinker.failure(failure));
            } catch (LinkageError failure) {
                result = CallSiteLinker.keep(2, null, failure);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType invokeType() {
        // Parameters: lookup, the call site to relink, the name, the site type and the collected
        // call arguments.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Creates a mutable call site whose first target gathers all call arguments into an Object[]
     * and passes them, after the lookup, the site, the name and the type, to the invoke handle;
     * explicitCastArguments adapts that generic handle to the site's exact type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lkp, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);

        try {
            MethodHandle mh =
                    MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lkp, callSite, name, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
        } catch (Exception ex) {
            // A failure is reported with the name and type in the message.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
        return callSite;
    }

    /**
     * Runs on the first call through a site: the last argument must be the Long key, which
     * createHandle turns into a direct handle. The site is relinked to it so later calls skip this
     * method, and this first call completes by spreading the gathered arguments into the new
     * handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lkp, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            long fieldlValue = ((Long) args[(args.length - 1)]).longValue();
            MethodHandle mh = createHandle(lkp, callSite, name, type, fieldlValue);
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // sneakyThrow rethrows the original throwable unwrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * The first char of the name selects the kind: four chars give an instance getter, instance
     * setter, static getter and static setter for a resolved field; 's' a virtual method, 'v' a
     * static one, and any other char findSpecial with the declaring class as caller. The passed
     * Lookup's access rights decide what each lookup may reach.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lkp, MutableCallSite callSite, String name, MethodType type, long fieldlValue) {
        char invokeKind = name.charAt(0);
        int invokeKind1 = invokeKind;
        Field f = null;
        Method m = null;
        try {
            char kind = (char) invokeKind1;
            MethodHandle mh;
            if ((kind == 'Ü') || (kind == 'æ') || (kind == 'ç') || (kind == 'k')) {
                f = resolveField(fieldlValue);
                Class cls = f.getDeclaringClass();
                String fieldName = f.getName();
                Class fieldType = f.getType();
                if (kind == 'Ü') {
                    mh = lkp.findGetter(cls, fieldName, fieldType);
                } else if (kind == 'æ') {
                    mh = lkp.findSetter(cls, fieldName, fieldType);
                } else if (kind == 'ç') {
                    mh = lkp.findStaticGetter(cls, fieldName, fieldType);
                } else {
                    mh = lkp.findStaticSetter(cls, fieldName, fieldType);
                }
            } else {
                m = resolveMethod(fieldlValue);
                Class cls = m.getDeclaringClass();
                String methodName = m.getName();
                MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (kind == 's') {
                    mh = lkp.findVirtual(cls, methodName, methodType);
                } else if (kind == 'v') {
                    mh = lkp.findStatic(cls, methodName, methodType);
                } else {
                    mh = lkp.findSpecial(cls, methodName, methodType, cls);
                }
            }
            // The site's type ends with the long key, which the target does not take;
            // dropArguments adds an ignored long at that last position so the two types line up
            // before the cast.
            return MethodHandles
                    .dropArguments(mh, type.parameterCount() - 1, new Class[]{Long.TYPE});
        } catch (Exception ex) {
            StringBuilder err = new StringBuilder();
            // The message names the exception class, then the field or method being resolved, or "
            // null " when resolution itself failed.
            err.append(ex.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(err.toString());
        }
    }

    /**
     * Same unchecked rethrow as CallSiteLinker.pass, used by invokeBootstrap.
     */
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable e)
            throws E {
        throw (E) e;
    }
}
