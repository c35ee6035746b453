/*
 * Builds a panel of four ValueBar sliders, a toggle label and a BlinkIndicator, all bound to one
 * HsbColorSetting. It lays them out either as one 25-unit row or, when the active flag is false,
 * as four stacked rows 104 units tall. The label captions come from four private static helpers,
 * each of which lazily links a MutableCallSite through bootstrapCallSite and caches it in a
 * CallLinkage cell. The first call through such a site runs invokeBootstrap, which turns an
 * encoded long key into a method or field via lookupString, resolveClass, resolveMethod or
 * resolveField, then retargets the site so later calls go straight to that handle. The resolved
 * and strings tables are shared static state that initTables must fill before any lookup, and the
 * static initializer does so.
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
 * Displays rainbow, saturation, vibrance, and opacity controls for an
 * {@link HsbColorSetting} and switches between a compact and an expanded row
 * layout.
 */
public class ColorAdjustPanel extends Component2 {

    /** Lookup table of encoded entries, replaced by resolved classes, methods and fields. */
    private static final Object[] resolved = new Object[5];

    /** Decoded form of the entries in {@link #resolved}. */
    private static final String[] strings = new String[5];

    private final BlinkIndicator header;

    /**
     * Built from a decoded caption when the panel is created; layoutChildren overwrites its text
     * on every pass with the compact or expanded caption.
     */
    private TextLabel2 slider = new TextLabel2(decodeText(3771, 351056683687116L), 0.3D);

    private ValueBar rainbowSlider;
    private ValueBar saturationSlider;
    private ValueBar vibranceSlider;
    private ValueBar opacitySlider;

    /**
     * Kept so that each layout pass can draw the color preview from the setting's current display
     * color.
     */
    private HsbColorSetting host;
    /**
     * Static, so one value is shared by every panel; it stays null until setLabel stores a value.
     */
    private static String label;
    /**
     * True selects the compact layout: getHeight returns 25 and layoutChildren hides the
     * saturation, vibrance and opacity sliders.
     */
    private boolean active = true;
    /**
     * While true, dispatchEvent returns at once and no child receives the event.
     */
    private boolean disposed;

    /** Width reported by the panel. */
    private static final double POPUP_WIDTH = 110;

    /** Height reported while the panel is collapsed. */
    private static final double COMPACT_HEIGHT = 25;

    /**
     * @param settings the color setting backing the panel
     */
    public ColorAdjustPanel(HsbColorSetting settings) {
        // The four sliders and the indicator all receive this same settings object, so every row
        // edits and reads one color model.
        host = settings;
        bindModel(settings);
        rainbowSlider = new ValueBar(ColorMode.RAINBOW, settings);
        // Only the rainbow slider takes this panel as its tint and a white color. The other three
        // get the secondary palette and have their tooltips cleared below.
        rainbowSlider.setTint(this);
        saturationSlider = new ValueBar(ColorMode.SATURATION, settings);
        vibranceSlider = new ValueBar(ColorMode.VIBRANCE, settings);
        opacitySlider = new ValueBar(ColorMode.OPACITY, settings);
        // header is final, so it must be assigned here, before addChildren registers it.
        header = new BlinkIndicator(settings);
        rainbowSlider.setColor(Color.WHITE);
        saturationSlider.setPalette(Palette.SECONDARY);
        vibranceSlider.setPalette(Palette.SECONDARY);
        opacitySlider.setPalette(Palette.SECONDARY);
        saturationSlider.setTooltip((TooltipBox) null);
        vibranceSlider.setTooltip((TooltipBox) null);
        opacitySlider.setTooltip((TooltipBox) null);
        slider.setAction(new OwnerRefreshAction(this));
        // Registers all six children at once. dispatchEvent visits them in whatever order
        // getChildren returns.
        addChildren(slider, header, rainbowSlider, saturationSlider, vibranceSlider, opacitySlider);
    }

    /**
     * @param panel  the panel to update
     * @param active {@code true} to show the compact layout without extra rows
     * @return the stored value
     */
    static boolean setActive(ColorAdjustPanel panel, boolean active) {
        // Only stores the flag. The new height and row visibility take effect the next time
        // getHeight and layoutChildren run.
        panel.active = active;
        return active;
    }

