/*
 * A toggle button widget that flips its selected state on each click, slides an indicator glyph
 * with a Fader, and paints a box, the glyph and its label. Beneath it sits static linking support:
 * decodeString fetches a lazily built call site from CallSiteLinkage cell 0 and invokes it with an
 * (int, long) pair. linkCallSite and bindAndInvoke swap a MutableCallSite's target for a method or
 * field handle. That handle is resolved from a packed long descriptor through resolveMethod or
 * resolveField. The static arrays cache and decodedStrings are shared by slot index, and
 * initStrings must fill them before any descriptor is decoded.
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

public class ToggleWidget extends ClickableWidget {

    /**
     * Used both as the vertical text offset and as the width and height arguments passed to
     * drawTextCentered.
     */
    private final float padding = 4f;
    private final Color baseColor = Palette.baseColor;
    /**
     * Passed to every font lookup in paint.
     */
    private final double scale;

    private final String label;

    /**
     * Its current value is added to the indicator glyph's x position, so the glyph moves as the
     * fader runs.
     */
    private final Fader animation;

    /**
     * enabled only affects font choice: the bold font is used only when the widget is both
     * selected and enabled; both flags start false unless the constructor sets selected.
     */
    private boolean selected, enabled;
    /**
     * Set by press and cleared by release; paint uses it to switch to the active colours.
     */
    private boolean pressed;

    /**
     * Defaults to scale 0.9 and an unselected state.
     */
    public ToggleWidget(String label) {
        this(label, 0.9);
    }

    public ToggleWidget(final String label, final double scale) {
        this(label, scale, false);
    }

    public ToggleWidget(final String label, final double scale, final boolean selected) {
        // The fader is created before the listener and updateAnimation run, because both read it.
        this.animation = new Fader(0.15, 0, 3.0);

        this.label = label;
        this.scale = scale;
        this.selected = selected;

        // Each click inverts the current selection through setSelectedState, so the animation
        // follows every click.
        this.addListener(() -> this.setSelectedState(!this.selected));
        // A widget built already selected starts a forward run; an unselected one only resets the
        // fader if it is active.
        this.updateAnimation();
    }

    /**
     * The new state is always stored, but the animation is touched only on a real change; a
     * finished fader is restarted in the new direction, while a running one is reversed from its
     * current value so the glyph turns back mid-slide.
     */
    public void setSelectedState(boolean selected) {
        boolean changed = this.selected != selected;
        this.selected = selected;
        if (!changed) return;

        if (this.animation.isFinished()) {
            this.updateAnimation();
        } else {
            this.animation.reverse();
        }
    }

    /**
     * Selecting runs the fader forward; deselecting resets it only while it is active, so an idle
     * fader is left alone.
     */
    private void updateAnimation() {
        if (this.selected) {
            this.animation.forward();
        } else {
            if (this.animation.isActive()) {
                this.animation.reset();
            }
        }
    }

    @Override
    public void paint() {
        final TextRenderer renderer = (this.selected && this.enabled) ? getBoldFont(this.scale) : getFont(this.scale);

        double textWidth = renderer.getStringWidth(this.label);
        double textX = getY() + getHeight() / 2d - textWidth / 2d;
        // Centres vertically, then lifts by half the padding: with y 10, height 18 and padding 4
        // this gives 10 + 9 - 2 = 17.
        double textY = getY() + getHeight() / 2d - padding / 2d;

        Color textColor = Palette.textColor;
        Color iconColor = Palette.accentColor;

        // Pressed and selected both pick the active colours; when both hold, the icon colour is
        // further adjusted by 30, so a selected widget shows press feedback.
        if (pressed) {
            textColor = Palette.activeTextColor;
            iconColor = Palette.activeAccentColor;
        }

        if (this.selected) {
            textColor = Palette.activeTextColor;
            iconColor = Palette.activeAccentColor;

            if (pressed)
                iconColor = ColorUtil.adjust(iconColor, 30);
        }

        // Fill and outline both use textColor; the fill is 2 narrower and 2.5 shorter than the
        // widget, while the outline spans the full width.
        RenderUtils.drawFilledRectFloat(getX(), getY() + 1, getWidth() - 2, getHeight() - 2.5, textColor);
        RenderUtils.drawRectOutlineDefault(getX(), getY() + 1.5, getWidth(), getHeight() - 3, textColor);

        // The glyph sits 10 units in from the right edge plus the fader value, e.g. x 0, width 110
        // and value 0 give 100; it uses baseColor unless the widget is selected or pressed.
        Title.drawTextCentered(this.selected || this.pressed ? iconColor : this.baseColor, (float) getX() + (float) getWidth() - 5f - 5f + this.animation.getValue().floatValue(), (float) textY, decodeString(8837, 300564445879989L), padding, padding, false);

        // The label starts 10 units in from the left edge and is drawn in the icon colour.
        renderer.drawStringPacked(this.label, getX() + 5f * 2f, textX, iconColor);
    }

    @Override
    public double getPreferredHeight() {
        // Fixed layout height, independent of scale.
        return 18d;
    }

    @Override
    public void press() {
        this.pressed = true;
    }

    @Override
    public void release() {
        // pressed is cleared only when it was set and isAvailable() returns false; otherwise the
        // flag stays set.
        if (!this.pressed) return;
        if (isAvailable()) return;
        this.pressed = false;
    }

    @Override
    public double getPreferredWidth() {
        // Fixed layout width, independent of the label length.
        return 110d;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onHide() {

    }

    /**
     * Hands out the live fader itself, so callers can read or drive the same animation paint uses.
     */
    public Fader getAnimation() {
        return this.animation;
    }


    /**
     * Each cache slot holds a String until resolved, then the Class, Method or Field it resolves
     * to; decodedStrings holds the decoded text for the same index.
     */
    private static final Object cache[] = new Object[5];
    private static final String decodedStrings[] = new String[5];

    static {
        // Must run before the first decodeSlot call, since decoding reads the cache entries it
        // sets.
        initStrings();
    }

    // The slot index and the XOR key are packed into the descriptor's bits.
    private static int decodeSlot(long apply) {
        // The top 18 bits give the slot index, so the descriptor must keep it below the array
        // length of 5.
        int index = (int) (apply >>> 46);
        // Decoding happens at most once per slot, and only for entries that are still Strings;
        // slot 1's preset Class is never decoded.
        if (decodedStrings[index] != null) return index;
        Object p = cache[index];
        if (!(p instanceof String)) return index;
        int key;
        // Bits 42 to 47 form a 6-bit selector; the switch maps each of its 64 values to a key
        // between 0 and 63, with 63 falling to the default.
        switch ((int) (apply >>> 42 & 63)) {
            case 0:
                key = 0;
                break;
            case 1:
                key = 33;
                break;
            case 2:
                key = 17;
                break;
            case 3:
                key = 26;
                break;
            case 4:
                key = 12;
                break;
            case 5:
                key = 29;
                break;
            case 6:
                key = 55;
                break;
            case 7:
                key = 56;
                break;
            case 8:
                key = 38;
                break;
            case 9:
                key = 4;
                break;
            case 10:
                key = 31;
                break;
            case 11:
                key = 19;
                break;
            case 12:
                key = 30;
                break;
            case 13:
                key = 46;
                break;
            case 14:
                key = 25;
                break;
            case 15:
                key = 24;
                break;
            case 16:
                key = 20;
                break;
            case 17:
                key = 45;
                break;
            case 18:
                key = 50;
                break;
            case 19:
                key = 53;
                break;
            case 20:
                key = 3;
                break;
            case 21:
                key = 2;
                break;
            case 22:
                key = 37;
                break;
            case 23:
                key = 32;
                break;
            case 24:
                key = 21;
                break;
            case 25:
                key = 42;
                break;
            case 26:
                key = 11;
                break;
            case 27:
                key = 10;
                break;
            case 28:
                key = 48;
                break;
            case 29:
                key = 36;
                break;
            case 30:
                key = 1;
                break;
            case 31:
                key = 52;
                break;
            case 32:
                key = 13;
                break;
            case 33:
                key = 28;
                break;
            case 34:
                key = 63;
                break;
            case 35:
                key = 61;
                break;
            case 36:
                key = 5;
                break;
            case 37:
                key = 15;
                break;
            case 38:
                key = 18;
                break;
            case 39:
                key = 39;
                break;
            case 40:
                key = 23;
                break;
            case 41:
                key = 57;
                break;
            case 42:
                key = 35;
                break;
            case 43:
                key = 34;
                break;
            case 44:
                key = 9;
                break;
            case 45:
                key = 59;
                break;
            case 46:
                key = 41;
                break;
            case 47:
                key = 47;
                break;
            case 48:
                key = 8;
                break;
            case 49:
                key = 7;
                break;
            case 50:
                key = 44;
                break;
            case 51:
                key = 62;
                break;
            case 52:
                key = 22;
                break;
            case 53:
                key = 40;
                break;
            case 54:
                key = 27;
                break;
            case 55:
                key = 54;
                break;
            case 56:
                key = 16;
                break;
            case 57:
                key = 60;
                break;
            case 58:
                key = 14;
                break;
            case 59:
                key = 43;
                break;
            case 60:
                key = 51;
                break;
            case 61:
                key = 58;
                break;
            case 62:
                key = 49;
                break;
            default:
                key = 6;
                break;
        }
        // The low 42 bits hold six 7-bit groups, read high to low; each group minus the key is
        // wrapped into 0..127, e.g. group 5 with key 12 gives -7 + 128 = 121.
        int[] keys = new int[6];
        for (int k = 0; k < 6; k++) {
            keys[k] = (int) (apply >>> 7 * (5 - k) & 127) - key;
            if (keys[k] < 0) keys[k] += 128;
        }
        char[] cs = ((String) p).toCharArray();
        // Character i is XORed with keys[i % 6], and decoding stops at the first zero key, leaving
        // the remaining characters as they were.
        for (int i = 0; i < cs.length; i++) {
            int bs = keys[i % keys.length];
            if (bs == 0) break;
            cs[i] ^= bs;
        }
        decodedStrings[index] = new String(cs);
        return index;
    }

    /**
     * Slot 1 is the only preset non-String entry, so resolveClass returns int.class for it
     * directly.
     */
    private static void initStrings() {
        cache[0] = "";
        cache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * A String entry is turned into a Class by Class.forName on its decoded text and cached in
     * place; any failure becomes a RuntimeException carrying only the original's text.
     */
    private static Class resolveClass(long descriptor) {
        int index = decodeSlot(descriptor);
        Object ret = cache[index];
        try {
            if (ret instanceof String) {
                ret = Class.forName(decodedStrings[index]);
                cache[index] = ret;
                return (Class) ret;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) ret;
    }

    // The spec holds owner class, method name, parameter types and return type,
    // separated by '\b'; each class is given as a base-36 slot descriptor.
    private static Method resolveMethod(long key) {
        int index = decodeSlot(key);
        Object methodEntry = cache[index];
        if (methodEntry instanceof String) {
            String spec = decodedStrings[index];
            int start = spec.indexOf(8);
            Class<?> originalClass = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String methodName = spec.substring(start, end);
            // Counts the separators after the name: for owner, name, A, B, R, each followed by
            // '\b', the loop finds three and typeCount becomes 3. Every type, the last included,
            // must end with a separator, or the indexOf in the next loop returns -1.
            int typeCount = -1;
            int pos = end;
            do {
                typeCount++;
                pos++;
            } while ((pos = spec.indexOf(8, pos)) > -1);
            // The final type is the return type, so the parameters are all types but the last.
            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class<?> retType = null;
            start = end + 1;
            // Every type is resolved; after the loop retType holds the last one read.
            for (int i = 0; i < typeCount; ++i) {
                end = spec.indexOf(8, start);
                retType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
                if (i < paramCount) paramTypes[i] = retType;
                start = end + 1;
            }
            // First pass walks the superclass chain using only declared methods; if getSuperclass
            // returns null, a class from a fixed descriptor is resolved and the walk stops.
            Class<?> checkClass = originalClass;
            do {
                Method m = findDeclaredMethod(checkClass, methodName, retType, paramCount, paramTypes);
                if (m != null) {
                    cache[index] = m;
                    return m;
                }
                if (checkClass.getName().equals(("java.lang.Object"))) break;
                if ((checkClass = checkClass.getSuperclass()) == null) {
                    resolveClass(269251016939406L);
                    break;
                }
            } while (true);
            // Second pass checks each class's interfaces and their superinterfaces through
            // findMethod. When the chain ends without reaching Object, it continues from the class
            // resolved from the fixed descriptor, and stops only at java.lang.Object.
            checkClass = originalClass;
            do {
                Class[] interfaces = checkClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method m = findMethod(interfaces[i], methodName, retType, paramCount, paramTypes);
                        if (m != null) {
                            cache[index] = m;
                            return m;
                        }
                    }
                }
                if (checkClass.getName().equals(("java.lang.Object"))) break;
                if ((checkClass = checkClass.getSuperclass()) == null) checkClass = resolveClass(269251016939406L);
            } while (true);
            // The failure message lists the owner, return type, name and parameter types of the
            // method sought.
            StringBuffer errorBuilder = new StringBuffer();
            errorBuilder.append("NoSuchMethodException in ").append(originalClass.getName()).append(' ').append(retType.getName()).append(' ').append(methodName).append('(');
            end = 0;
            while (end < paramCount) {
                errorBuilder.append(paramTypes[end].getName());
                if (++end < paramCount) errorBuilder.append(", ");
            }
            errorBuilder.append(')');
            throw new RuntimeException(errorBuilder.toString());
        }
        return (Method) methodEntry;
    }

    /**
     * The spec is owner, separator, name, separator, type, and the type runs to the end of the
     * string with no trailing separator. Each level is searched as declared fields, then
     * interfaces recursively, then the superclass; reaching java.lang.Object without a match
     * throws.
     */
    private static Field resolveField(long apply) {
        int slot = decodeSlot(apply);
        Object slotValue = cache[slot];
        if (slotValue instanceof String) {
            String decoded = decodedStrings[slot];
            int start = decoded.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(decoded.substring(0, start), 36));
            start++;
            int end = decoded.indexOf(8, start);
            String fieldName = decoded.substring(start, end);
            Class<?> fieldType = resolveClass(Long.parseLong(decoded.substring(end + 1), 36));
            Class<?> current = owner;
            do {
                Field f = findDeclaredField(current, fieldName, fieldType);
                if (f != null) {
                    cache[slot] = f;
                    return f;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null)
                    for (int i = 0; i < interfaces.length; i++) {
                        f = findField(interfaces[i], fieldName, fieldType);
                        if (f != null) {
                            cache[slot] = f;
                            return f;
                        }
                    }
                if (current.getName().equals(("java.lang.Object"))) {
                    StringBuffer errorBuilder = new StringBuffer();
                    errorBuilder.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(errorBuilder.toString());
                }
                current = current.getSuperclass();
                if (current == null) current = resolveClass(269251016939406L);
            } while (true);
        }
        return (Field) slotValue;
    }

    /**
     * Depth first: the class's own declared methods, then each interface and its superinterfaces
     * in getInterfaces order.
     */
    private static Method findMethod(Class<?> clas, String name, Class<?> retType, int argCount, Class[] pt) {
        Method m = findDeclaredMethod(clas, name, retType, argCount, pt);
        if (m != null) return m;
        Class[] interfaces = clas.getInterfaces();
        if (interfaces != null) for (int i = 0; i < interfaces.length; i++) {
            m = findMethod(interfaces[i], name, retType, argCount, pt);
            if (m != null) return m;
        }
        return null;
    }

    /**
     * Matching is exact, by name, identical return type, parameter count and identical parameter
     * classes, with no widening or subtyping; the first match in getDeclaredMethods order wins.
     */
    private static Method findDeclaredMethod(Class<?> clas, String name, Class<?> retType, int argCount, Class[] pt) {
        Method[] methods = clas.getDeclaredMethods();
        candidates:
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (!m.getName().equals(name) || m.getReturnType() != retType) continue;
            Class[] pTypes = m.getParameterTypes();
            if (pTypes.length != argCount) continue;
            for (int j = 0; j < argCount; j++)
                if (pTypes[j] != pt[j]) continue candidates;
            return m;
        }
        return null;
    }

    private static Field findField(Class<?> clas, String name, Class<?> type) {
        Field field = findDeclaredField(clas, name, type);
        if (field != null) return field;
        Class[] interfaces = clas.getInterfaces();
        if (interfaces != null) for (int i = 0; i < interfaces.length; i++) {
            field = findField(interfaces[i], name, type);
            if (field != null) return field;
        }
        return null;
    }

    /**
     * Returns the first declared field with that name and exactly that type.
     */
    private static Field findDeclaredField(Class<?> clas, String name, Class<?> type) {
        Field[] fields = clas.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (!f.getName().equals(name) || f.getType() != type) continue;
            return f;
        }
        return null;
    }

    /**
     * The initial target is the handle from bindHandle, collecting all call arguments into an
     * Object[] after lookup, the call site, invokeType and methodType are prebound;
     * explicitCastArguments then fits it to the call site's own type.
     */
    private static CallSite linkCallSite(MethodHandles.Lookup lookup, String invokeType, MethodType methodType) {
        MutableCallSite cs = new MutableCallSite(methodType);
        try {
            MethodHandle combiner = MethodHandles.insertArguments(bindHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, cs, invokeType, methodType);
            combiner = MethodHandles.explicitCastArguments(combiner, methodType);
            cs.setTarget(combiner);
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(invokeType).append(" : ").append(methodType.toString()).toString(), e);
        }
        return cs;
    }

    private static Object bindAndInvoke(MethodHandles.Lookup lookup, MutableCallSite cs, String invokeType, MethodType methodType, Object[] args) {
        try {
            // The descriptor is taken from the last argument, so every call through such a site
            // must pass a long there.
            MethodHandle mh = createMethodHandle(lookup, cs, invokeType, methodType, (long) args[args.length - 1]);
            // Installing the resolved handle as the new target means later calls on this site skip
            // resolution.
            cs.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
            // The first call is completed by spreading the collected arguments into the new
            // handle; any Throwable, checked or not, escapes unchanged through rethrow.
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // The first character of the call site name selects the kind of member handle.
    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite cs, String invokeType, MethodType methodType, long descriptor) {
        MethodHandle targetHandle;
        Method method = null;
        Field field = null;
        char first = invokeType.charAt(0);
        try {
            // Four char values select a field handle: getter, setter, static getter, and otherwise
            // static setter. Any other value selects a method: virtual, static, or a special
            // lookup using the owner as caller.
            if (first != 229 && first != 228 && first != 165 && first != 221) {
                method = resolveMethod(descriptor);
                Class<?> ownerClass = method.getDeclaringClass();
                String mName = method.getName();
                Class<?> retType = method.getReturnType();
                Class[] pTypes = method.getParameterTypes();
                MethodType mType = MethodType.methodType(retType, pTypes);
                if (first == 251) {
                    targetHandle = lookup.findVirtual(ownerClass, mName, mType);
                } else if (first == 68) {
                    targetHandle = lookup.findStatic(ownerClass, mName, mType);
                } else {
                    targetHandle = lookup.findSpecial(ownerClass, mName, mType, ownerClass);
                }
            } else {
                field = resolveField(descriptor);
                Class<?> ownerClass = field.getDeclaringClass();
                String fName = field.getName();
                Class<?> fType = field.getType();
                if (first == 229) {
                    targetHandle = lookup.findGetter(ownerClass, fName, fType);
                } else if (first == 228) {
                    targetHandle = lookup.findSetter(ownerClass, fName, fType);
                } else if (first == 165) {
                    targetHandle = lookup.findStaticGetter(ownerClass, fName, fType);
                } else {
                    targetHandle = lookup.findStaticSetter(ownerClass, fName, fType);
                }
            }
            // Appends an ignored long parameter at the last position so the handle's shape matches
            // the call site, which passes the descriptor last.
            return MethodHandles.dropArguments(targetHandle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception reflEx) {
            // The message names the exception class, the member resolved so far or " null ", and
            // the exception text.
            throw new RuntimeException(new StringBuilder().append(reflEx.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(reflEx.toString()).toString());
        }
    }

    private static String decodeString(int idx, long k0) {
        // Cell 0 is filled on first use; a failed link is stored too, so each later call rethrows
        // the same LinkageError instead of retrying.
        CallSiteLinkage ref = CallSiteLinkage.cells.get(0);
        if (ref == null) {
            try {
                ref = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkBootstrap(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                ref = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the target type to be exactly (int, long)String, the shape
            // given by decodeStringType.
            return (String) ((CallSite) ref.get()).getTarget().invokeExact(idx, k0);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle linkBootstrap() {
        // Cell 1 caches the bootstrap handle; a reflective failure is converted to a LinkageError
        // by failure so it can be stored and rethrown.
        CallSiteLinkage ref = CallSiteLinkage.cells.get(1);
        if (ref == null) {
            try {
                ref = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ToggleWidget.class, "", linkBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                ref = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                ref = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) ref.get();
    }

    private static MethodType linkBootstrapType() {
        Class[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        // The (Lookup, String, MethodType) to CallSite shape is the standard bootstrap method
        // signature.
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * The unchecked cast lets a checked Throwable be thrown without a throws clause; the return
     * type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodType decodeStringType() {
        Class[] params = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, params);
    }

    private static MethodHandle bindHandle() {
        // Cell 2 caches the handle that linkCallSite binds, using the same store-once scheme as
        // cells 0 and 1.
        CallSiteLinkage ref = CallSiteLinkage.cells.get(2);
        if (ref == null) {
            try {
                ref = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ToggleWidget.class, "", bindType()), null);
            } catch (ReflectiveOperationException error) {
                ref = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                ref = CallSiteLinkage.keep(2, null, error);
            }
        }

        return (MethodHandle) ref.get();
    }

    private static MethodType bindType() {
        Class[] params = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        // Lookup, call site, name, type and the collected argument array, returning Object: the
        // same parameter list as bindAndInvoke.
        return MethodType.methodType(Object.class, params);
    }


    /**
     * Each of the three cells holds either a linked value or the LinkageError raised while linking
     * it, never replaced once set.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell, so racing threads all read back the first
            // stored outcome rather than their own.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every read.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The result must be a CallSite whose target type equals arguments[2], the requested
         * MethodType; Errors pass through as they are and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first; the result is passed
         * through an identity handle for the class in arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);
                    return identity.invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is reused as it is; otherwise the error type follows the exception,
         * defaulting to IncompatibleClassChangeError, with the cause set to the exception's cause
         * or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }

        /**
         * Same unchecked rethrow as rethrow, used for failures from the cached call site.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
