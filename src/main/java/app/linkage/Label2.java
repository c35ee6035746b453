/*
 * Draws a text label for a Component2 and, in its static half, resolves member references at run
 * time through mutable call sites. Each label keeps its text, angle, position, span and rotation
 * in a CallSiteBootstrap state object. drawAt either renders the text straight through a sized
 * TextRenderer or lazily builds a SelectionHighlight or TextLabel6 and refreshes its state before
 * every draw. The static code turns packed long keys into strings, classes, fields and methods,
 * caching each in the paired objectCache and stringCache slots. bootstrapCallSite links a
 * MutableCallSite whose first call runs bootstrapInvoke, which resolves the real handle and
 * retargets the site so later calls skip resolution.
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

public class Label2 extends Component2 {
    private Color color;
    private boolean filled;
    private boolean highlighted;
    /**
     * Holds the label's geometry and text; the getters and setters for text, angle, span, depth,
     * scale and rotation all delegate to this object, so code holding it through getState sees and
     * makes the same changes.
     */
    private CallSiteBootstrap state;
    /**
     * Created lazily by drawAt for the unhighlighted path and set back to null after a direct
     * render, so the next unhighlighted draw builds a fresh one.
     */
    private TextLabel6 layer;
    /**
     * Created lazily on the first highlighted draw and kept afterwards; unlike layer it is not
     * cleared by a direct render.
     */
    private SelectionHighlight outline;
    private Component2 parent;

    public Label2(String text, double angle, double x, double y, double span, boolean rotated, boolean filled, Color color) {
        this(text, angle, x, y, span, rotated, filled, color, null, false);
    }

    public Label2(String text, double angle, double x, double y, double span, boolean rotated, boolean filled, Color color, Component2 parent) {
        this(text, angle, x, y, span, rotated, filled, color, parent, false);
    }

    /**
     * The shorter constructors pass a null parent and false highlight; the geometry goes into a
     * new state object, while color and fill stay on the label itself.
     */
    public Label2(String text, double angle, double x, double y, double span, boolean rotated, boolean filled, Color color, Component2 parent, boolean highlighted) {
        this.state = new CallSiteBootstrap(text, angle, x, y, span, rotated);
        this.color = color;
        this.filled = filled;
        this.parent = parent;
        this.highlighted = highlighted;
    }

    /**
     * Rebuilds the layer's state from the current label state on every draw, so text, x, span or
     * rotation changes made since the layer was built reach it; color and fill are copied from the
     * label fields each time too.
     */
    private void configureLayer() {
        layer.setState(new DynamicAccessor11(
                state.getText(),
                stringSiteB(9267, 307532581877323L),
                state.getX(),
                state.getSpan(),
                state.isRotated()
        ));
        layer.setColor(getColor());
        layer.setReversed(isFilled());
    }

    /**
     * Same refresh as configureLayer but for the highlight outline, passing an empty string as the
     * second state value instead of the looked-up one.
     */
    private void configureOutline() {
        outline.setState(new DynamicAccessor11(
                state.getText(),
                "",
                state.getX(),
                state.getSpan(),
                state.isRotated()
        ));
        outline.setColor(getColor());
        outline.setReversed(isFilled());
    }

    /**
     * Only the outline takes the highlight color, so this does nothing before the first
     * highlighted draw has created it.
     */
    public void applyColor(Color color) {
        if (outline != null) {
            outline.setHighlight(color);
        }
    }

    public void initialize() {
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean h) {
        this.highlighted = h;
    }

    /**
     * Picks one of three render paths: direct text when the measured size reaches the span,
     * otherwise the highlight outline or the plain layer depending on highlighted.
     */
    public void drawAt(double cx, double cy) {
        double size = TextMeasurer.DEFAULT.measure(state);

        // When the measured size is at least the span, the text is drawn straight through a
        // renderer sized to that measurement, rotated or not as the state says.
        if (size >= state.getSpan()) {
            TextRenderer renderer = state.isRotated() ? getRotatedRenderer(size) : getRenderer(size);
            if (filled) {
                // The y position is moved up by half the string width, so cy is the text's centre
                // along that axis; filled chooses drawString, otherwise drawStringPacked.
                renderer.drawString(state.getText(), cx, cy - renderer.getStringWidth(state.getText()) / 2.0, color);
            } else {
                renderer.drawStringPacked(state.getText(), cx, cy - renderer.getStringWidth(state.getText()) / 2.0, color);
            }
            // A direct render has no description, and dropping layer makes computeWidth and
            // computeHeight measure from the state again instead of from a stale layer.
            setDescription(null);
            layer = null;
            return;
        }

        if (highlighted) {
            // Built once with the label's current values; later draws only refresh its state
            // through configureOutline.
            if (outline == null) {
                outline = new SelectionHighlight(state.getText(), state.getX(),
                        state.getSpan(), color, null, isRotated(), filled);
            }
            configureOutline();
            // The description copied afterwards is the outline's, so callers see text for
            // whichever object drew last.
            outline.draw(cx, cy - computeWidth() / 2.0);
            setDescription(outline.getDescription());
        } else {
            if (layer == null) {
                // Built once with a string from call site 0 as its second value; configureLayer
                // then replaces its state with one built from call site 2 before each draw.
                layer = new TextLabel6(state.getText(), stringSite(9266, 307532581877323L), state.getX(), state.getSpan(), color, isRotated(), filled);
            }
            configureLayer();
            layer.draw(cx, cy - computeWidth() / 2.0);
            setDescription(layer.getDescription());
        }
    }

    /**
     * Prefers the cached layer's width, then the outline's, and only measures from the state
     * through a renderer when neither exists; because layer is checked first, an existing layer
     * wins even while highlighted.
     */
    public double computeWidth() {
        if (layer != null) {
            return layer.getTextWidth();
        }
        if (outline != null) {
            return outline.getTextWidth();
        }
        double size = TextMeasurer.DEFAULT.measure(state);
        return state.isRotated() ? getRotatedRenderer(size).getStringWidth(state.getText()) : getRenderer(size).getStringWidth(state.getText());
    }

    /**
     * Uses the same order as computeWidth (layer, then outline, then a fresh measurement) but
     * reads heights.
     */
    public double computeHeight() {
        if (layer != null) {
            return layer.getTextHeight();
        }
        if (outline != null) {
            return outline.getTextHeight();
        }
        double size = TextMeasurer.DEFAULT.measure(state);
        return state.isRotated() ? getRotatedRenderer(size).getStringHeight(state.getText()) : getRenderer(size).getStringHeight(state.getText());
    }

    @Override
    public void refresh() {
    }

    public Component2 getParent() {
        return parent;
    }

    public void setParent(Component2 parent) {
        this.parent = parent;
    }

    @Override
    public void paint() {
        // The half width added here is taken off again inside drawAt, so the text starts at
        // getTop() when both width readings agree; for example top 10 and width 40 give cy 30 and
        // a draw at 30 - 20 = 10.
        drawAt(getLeft(), getTop() + preferredWidth() / 2.0);
    }

    @Override
    public double preferredWidth() {
        return computeWidth();
    }

    @Override
    public double preferredHeight() {
        return computeHeight();
    }

    public double getAngle() {
        return state.getAngle();
    }

    public double getSpan() {
        return state.getSpan();
    }

    public Color getColor() {
        return color;
    }

    public boolean isFilled() {
        return filled;
    }

    public double getX() {
        return state.getX();
    }

    public double getY() {
        return state.getY();
    }

    public String getText() {
        return state.getText();
    }

    public boolean isRotated() {
        return state.isRotated();
    }

    public CallSiteBootstrap getState() {
        return state;
    }

    /**
     * Replacing the state takes effect on the next draw, since configureLayer and configureOutline
     * read it again each time.
     */
    public void setState(CallSiteBootstrap s) {
        this.state = s;
    }

    public void setText(String s) {
        state.setText(s);
    }

    public void setColor(Color c) {
        this.color = c;
    }

    public void setFilled(boolean f) {
        this.filled = f;
    }

    public void setDepth(double c) {
        state.setDepth(c);
    }

    public void setScale(double f) {
        state.setScale(f);
    }

    public void setAngle(double t) {
        state.setAngle(t);
    }

    public void setSpan(double b) {
        state.setSpan(b);
    }

    @Override
    public void dispose() {
    }

    @Override
    public void update(double timeStep) {
        // No work of its own beyond the Component2 update.
        super.update(timeStep);
    }

    public void setRotated(boolean r) {
        state.setRotated(r);
    }

    @Override
    public void handleEvent(CallSiteLinker linker) {
    }

    // Bootstrap target: resolves the member on first call and relinks the call site to it.
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String className, MethodType type, Object[] args) {
        try {
            // The last argument of every call through the site is the boxed long key naming the
            // member to link.
            long key = ((Long) args[args.length - 1]).longValue();
            MethodHandle mh = resolveHandle(lookup, callSite, className, type, key);
            // Retargeting the mutable site means only the first call pays for resolution; the cast
            // adapts the resolved handle to the site's exact type.
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // Finishes the first call itself by spreading the collected arguments, key included,
            // into the resolved handle, whose trailing long parameter is dropped.
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Searches a class's own declared methods, then each of its interfaces depth first, returning
     * the first exact match or null.
     */
    private static Method findMethodRecursive(Class<?> cls, String name,
                                              Class<?> returnType, int paramCount,
                                              Class<?>[] paramTypes) {
        Method m = findMethod(cls, name, returnType, paramCount, paramTypes);
        if (m != null) {
            return m;
        }

        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method im = findMethodRecursive(interfaces[i], name,
                        returnType, paramCount, paramTypes);
                if (im != null) {
                    return im;
                }
            }
        }
        return null;
    }

    /**
     * Converts a checked exception e to an unchecked exception
     * and throws that exception.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        // The unchecked cast lets any Throwable, checked or not, leave through a method that
        // declares none.
        throw (T) e;
    }

    // The decoded spec is class key, name, parameter type keys and return type key, separated by '\b'.
    private static Method resolveMethod(long key) {
        // A cached Method is returned at once; a String in the object slot means the member has
        // not been resolved yet.
        int index = lookupString(key);
        Object c = objectCache[index];
        if (!(c instanceof String)) {
            return (Method) c;
        }

        String spec = stringCache[index];

        // The first field, up to the first '\b', is a base-36 class key.
        int start = 0;
        int end = spec.indexOf('\b', start);

        long classKey = Long.parseLong(spec.substring(start, end), 36);
        Class<?> cls = resolveClass(classKey);

        start = end + 1;
        end = spec.indexOf('\b', start);
        String methodName = spec.substring(start, end);

        // Counts separators from the one after the name; a spec with n parameters has n + 2 there,
        // one after the name and one after each parameter and the return type, so subtracting 2
        // leaves n. For example "K\bname\bA\bB\bR\b" counts 4 and gives 2 parameters.
        int paramCount = 0;
        int pos = end;
        do {
            paramCount++;
        } while ((pos = spec.indexOf('\b', pos + 1)) > -1);

        paramCount -= 2;

        Class<?>[] paramTypes = new Class[paramCount];
        Class<?> returnType = null;

        // Reads n parameter keys and then the return key; each is cut at the next '\b', so the
        // spec must end with a separator after the return key.
        start = end + 1;
        for (int i = 0; i <= paramCount; i++) {
            end = spec.indexOf('\b', start);
            long typeKey = Long.parseLong(spec.substring(start, end), 36);
            start = end + 1;
            Class<?> type = resolveClass(typeKey);

            if (i < paramCount) {
                paramTypes[i] = type;
            } else {
                returnType = type;
            }
        }

        // First pass walks the superclass chain looking only at declared methods, stopping at
        // java.lang.Object.
        Class<?> chkcls = cls;
        do {
            Method m = findMethod(chkcls, methodName, returnType, paramCount, paramTypes);
            if (m != null) {
                objectCache[index] = m;
                return m;
            }
            if (chkcls.getName().equals("java.lang.Object")) {
                break;
            }
            chkcls = chkcls.getSuperclass();
            // A chain that ends without reaching java.lang.Object resolves a fixed class key and
            // stops this pass.
            if (chkcls == null) {
                resolveClass(259454953721831L);
                break;
            }
        } while (true);

        // Second pass tries every interface of each class in the chain, recursing into their
        // super-interfaces, and continues up from the class a fixed key resolves to when the chain
        // runs out.
        chkcls = cls;
        do {
            Class<?>[] interfaces = chkcls.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method im = findMethodRecursive(interfaces[i], methodName, returnType, paramCount, paramTypes);
                    if (im != null) {
                        objectCache[index] = im;
                        return im;
                    }
                }
            }
            if (chkcls.getName().equals("java.lang.Object")) {
                break;
            }
            chkcls = chkcls.getSuperclass();
            if (chkcls == null) {
                chkcls = resolveClass(259454953721831L);
            }
        } while (true);

        // Reached only when both passes fail; the message lists the class, return type, name and
        // parameter types.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException").append(" in ").append(cls.getName())
                .append(' ').append(returnType.getName())
                .append(' ').append(methodName).append('(');
        for (int i = 0; i < paramCount; i++) {
            sb.append(paramTypes[i].getName());
            if (i + 1 < paramCount) {
                sb.append(", ");
            }
        }
        sb.append(')');

        throw new RuntimeException(sb.toString());
    }

    /**
     * Matching is by identity of the return and parameter Class objects, so a subtype or boxed
     * type never counts as a match.
     */
    private static Method findMethod(Class<?> cls, String name,
                                          Class<?> returnType, int paramCount,
                                          Class<?>[] paramTypes) {
        Method[] candidates = cls.getDeclaredMethods();
        for (Method m : candidates) {
            if (!m.getName().equals(name)) {
                continue;
            }

            if (m.getReturnType() != returnType) {
                continue;
            }

            Class<?>[] ptypes = m.getParameterTypes();
            if (ptypes.length != paramCount) {
                continue;
            }

            // Stops at the first differing parameter, so found equals paramCount only when every
            // type matches.
            int found = 0;
            for (int i = 0; i < paramCount; i++) {
                if (ptypes[i] == paramTypes[i]) {
                    found++;
                } else {
                    break;
                }
            }
            if (found == paramCount) {
                return m;
            }
        }

        return null;
    }

    // The first character of the call-site name selects the kind of member access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,
                                              MutableCallSite callSite,
                                              String className,
                                              MethodType type,
                                              long key) {
        // The first character of the call-site name chooses the access: 'D' instance getter, 'o'
        // instance setter, 'Æ' static getter, 'H' static setter, 'd' virtual, '£' static, anything
        // else a special call.
        char refKind = className.charAt(0);
        Method m = null;
        Field f = null;
        try {
            MethodHandle mh;

            if (refKind == 'D' || refKind == 'o' || refKind == 'Æ' || refKind == 'H') {
                f = resolveField(key);

                Class<?> cls = f.getDeclaringClass();
                String name = f.getName();
                Class<?> type2 = f.getType();

                if (refKind == 'D') {
                    mh = lookup.findGetter(cls, name, type2);
                } else if (refKind == 'o') {
                    mh = lookup.findSetter(cls, name, type2);
                } else if (refKind == 'Æ') {
                    mh = lookup.findStaticGetter(cls, name, type2);
                } else {
                    mh = lookup.findStaticSetter(cls, name, type2);
                }
            } else {
                m = resolveMethod(key);

                Class<?> cls = m.getDeclaringClass();
                String name = m.getName();
                MethodType type2 = MethodType.methodType(m.getReturnType(),
                        m.getParameterTypes());

                if (refKind == 'd') {
                    mh = lookup.findVirtual(cls, name, type2);
                } else if (refKind == '£') {
                    mh = lookup.findStatic(cls, name, type2);
                } else {
                    // The declaring class is passed as the special caller, so the call is bound to
                    // that class's own method rather than an override.
                    mh = lookup.findSpecial(cls, name, type2, cls);
                }
            }
            // Adds an ignored long parameter at the end so the handle accepts the key that every
            // call through the site carries.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the field or method found before the failure, or " null " if the
            // lookup failed before either was resolved.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append((f != null) ? f.toString() :
                    ((m != null) ? m.toString() : " null "));
            sb.append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    // The decoded spec is class key, field name and field type key, separated by '\b'.
    private static Field resolveField(long key) {
        // Same caching rule as resolveMethod: only a String in the object slot means resolution is
        // still pending.
        int index = lookupString(key);
        Object c = objectCache[index];
        if (!(c instanceof String)) {
            return (Field) c;
        }

        String spec = stringCache[index];

        int start = 0;
        int end = spec.indexOf('\b', start);

        long classKey = Long.parseLong(spec.substring(start, end), 36);
        Class<?> cls = resolveClass(classKey);

        start = end + 1;
        end = spec.indexOf('\b', start);
        String fieldName = spec.substring(start, end);

        start = end + 1;
        // The field spec has no trailing separator; the type key runs to the end of the string.
        long typeKey = Long.parseLong(spec.substring(start), 36);
        Class<?> fieldType = resolveClass(typeKey);

        // Each level checks its declared fields and then its interfaces before moving to the
        // superclass, so a match lower in the chain wins over one higher up.
        Class<?> chkcls = cls;
        do {
            Field f = findField(chkcls, fieldName, fieldType);
            if (f != null) {
                objectCache[index] = f;
                return f;
            }

            Class<?>[] interfaces = chkcls.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field inf = findFieldRecursive(interfaces[i], fieldName, fieldType);
                    if (inf != null) {
                        objectCache[index] = inf;
                        return inf;
                    }
                }
            }
            if (chkcls.getName().equals("java.lang.Object")) {
                break;
            }
            chkcls = chkcls.getSuperclass();
            if (chkcls == null) {
                chkcls = resolveClass(259454953721831L);
            }
        } while (true);

        // Thrown when no class or interface on the path declares a field with that name and the
        // identical type.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException").append(" in ").append(cls.getName())
                .append(' ').append(fieldType.getName())
                .append(' ').append(fieldName);
        throw new RuntimeException(sb.toString());
    }

    /**
     * Depth-first search through a type and its super-interfaces for an exactly typed field.
     */
    private static Field findFieldRecursive(Class<?> cls, String name, Class<?> fieldType) {
        Field f = findField(cls, name, fieldType);
        if (f != null) {
            return f;
        }
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inf = findFieldRecursive(interfaces[i], name, fieldType);
                if (inf != null) {
                    return inf;
                }
            }
        }
        return null;
    }

    /**
     * The field's type must be the very same Class object; a field with the right name but another
     * type is skipped.
     */
    private static Field findField(Class<?> cls, String name, Class<?> fieldType) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.getName().equals(name)) {
                if (f.getType() == fieldType) {
                    return f;
                }
            }
        }
        return null;
    }

    // Decodes the string stored in the slot selected by the key and caches the result.
    private static int lookupString(long index) {
        // The top bits of the key pick the cache slot; a slot already holding its string is
        // returned without work.
        int slot = (int) (index >>> 46);
        if (stringCache[slot] != null) return slot;
        Object obj = objectCache[slot];
        // A slot whose object is no longer a String has already been resolved to a class or
        // member, so its string is not needed.
        if (!(obj instanceof String)) {
            return slot;
        }
        String str = (String) obj;
        int seed;
        // Bits 42 to 47 of the key select a per-key offset from a fixed table.
        switch ((int) ((index >>> 42) & 0x3f)) {
            case 0x0:
                seed = 35;
                break;
            case 0x01:
                seed = 2;
                break;
            case 0x02:
                seed = 39;
                break;
            case 0x03:
                seed = 50;
                break;
            case 0x04:
                seed = 18;
                break;
            case 0x05:
                seed = 3;
                break;
            case 0x06:
                seed = 16;
                break;
            case 0x07:
                seed = 62;
                break;
            case 0x08:
                seed = 15;
                break;
            case 0x09:
                seed = 20;
                break;
            case 0x0a:
                seed = 58;
                break;
            case 0x0b:
                seed = 11;
                break;
            case 0x0c:
                seed = 57;
                break;
            case 0x0d:
                seed = 45;
                break;
            case 0x0e:
                seed = 9;
                break;
            case 0x0f:
                seed = 48;
                break;
            case 0x10:
                seed = 61;
                break;
            case 0x11:
                seed = 31;
                break;
            case 0x12:
                seed = 17;
                break;
            case 0x13:
                seed = 60;
                break;
            case 0x14:
                seed = 0;
                break;
            case 0x15:
                seed = 49;
                break;
            case 0x16:
                seed = 26;
                break;
            case 0x17:
                seed = 25;
                break;
            case 0x18:
                seed = 29;
                break;
            case 0x19:
                seed = 8;
                break;
            case 0x1a:
                seed = 24;
                break;
            case 0x1b:
                seed = 59;
                break;
            case 0x1c:
                seed = 63;
                break;
            case 0x1d:
                seed = 14;
                break;
            case 0x1e:
                seed = 13;
                break;
            case 0x1f:
                seed = 1;
                break;
            case 0x20:
                seed = 43;
                break;
            case 0x21:
                seed = 52;
                break;
            case 0x22:
                seed = 53;
                break;
            case 0x23:
                seed = 47;
                break;
            case 0x24:
                seed = 42;
                break;
            case 0x25:
                seed = 44;
                break;
            case 0x26:
                seed = 33;
                break;
            case 0x27:
                seed = 6;
                break;
            case 0x28:
                seed = 55;
                break;
            case 0x29:
                seed = 30;
                break;
            case 0x2a:
                seed = 38;
                break;
            case 0x2b:
                seed = 4;
                break;
            case 0x2c:
                seed = 12;
                break;
            case 0x2d:
                seed = 56;
                break;
            case 0x2e:
                seed = 28;
                break;
            case 0x2f:
                seed = 23;
                break;
            case 0x30:
                seed = 40;
                break;
            case 0x31:
                seed = 32;
                break;
            case 0x32:
                seed = 27;
                break;
            case 0x33:
                seed = 22;
                break;
            case 0x34:
                seed = 5;
                break;
            case 0x35:
                seed = 7;
                break;
            case 0x36:
                seed = 19;
                break;
            case 0x37:
                seed = 37;
                break;
            case 0x38:
                seed = 41;
                break;
            case 0x39:
                seed = 21;
                break;
            case 0x3a:
                seed = 51;
                break;
            case 0x3b:
                seed = 54;
                break;
            case 0x3c:
                seed = 36;
                break;
            case 0x3d:
                seed = 34;
                break;
            case 0x3e:
                seed = 46;
                break;
            default:
                seed = 10;
                break;
        }
        // The low 42 bits give six 7-bit groups, most significant first; the offset is subtracted
        // from each and wrapped into 0 to 127, so a group of 5 with an offset of 10 becomes 123.
        int[] b = new int[6];
        for (int i = 0; i < b.length; i++) {
            b[i] = ((int) ((index >>> (7 * (5 - i)) & 0x7f)) - seed);
            if (b[i] < 0) {
                b[i] += 128;
            }
        }
        char[] cc = str.toCharArray();
        // Characters are XORed with the six values in turn, repeating every six characters.
        for (int i = 0; i < cc.length; i++) {
            int ic = b[i % b.length];
            // A zero value ends the transform early and leaves the remaining characters as they
            // are.
            if (ic == 0) {
                break;
            }
            cc[i] = (char) (cc[i] ^ ic);
        }
        // Caching the result makes every later lookup of the same slot return at once.
        stringCache[slot] = new String(cc);
        return slot;
    }

    /**
     * Loads the class named by the slot's string once and stores the Class in the object slot, so
     * a second call returns it directly; a load failure becomes a RuntimeException carrying only
     * the cause's text.
     */
    private static Class<?> resolveClass(long index) {
        int slot = lookupString(index);
        Object obj = objectCache[slot];
        try {
            if (obj instanceof String) {
                String name = stringCache[slot];
                Class<?> cls = Class.forName(name);
                objectCache[slot] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) obj;
    }

    /**
     * Links call site 0 on first use and then calls it with the int and long arguments; the
     * returned String comes from whatever the site is linked to.
     */
    private static String stringSite(int p0, long p1) {
        // A cell already set means linking has been tried, and its stored site or error is reused.
        CallLinkageB linked = CallLinkageB.cells.get(0);
        if (linked == null) {
            try {
                // Runs the bootstrap handle with this class's lookup, an empty name and the (int,
                // long) to String type, checking the result is a CallSite of that type.
                linked = CallLinkageB.keep(0, CallLinkageB.site(
                        invokerHandle0(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()
                ), null);
            } catch (LinkageError e) {
                // A linking failure is stored in the cell, so every later call rethrows the same
                // error instead of retrying.
                linked = CallLinkageB.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match the site type exactly, which the int,
            // long and String cast give.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable invokeError) {
            throw CallLinkageB.pass(invokeError);
        }
    }

    /**
     * Same as stringSite but stored in cell 2, so the two helpers link and cache independently.
     */
    private static String stringSiteB(int p0, long p1) {
        CallLinkageB linked = CallLinkageB.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkageB.keep(2, CallLinkageB.site(
                        invokerHandle0(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()
                ), null);
            } catch (LinkageError e) {
                linked = CallLinkageB.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable invokeError) {
            throw CallLinkageB.pass(invokeError);
        }
    }

    /**
     * The site type shared by both string helpers.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(java.lang.String.class, int.class, long.class);
    }

    /**
     * Signature of a bootstrap method: lookup, name and type in, CallSite out, matching
     * bootstrapCallSite.
     */
    private static MethodType callSiteType() {
        return MethodType.methodType(java.lang.invoke.CallSite.class,
                MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Signature of the first-call invoker, matching bootstrapInvoke's parameters.
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class,
                MutableCallSite.class, String.class, MethodType.class,
                Object[].class);
    }

    /**
     * Finds a static method of this class with the bootstrap signature and caches the handle, or
     * the failure, in cell 1.
     */
    private static MethodHandle invokerHandle0() {
        CallLinkageB linked = CallLinkageB.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkageB.keep(1, MethodHandles.lookup().findStatic(Label2.class, "",
                        callSiteType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallLinkageB.keep(1, null, CallLinkageB.failure(e));
            } catch (LinkageError e) {
                linked = CallLinkageB.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same as invokerHandle0 for the invoker signature, cached in cell 3.
     */
    private static MethodHandle invokerHandle() {
        CallLinkageB linked = CallLinkageB.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkageB.keep(3, MethodHandles.lookup().findStatic(Label2.class, "",
                        invokeType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallLinkageB.keep(3, null, CallLinkageB.failure(e));
            } catch (LinkageError e) {
                linked = CallLinkageB.keep(3, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Bootstrap method: links a mutable call site whose first call resolves the real target.
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String s, MethodType type) {
        // The site starts with a target that funnels every argument into the invoker, so the first
        // call triggers resolution.
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // Collects all the site's arguments into one Object array to fill the invoker's last
            // parameter.
            MethodHandle f = invokerHandle().asCollector(Object[].class, type.parameterCount());
            // Binds the lookup, the site itself, the name and the type in front, leaving only the
            // collected array open.
            f = MethodHandles.insertArguments(f, 0, lookup, callSite, s, type);

            // Casting to the site type is needed because a MutableCallSite only accepts targets of
            // its own exact type.
            callSite.setTarget(MethodHandles.explicitCastArguments(f, type));
        } catch (Exception e) {
            // The message carries the name and type so the failing call site can be told apart.
            throw new RuntimeException("" + " : " + s + " : " + type.toString(), e);
        }
        return callSite;
    }

    /**
     * Paired tables indexed by slot: objectCache holds the pending String or the resolved Class,
     * Method or Field, and stringCache holds the transformed string once it has been made.
     */
    private static final Object[] objectCache = new Object[5];
    private static final String[] stringCache = new String[5];

    static {
        initTables();
    }

    /**
     * Must run before any resolution, since lookupString and resolveMethod read these slots.
     */
    private static void initTables() {
        objectCache[0] = "";
        // Slot 1 starts with a Class already in place, so resolveClass returns int.class without
        // loading anything.
        objectCache[1] = int.class;
        stringCache[1] = "java/lang/Integer";
        objectCache[2] = "";
        objectCache[3] = "";
        objectCache[4] = "";
    }

    /**
     * A cell result for one lazily linked helper: either a value or the LinkageError raised while
     * linking it.
     */
    private static final class CallLinkageB {
        /**
         * One cell for each linked helper: 0 and 2 for the string sites, 1 and 3 for the bootstrap
         * and invoker handles.
         */
        static final AtomicReferenceArray<CallLinkageB> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallLinkageB(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkageB keep(int slot, Object result, LinkageError error) {
            // compareAndSet keeps the first result stored, and reading the cell back makes racing
            // threads all use that one.
            cells.compareAndSet(slot, null, new CallLinkageB(result, error));
            return cells.get(slot);
        }

        /**
         * A stored error is thrown again on every call, so a failed link keeps failing the same
         * way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap with the given arguments and checks that it returns a CallSite whose
         * target type equals the third argument, the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error E) {
                throw E;
            } catch (Throwable O) {
                throw new BootstrapMethodError(O);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, and passes its
         * result through an identity handle of the class given as the third argument, which casts
         * the result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error E) {
                throw E;
            } catch (Throwable O) {
                throw new BootstrapMethodError(O);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the exception type picks the error,
         * with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself.
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        /**
         * Throws the given Throwable without wrapping; the RuntimeException return type only lets
         * callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