    /**
     * @param panel the panel to query
     * @return {@code true} while the panel shows the compact layout
     */
    static boolean isActive(ColorAdjustPanel panel) {
        return panel.active;
    }

    /**
     * Package access to the opacity slider, the bottom row of the expanded layout.
     */
    ValueBar opacitySlider() {
        return this.opacitySlider;
    }

    /**
     * Updates the alpha of the color panel and its nested sliders.
     *
     * @param alpha the transparency level
     */
    @Override
    public void setAlpha(double alpha) {
        super.setAlpha(alpha);
        this.rainbowSlider.setAlpha(alpha);
        this.saturationSlider.setAlpha(alpha);
        this.vibranceSlider.setAlpha(alpha);
        this.opacitySlider.setAlpha(alpha);
    }

    /**
     * @param height the value applied to this panel and forwarded to every nested slider
     */
    @Override
    public void setHeight(double height) {
        super.setHeight(height);
        this.rainbowSlider.setHeight(height);
        this.saturationSlider.setHeight(height);
        this.vibranceSlider.setHeight(height);
        this.opacitySlider.setHeight(height);
    }

    /**
     * @implNote enables or disables this panel and every nested slider together
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.rainbowSlider.setEnabled(enabled);
        this.saturationSlider.setEnabled(enabled);
        this.vibranceSlider.setEnabled(enabled);
        this.opacitySlider.setEnabled(enabled);
    }

    /**
     * @param state the event passed on to the child components
     * @implNote stops dispatch after the first enabled and available child that is
     *           not a {@link MovableEntity}
     */
    @Override
    public void dispatchEvent(CallSiteLinker state) {
        if (this.disposed)
            return;

        // A disabled or unavailable child is skipped and never ends the loop. Example: for
        // children A (a MovableEntity), B (disabled) and C and D (plain), the event reaches A,
        // skips B, reaches C and stops before D.
        for (Component2 component : this.getChildren()) {
            if (!component.isEnabled() || !component.isAvailable())
                continue;

            component.dispatchEvent(state);

            if (!(component instanceof MovableEntity))
                break;
        }
    }

    /**
     * @return the panel width
     */
    @Override
    public double getWidth() {
        // Constant: no stored width is read, so any width set elsewhere has no effect on what
        // callers see.
        return POPUP_WIDTH;
    }

    /**
     * @return the panel height, compact while active and expanded otherwise
     */
    @Override
    public double getHeight() {
        // Ignores the height that setHeight forwards to the base class; only the active flag
        // decides between 25 and 104.
        return this.active ? COMPACT_HEIGHT : 104.0;
    }

    /**
     * @implNote positions the rainbow slider, the toggle label, the color preview and
     *           the header, and shows the remaining sliders only when not active
     */
    @Override
    public void layoutChildren() {
        prepare();
        this.rainbowSlider.setX(this.getX());
        this.rainbowSlider.setY(this.getY());
        // Example: with getX() = 100 and a rainbow label width of 30, the toggle label starts at x
        // = 135. It sits 0.5 below the top and is half as wide as the rainbow slider's size.
        this.slider.setX(this.getX() + this.rainbowSlider.getLabelWidth() + 5.0);
        this.slider.setY(this.getY() + 2.5 - 2.0);
        this.slider.setWidth(this.rainbowSlider.getSize() / 2.0);
        this.slider.setHeight(10.0);
        // The caption is re-chosen on each pass, so flipping active changes the text at the next
        // layout without any other call.
        this.slider.setText(this.active ? decodeActiveText(3772, 351056683687116L)
                : decodeInactiveText(3773, 351056683687116L));
        // Draws a 6 by 6 preview in the host's display color, 11 units in from the inner right
        // edge and 5 below the top. It is drawn on every layout pass, not only when the color
        // changes.
        Notifications.drawTextCentered(this.host.toDisplayColor(),
                (float) (this.getX() + this.getInnerWidth() - 5.0 - 6.0),
                (float) this.getY() + 5.0F, decodePreviewText(3774, 351056683687116L),
                6.0F, 6.0F, false);
        // Places the indicator 21 units in from the inner right edge, 10 units left of the
        // preview's x.
        this.header.setX(this.getX() + this.getInnerWidth() - 10.0 - 5.0 - 6.0);
        this.header.setY(this.getY() + 5.0);
        // Collapsed layout: the three secondary sliders are hidden but keep their last positions,
        // so showing them again relies on the else branch to move them.
        if (this.active) {
            this.saturationSlider.setVisible(false);
            this.vibranceSlider.setVisible(false);
            this.opacitySlider.setVisible(false);
        } else {
            // Expanded rows step 25 units apart. With getY() = 0, the saturation, vibrance and
            // opacity sliders land at y = 25, 50 and 75, under the rainbow slider at 0.
            this.saturationSlider.setVisible(true);
            this.saturationSlider.setX(this.getX());
            this.saturationSlider.setY(this.getY() + 20.0 + 5.0);
            this.vibranceSlider.setVisible(true);
            this.vibranceSlider.setX(this.getX());
            this.vibranceSlider.setY(this.getY() + 40.0 + 10.0);
            this.opacitySlider.setVisible(true);
            this.opacitySlider.setX(this.getX());
            this.opacitySlider.setY(this.getY() + 60.0 + 15.0);
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void releaseResources() {
        GLColor.getScreenSize();
    }

    /**
     * @return the stored label text
     */
    public static String getLabel() {
        return label;
    }

    /**
     * @param label the label text to store
     */
    public static void setLabel(String label) {
        ColorAdjustPanel.label = label;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void handleEvent(CallSiteLinker state) {
    }

    /**
     * Decodes the table entry that the key selects into strings and returns its index. When that
     * slot is already decoded, or its resolved entry is no longer a String, it returns the index
     * without work. The low 42 bits hold six 7-bit groups, most significant first. Each group,
     * reduced by a shift modulo 128, becomes one value of a repeating XOR key.
     */
    private static int lookupString(long key) {
        // The top 18 bits give the slot, which must be below 5, the length of both tables.
        int index = (int) (key >>> 46);
        if (strings[index] != null) {
            return index;
        }
        Object object = resolved[index];
        if (!(object instanceof String)) {
            return index;
        }
        int marker;
        // Bits 42 to 47 choose the shift. The 64 cases map to the values 0 to 63 with each
        // appearing exactly once, so distinct selectors always give distinct shifts.
        switch ((int) (key >>> 42 & 63L)) {
            case 0:
                marker = 15;
                break;
            case 1:
                marker = 37;
                break;
            case 2:
                marker = 48;
                break;
            case 3:
                marker = 49;
                break;
            case 4:
                marker = 22;
                break;
            case 5:
                marker = 46;
                break;
            case 6:
                marker = 61;
                break;
            case 7:
                marker = 38;
                break;
            case 8:
                marker = 20;
                break;
            case 9:
                marker = 7;
                break;
            case 10:
                marker = 11;
                break;
            case 11:
                marker = 29;
                break;
            case 12:
                marker = 6;
                break;
            case 13:
                marker = 47;
                break;
            case 14:
                marker = 18;
                break;
            case 15:
                marker = 42;
                break;
            case 16:
                marker = 14;
                break;
            case 17:
                marker = 52;
                break;
            case 18:
                marker = 60;
                break;
            case 19:
                marker = 59;
                break;
            case 20:
                marker = 43;
                break;
            case 21:
                marker = 17;
                break;
            case 22:
                marker = 3;
                break;
            case 23:
                marker = 13;
                break;
            case 24:
                marker = 8;
                break;
            case 25:
                marker = 53;
                break;
            case 26:
                marker = 55;
                break;
            case 27:
                marker = 5;
                break;
            case 28:
                marker = 36;
                break;
            case 29:
                marker = 25;
                break;
            case 30:
                marker = 0;
                break;
            case 31:
                marker = 33;
                break;
            case 32:
                marker = 45;
                break;
            case 33:
                marker = 51;
                break;
            case 34:
                marker = 34;
                break;
            case 35:
                marker = 31;
                break;
            case 36:
                marker = 1;
                break;
            case 37:
                marker = 54;
                break;
            case 38:
                marker = 16;
                break;
            case 39:
                marker = 40;
                break;
            case 40:
                marker = 58;
                break;
            case 41:
                marker = 10;
                break;
            case 42:
                marker = 63;
                break;
            case 43:
                marker = 4;
                break;
            case 44:
                marker = 35;
                break;
            case 45:
                marker = 44;
                break;
            case 46:
                marker = 62;
                break;
            case 47:
                marker = 19;
                break;
            case 48:
                marker = 41;
                break;
            case 49:
                marker = 12;
                break;
            case 50:
                marker = 30;
                break;
            case 51:
                marker = 57;
                break;
            case 52:
                marker = 39;
                break;
            case 53:
                marker = 56;
                break;
            case 54:
                marker = 27;
                break;
            case 55:
                marker = 23;
                break;
            case 56:
                marker = 50;
                break;
            case 57:
                marker = 9;
                break;
            case 58:
                marker = 28;
                break;
            case 59:
                marker = 32;
                break;
            case 60:
                marker = 21;
                break;
            case 61:
                marker = 24;
                break;
            case 62:
                marker = 2;
                break;
            default:
                marker = 26;
                break;
        }
        int delta = marker;
        int[] keys = new int[6];
        // Example: a group of 5 with a shift of 15 gives 5 - 15 = -10, which wraps to 118. A group
        // equal to the shift gives 0.
        for (int i = 0; i < 6; i++) {
            int part = (int) (key >>> 7 * (5 - i) & 127L) - delta;
            if (part < 0) {
                part += 128;
            }
            keys[i] = part;
        }
        char[] cs = ((String) object).toCharArray();
        // Characters are XORed with the six key values in turn, cycling every six characters. A
        // zero key value stops decoding there, and later characters stay as stored.
        for (int i = 0; i < cs.length; i++) {
            int data = keys[i % keys.length];
            if (data == 0) {
                break;
            }
            cs[i] ^= data;
        }
        // Cached, so later lookups of this slot return early. The encoded String stays in resolved
        // until a resolver replaces it with a Class, Method or Field.
        strings[index] = new String(cs);
        return index;
    }

    /**
     * Returns the Method already cached in resolved, or builds it from the decoded descriptor.
     * Tokens are split by character code 8: a base-36 class key for the owner, the method name,
     * then one base-36 class key per parameter, and a final key for the return type, each followed
     * by a separator.
     */
    private static Method resolveMethod(long key) {
        int index = lookupString(key);
        Object value = resolved[index];
        if (value instanceof String) {
            String stringData = strings[index];
            int nameStart = stringData.indexOf(8);
            Class owner = resolveClass(Long.parseLong(stringData.substring(0, nameStart), 36));
            nameStart++;
            int nameEnd = stringData.indexOf(8, nameStart);
            String name = stringData.substring(nameStart, nameEnd);
            // Counts the separators after the name. Example: three more separators give typeCount
            // 3, so size is 2 parameters and the third token is the return type.
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = stringData.indexOf(8, position)) > -1);
            int size = typeCount - 1;
            Class[] parameterTypes = new Class[size];
            Class returnType = null;
            int typeStart = nameEnd + 1;
            // Every token is resolved and assigned to returnType, but only the first size are also
            // stored as parameters. returnType therefore ends up holding the last token.
            for (int i = 0; i < typeCount; i++) {
                int typeEnd = stringData.indexOf(8, typeStart);
                returnType = resolveClass(Long.parseLong(stringData.substring(typeStart, typeEnd), 36));
                if (i < size) {
                    parameterTypes[i] = returnType;
                }
                typeStart = typeEnd + 1;
            }
            // First pass walks the owner and its superclasses up to java.lang.Object. A method
            // matches only on its name, its exact return type and its exact parameter types.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, size, parameterTypes);
                if (method != null) {
                    resolved[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // getSuperclass gives null for an interface owner, since java.lang.Object already
                // ended the loop above.
                if (current == null) {
                    resolveClass(268098412067379L);
                    break;
                }
            }
            // Second pass tries the interfaces of the owner and of each superclass, going depth
            // first through superinterfaces via findInterfaceMethod.
            Class searched = owner;
            while (true) {
                Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findInterfaceMethod(interfaces[i], name, returnType, size, parameterTypes);
                        if (method != null) {
                            resolved[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                searched = searched.getSuperclass();
                if (searched == null) {
                    // For an interface owner, the walk continues from the class that this fixed
                    // key resolves to.
                    searched = resolveClass(268098412067379L);
                }
            }
            // No match in either pass. The call fails with a message listing the owner, return
            // type, name and parameters, and leaves the encoded entry in place, so a later call
            // searches again.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
                    .append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < size) {
                stringBuffer.append(parameterTypes[i].getName());
                if (++i < size) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method) value;
    }

    /**
     * Fills all five slots of resolved. Slot 1 starts as an already resolved class with a preset
     * decoded name, so lookupString returns early for it; the other slots are String entries for
     * lookupString to decode.
     */
    private static void initTables() {
        Object[] table = resolved;
        table[0] = "";
        table[1] = int.class;
        strings[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    /**
     * Turns the key into a direct MethodHandle, and the first character of string picks the access
     * kind. Four characters select a field getter, setter, static getter or static setter through
     * resolveField. Of the rest, one selects findVirtual, one findStatic, and any other
     * findSpecial with the owner as the special caller.
     */
    private static MethodHandle linkMethodHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite,
            String string, MethodType methodType, long key) {
        char kind = string.charAt(0);
        Method method = null;
        Field field = null;
        try {
            MethodHandle handle;
            if (kind == 'P' || kind == 'q' || kind == 'E' || kind == '\u00e1') {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 'P') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (kind == 'q') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (kind == 'E') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00eb') {
                    handle = lookup.findVirtual(owner, name, type);
                } else if (kind == '\u00fd') {
                    handle = lookup.findStatic(owner, name, type);
                } else {
                    handle = lookup.findSpecial(owner, name, type, owner);
                }
            }
            // The call site's type ends with the long key, so a long parameter is dropped at that
            // last position and the handle accepts and ignores it. Example: a site of type
            // (int,long)String with a static (int)String target yields a handle of type
            // (int,long)String.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        } catch (Exception cause) {
            // Any lookup failure becomes a RuntimeException naming the exception class, the field
            // or method resolved so far (or null), and the cause.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(cause.getClass().getName()).append(" : ");
            stringBuilder.append(field != null ? field.toString()
                    : method != null ? method.toString()
                            : " null ");
            stringBuilder.append(" : ").append(cause.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    /**
     * Loads the class from the decoded name with Class.forName and caches the Class in place of
     * that name; an entry that is already a Class is returned directly. A loading failure is
     * rethrown as a RuntimeException carrying only the cause's text.
     */
    private static Class resolveClass(long key) {
        int index = lookupString(key);
        Object entry = resolved[index];
        Class cls;
        try {
            if (entry instanceof String) {
                cls = Class.forName(strings[index]);
                resolved[index] = cls;
                return cls;
            }
        } catch (Exception cause) {
            throw new RuntimeException(cause.toString());
        }
        cls = (Class) entry;
        return cls;
    }

    /**
     * Depth-first search of one interface and then its superinterfaces. Returns the first
     * declaration that findDeclaredMethod matches, or null.
     */
    private static Method findInterfaceMethod(Class declaredClass, String name, Class returnType, int parameterCount,
            Class[] parameterTypes) {
        Method method = findDeclaredMethod(declaredClass, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = declaredClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method found = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs as the target of a fresh call site on its first invocation. objArr holds that call's
     * own arguments, and its last element must be the boxed long key.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite,
            String string, MethodType methodType, Object[] objArr) {
        try {
            MethodHandle target = linkMethodHandle(lookup, mutableCallSite, string, methodType,
                    ((Long) objArr[objArr.length - 1]).longValue());
            // Retargets the site before invoking, so later calls through it bypass this method.
            // explicitCastArguments adapts the resolved handle to the site's exact type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
            // Completes the pending first call by spreading the collected arguments, key included,
            // into the new handle.
            return (Object) target.asSpreader(Object[].class, objArr.length)
                    .invoke(objArr);
        } catch (Throwable e) {
            // rethrow lets checked throwables from invoke leave without being wrapped.
            throw rethrow(e);
        }
    }

    /**
     * Field version of findInterfaceMethod: checks the interface's own fields, then its
     * superinterfaces depth first, and returns null when none match.
     */
    private static Field findInterfaceField(Class declaredClass, String name, Class fieldType) {
        Field field = findDeclaredField(declaredClass, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = declaredClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found = findInterfaceField(interfaces[i], name, fieldType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Has the shape bootstrapType describes. The new site first points at invokeBootstrap, with
     * lookup, the site itself, string and type bound in front and the call's arguments collected
     * into one Object[]. Its first invocation therefore relinks it.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            MethodHandle target = invokerHandle()
                    .asCollector(Object[].class, methodType.parameterCount());
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(target, 0, new Object[] {
                            lookup, mutableCallSite, string, methodType }),
                    methodType));
            return mutableCallSite;
        } catch (Exception e) {
            // Wraps any setup failure with the name and type string, keeping the original
            // exception as the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(string).append(" : ")
                    .append(methodType.toString()).toString(), e);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown unchanged. The
     * RuntimeException return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable rethrow) throws T {
        throw (T) rethrow;
    }

    /**
     * Builds the field from the decoded descriptor: the owner key, the name, then the field type
     * key running to the end of the string with no trailing separator. At each class from the
     * owner upward, it checks the declared fields first and then that class's interfaces depth
     * first.
     */
    private static Field resolveField(long key) {
        int index = lookupString(key);
        Object entry = resolved[index];
        if (entry instanceof String) {
            String stringData = strings[index];
            int nameStart = stringData.indexOf(8);
            Class owner = resolveClass(Long.parseLong(stringData.substring(0, nameStart), 36));
            nameStart++;
            int nameEnd = stringData.indexOf(8, nameStart);
            String name = stringData.substring(nameStart, nameEnd);
            nameEnd++;
            Class fieldType = resolveClass(Long.parseLong(stringData.substring(nameEnd), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    resolved[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field found = findInterfaceField(interfaces[i], name, fieldType);
                        if (found != null) {
                            resolved[index] = found;
                            return found;
                        }
                    }
                }
                // Reaching java.lang.Object without a match throws, and the encoded entry stays in
                // place.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                            .append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(stringBuffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    // For an interface owner, the walk continues from the class that this fixed
                    // key resolves to.
                    current = resolveClass(268098412067379L);
                }
            }
        }
        return (Field) entry;
    }

    /**
     * Sees only methods declared directly on declaredClass. Types are compared by identity, so a
     * boxed type never matches its primitive.
     */
    private static Method findDeclaredMethod(Class declaredClass, String name, Class returnType, int parameterCount,
            Class[] parameterTypes) {
        for (Method method : declaredClass.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (types[i] != parameterTypes[i]) {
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
     * Returns the first declared field, in getDeclaredFields order, that has this name and exactly
     * this type.
     */
    private static Field findDeclaredField(Class declaredClass, String name, Class fieldType) {
        for (Field field : declaredClass.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Cell 0 holds this helper's linked call site. Once a LinkageError is stored there, every
     * later call rethrows it without trying to link again.
     */
    private static String decodeText(int location, long key) {
        CallLinkage cached = CallLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(0,
                        CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", decodeType()),
                        null);
            } catch (LinkageError error) {
                cached = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires exactly the (int,long)String type from decodeType, which
            // createSite checked against the site's target.
            return (String) ((CallSite) cached.get()).getTarget()
                    .invokeExact(location, key);
        } catch (Throwable failure) {
            throw CallLinkage.<RuntimeException>passThrough(failure);
        }
    }

    /**
     * Cell 1 caches a handle to a static method of this class with the bootstrapType shape. A
     * reflective failure is stored as the matching LinkageError via toError.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage cached = CallLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(1, MethodHandles.lookup().findStatic(
                        ColorAdjustPanel.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cached = CallLinkage.keep(1, null, CallLinkage.toError(ex));
            } catch (LinkageError error) {
                cached = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Has the (Lookup,String,MethodType)CallSite shape that bootstrapCallSite declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {
                MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    /**
     * Has the (int,long)String shape shared by the four caption helpers and their call sites.
     */
    private static MethodType decodeType() {
        Class<?>[] parameterTypes = { int.class, long.class };
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Works like decodeText but uses cell 2, so this helper links and caches its own site
     * separately.
     */
    private static String decodeActiveText(int location, long key) {
        CallLinkage cached = CallLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(2,
                        CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", decodeType()),
                        null);
            } catch (LinkageError error) {
                cached = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget()
                    .invokeExact(location, key);
        } catch (Throwable failure) {
            throw CallLinkage.<RuntimeException>passThrough(failure);
        }
    }

    /**
     * Works like decodeText but uses cell 3 and its own call site.
     */
    private static String decodeInactiveText(int location, long key) {
        CallLinkage cached = CallLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(3,
                        CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", decodeType()),
                        null);
            } catch (LinkageError error) {
                cached = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget()
                    .invokeExact(location, key);
        } catch (Throwable failure) {
            throw CallLinkage.<RuntimeException>passThrough(failure);
        }
    }

    /**
     * Works like decodeText but uses cell 4; its result is the text drawn for the color preview.
     */
    private static String decodePreviewText(int location, long key) {
        CallLinkage cached = CallLinkage.cells.get(4);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(4,
                        CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", decodeType()),
                        null);
            } catch (LinkageError error) {
                cached = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget()
                    .invokeExact(location, key);
        } catch (Throwable failure) {
            throw CallLinkage.<RuntimeException>passThrough(failure);
        }
    }

    /**
     * Cell 5 caches a handle whose invokerType shape matches invokeBootstrap, which
     * bootstrapCallSite installs as each new site's first target.
     */
    private static MethodHandle invokerHandle() {
        CallLinkage cached = CallLinkage.cells.get(5);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(5, MethodHandles.lookup().findStatic(
                        ColorAdjustPanel.class, "", invokerType()), null);
            } catch (ReflectiveOperationException ex) {
                cached = CallLinkage.keep(5, null, CallLinkage.toError(ex));
            } catch (LinkageError error) {
                cached = CallLinkage.keep(5, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Lists the parameters in the same order as invokeBootstrap: lookup, site, name, type, then
     * the collected arguments.
     */
    private static MethodType invokerType() {
        Class<?>[] parameterTypes = {
                MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    static {
        // initTables runs during class initialization, before any panel is built and before the
        // slider field initializer can call decodeText.
        initTables();
        String property = getLabel();
        if (property != null) {
            setLabel("");
        }
    }

    /**
     * Write-once cache cell holding either a value or the LinkageError raised while creating it.
     * There are six cells: 0, 2, 3 and 4 for the caption sites, 1 for the bootstrap handle and 5
     * for the invoker handle.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, and the cell is then read back. Threads
         * that race to link therefore all use the first stored result, whether success or failure.
         */
        static CallLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Follows invokedynamic linkage rules: the bootstrap receives the lookup, name and type.
         * Its result must be a CallSite whose target type equals args[2]. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type()
                        .equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, and then runs it.
         * The result passes through an identity handle for the class in args[2], which casts it to
         * that type.
         */
        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Reuses a LinkageError cause as it is. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, defaulting to
         * IncompatibleClassChangeError, and attaches the cause or, if there is none, the exception
         * itself.
         */
        static LinkageError toError(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError)
                return (LinkageError) failure.getCause();
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException)
                error = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException)
                error = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException)
                error = new NoSuchFieldError(failure.getMessage());
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Same erased-cast throw as rethrow, used by the caption helpers to pass failures through
         * unchanged.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
