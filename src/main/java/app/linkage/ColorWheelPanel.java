/*
 * Lays out a colour-setting panel that is either compact (25 high, only the preset wheel, a text
 * label and a marker) or expanded (100 high, with an arrow and three value bars stacked below),
 * chosen by the shared active flag. The constructor builds every part from one HsbColorSetting and
 * preselects the preset that matches it, and updateLayout positions the parts on each pass. The
 * panel's label texts come through the decodeSite methods, each of which links a MutableCallSite
 * once and caches it in a CallLinker cell. On its first call a site resolves a field or method
 * from a numeric key, using the strings and cache arrays, and then relinks straight to that
 * member.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ColorWheelPanel extends Component2 {
    private ValueBar saturationSlider;
    private ValueBar vibranceSlider;
    private ColorStopSlider colorWheel;
    /**
     * Final because it is built once in the constructor and only repositioned afterwards.
     */
    private final BlinkIndicator markerPanel;
    private ValueBar hueSlider;
    private HsbColorSetting settings;
    /**
     * Its text is swapped in updateLayout between two decoded strings, depending on active.
     */
    private TextLabel2 animation = new TextLabel2(decodeSite0(8329, 347350185149802L), 0.3D);
    /**
     * Starts true, so a new panel reports height 25 and hides the three value bars on the first
     * layout pass.
     */
    private boolean active = true;

    /** The wheel's colour that the setting holds, else the middle one. */
    private int defaultColorIndex() {
        Color[] colors = this.colorWheel.getColors();
        for (int i = 0; i < colors.length; i++) {
            if (this.settings.matches(colors[i])) {
                return i;
            }
        }
        // With the seven presets the constructor passes, 7 / 2 gives index 3, the Palette.POSITIVE
        // entry. An empty array would give 0.
        return colors.length / 2;
    }

    public void refreshWheel() {
        this.colorWheel.selectMiddle();
    }

    @Override
    public double getPreferredWidth() {
        return 110.0D;
    }

    @Override
    public double getPreferredHeight() {
        try {
            // Heights follow the two layouts: 25 fits the single wheel row, and 100 leaves room
            // for the bars placed at offsets 25, 50 and 75 in updateLayout.
            return this.active ? 25.0D : 100.0D;
        } catch (RenderException e) {
            throw wrapException(e);
        }
    }

    @Override
    public void onInit() {
    }

    @Override
    public void handleEvent(Event event) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Each selection change unsuspends the wheel before resyncing, so the sync always runs on
        // a live wheel whether the panel was selected or deselected.
        this.colorWheel.setSuspended(false);
        this.colorWheel.syncSelection();
    }

    public ColorWheelPanel(HsbColorSetting setting) {
        this.settings = setting;
        // Binding happens first, so the model is attached before any child reads the setting.
        this.bindModel(setting);
        // Seven fixed preset colours, one of them the palette's positive colour; defaultColorIndex
        // searches this same array.
        this.colorWheel = new ColorStopSlider(decodeSite4(8330, 347350185149802L), setting, new Color[]{new Color(250, 50, 56), new Color(242, 99, 33), new Color(252, 179, 22), Palette.POSITIVE, new Color(47, 122, 229), new Color(126, 84, 217), new Color(232, 96, 152)});
        this.hueSlider = new ValueBar(this.colorWheel);
        this.saturationSlider = new ValueBar(ColorMode.SATURATION, setting);
        this.vibranceSlider = new ValueBar(ColorMode.VIBRANCE, setting);
        this.markerPanel = new BlinkIndicator(setting);
        // Must run after colorWheel and settings are assigned, because defaultColorIndex reads
        // both.
        this.colorWheel.selectColor(defaultColorIndex());
        this.hueSlider.setColor(Palette.ACCENT);
        this.saturationSlider.setColor(Palette.ACCENT);
        this.vibranceSlider.setColor(Palette.ACCENT);
        // A null tooltip is passed to the wheel and to two of the bars; the hue bar keeps whatever
        // its constructor gave it.
        this.colorWheel.setTooltip((TooltipBox) null);
        this.saturationSlider.setTooltip((TooltipBox) null);
        this.vibranceSlider.setTooltip((TooltipBox) null);
        // The listener receives this panel, which gives it a route to the static isActive and
        // setActive accessors.
        this.animation.setListener(new PanelListener(this));
        // The animation label is registered along with the wheel, the marker and the three bars,
        // so it is laid out and drawn as a part.
        this.addParts(this.colorWheel, this.animation, this.markerPanel, this.hueSlider, this.saturationSlider, this.vibranceSlider);
    }

    @Override
    public void updateLayout() {
        TextLabel2 label;
        String text;
        // The labelled block picks the label text: the active branch sets one decoded string and
        // breaks out, which skips the fallback assignment after the try.
        layout:
        {
            try {
                // The parent is prepared before any child coordinate is read or set.
                this.prepare();
                this.colorWheel.setX(this.getX());
                this.colorWheel.setY(this.getY());
                // The label sits 5 units past the wheel's label extent, 2.5 below the top, and is
                // half the wheel's height tall.
                this.animation.setX(this.getX() + this.colorWheel.getLabelExtent() + 5.0D);
                this.animation.setY(this.getY() + 2.5D);
                this.animation.setHeight(this.colorWheel.getHeight() / 2.0D);
                label = this.animation;
                if (this.active) {
                    text = decodeSite1(8331, 347350185149802L);
                    break layout;
                }
            } catch (RenderException e) {
                throw wrapException(e);
            }
            // Reached only when active is false, giving the expanded-state text.
            text = decodeSite2(8332, 347350185149802L);
        }
        try {
            label.setText(text);
            // Draws a decoded string 6 by 6 in the setting's display colour, centred 11 units (5
            // margin plus 6 size) in from the right edge and 5 down.
            Notifications.drawTextCentered(this.settings.toDisplayColor(), (float) (this.getX() + this.getWidth() - 5.0D - 6.0D), (float) this.getY() + 5.0F, decodeSite3(8333, 347350185149802L), 6.0F, 6.0F, false);
            // The marker starts 21 units left of the right edge (10 + 5 + 6), which places it just
            // left of the text drawn above.
            this.markerPanel.setX(this.getX() + this.getWidth() - 10.0D - 5.0D - 6.0D);
            this.markerPanel.setY(this.getY() + 5.0D);
            if (this.active) {
                // In compact mode the bars are only hidden, not repositioned, so they keep their
                // last coordinates until expanded again.
                this.hueSlider.setVisible(false);
                this.saturationSlider.setVisible(false);
                this.vibranceSlider.setVisible(false);
            } else {
                float arrowWidth = 7.0F;
                // Starts 3.5 left of the wheel's centre and spans 14 units (twice arrowWidth), so
                // the apex at arrowX + 7 lies 3.5 right of the centre.
                double arrowX = this.colorWheel.getBounds().getCenterX() - (double) (arrowWidth / 2.0F);
                // Base line is the wheel height plus 5.5 below the top; the apex is drawn 3 units
                // above it.
                double arrowY = this.getY() + this.colorWheel.getHeight() + 2.5D + 3.0D;
                RenderUtils.drawTriangle(arrowX, arrowY, arrowX + (double) arrowWidth, arrowY - 3.0D, arrowX + (double) (arrowWidth * 2.0F), arrowY, Palette.ACCENT);
                this.hueSlider.setVisible(true);
                this.hueSlider.setX(this.getX());
                // Bars step down by 25 units each: y + 25, y + 50 and y + 75, which all fit inside
                // the height of 100 reported while expanded.
                this.hueSlider.setY(this.getY() + 20.0D + 5.0D);
                this.saturationSlider.setVisible(true);
                this.saturationSlider.setX(this.getX());
                this.saturationSlider.setY(this.getY() + 40.0D + 10.0D);
                this.vibranceSlider.setVisible(true);
                this.vibranceSlider.setX(this.getX());
                this.vibranceSlider.setY(this.getY() + 60.0D + 15.0D);
            }
        } catch (RenderException e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns its argument unchanged, so each catch in this class rethrows the original
     * RenderException.
     */
    private static RenderException wrapException(RenderException exception) {
        return exception;
    }

    /**
     * Seeds all five cache slots before any lookup runs. Slot 1 already holds the primitive int
     * class, so resolveClass returns it without loading anything, and its strings entry is set so
     * decodeString returns at once.
     */
    private static void initStrings() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        strings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * A slot still holding a String is loaded with Class.forName on its decoded name, and the
     * Class then replaces the String so later calls skip loading. Any load failure becomes a
     * RuntimeException that carries only the message.
     */
    private static Class resolveClass(long key) {
        int index = decodeString(key);
        Object cached = cache[index];

        Class resolved;
        try {
            if (cached instanceof String) {
                resolved = Class.forName(strings[index]);
                cache[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        resolved = (Class) cached;
        return resolved;
    }

    // Decodes the XOR-masked string at the index held in the key and caches it
    private static int decodeString(long key) {
        // The slot index is the key's top 18 bits.
        int index = (int) (key >>> 46);
        // Returns early when the slot was decoded before, or when its cache entry has already
        // become a resolved Class, Field or Method.
        if (strings[index] != null) {
            return index;
        } else {
            Object encoded = cache[index];
            if (!(encoded instanceof String)) {
                return index;
            } else {
                int shift = 0;
                // Bits 42 to 47 of the key select a shift from this table. Selector 63 matches no
                // case and leaves the shift at 0.
                switch ((int) (key >>> 42) & 63) {
                    case 0:
                        shift = 51;
                        break;
                    case 1:
                        shift = 17;
                        break;
                    case 2:
                        shift = 39;
                        break;
                    case 3:
                        shift = 22;
                        break;
                    case 4:
                        shift = 18;
                        break;
                    case 5:
                        shift = 32;
                        break;
                    case 6:
                        shift = 48;
                        break;
                    case 7:
                        shift = 41;
                        break;
                    case 8:
                        shift = 59;
                        break;
                    case 9:
                        shift = 62;
                        break;
                    case 10:
                        shift = 43;
                        break;
                    case 11:
                        shift = 31;
                        break;
                    case 12:
                        shift = 34;
                        break;
                    case 13:
                        shift = 37;
                        break;
                    case 14:
                        shift = 3;
                        break;
                    case 15:
                        shift = 24;
                        break;
                    case 16:
                        shift = 54;
                        break;
                    case 17:
                        shift = 9;
                        break;
                    case 18:
                        shift = 21;
                        break;
                    case 19:
                        shift = 30;
                        break;
                    case 20:
                        shift = 57;
                        break;
                    case 21:
                        shift = 15;
                        break;
                    case 22:
                        shift = 50;
                        break;
                    case 23:
                        shift = 46;
                        break;
                    case 24:
                        shift = 36;
                        break;
                    case 25:
                        shift = 40;
                        break;
                    case 26:
                        shift = 28;
                        break;
                    case 27:
                        shift = 61;
                        break;
                    case 28:
                        shift = 13;
                        break;
                    case 29:
                        shift = 38;
                        break;
                    case 30:
                        shift = 25;
                        break;
                    case 31:
                        shift = 35;
                        break;
                    case 32:
                        shift = 55;
                        break;
                    case 33:
                        shift = 7;
                        break;
                    case 34:
                        shift = 23;
                        break;
                    case 35:
                        shift = 27;
                        break;
                    case 36:
                        shift = 12;
                        break;
                    case 37:
                        shift = 33;
                        break;
                    case 38:
                        shift = 6;
                        break;
                    case 39:
                        shift = 52;
                        break;
                    case 40:
                        shift = 42;
                        break;
                    case 41:
                        shift = 20;
                        break;
                    case 42:
                        shift = 58;
                        break;
                    case 43:
                        shift = 26;
                        break;
                    case 44:
                        shift = 56;
                        break;
                    case 45:
                        shift = 29;
                        break;
                    case 46:
                        shift = 8;
                        break;
                    case 47:
                        shift = 10;
                        break;
                    case 48:
                        shift = 49;
                        break;
                    case 49:
                        shift = 2;
                        break;
                    case 50:
                        shift = 16;
                        break;
                    case 51:
                        shift = 47;
                        break;
                    case 52:
                        shift = 14;
                        break;
                    case 53:
                        shift = 53;
                        break;
                    case 54:
                        shift = 11;
                        break;
                    case 55:
                        shift = 1;
                        break;
                    case 56:
                        shift = 45;
                        break;
                    case 57:
                        shift = 4;
                        break;
                    case 58:
                        shift = 19;
                        break;
                    case 59:
                        shift = 5;
                        break;
                    case 60:
                        shift = 63;
                        break;
                    case 61:
                        shift = 60;
                        break;
                    case 62:
                        shift = 44;
                }

                int value = shift;
                int[] mask = new int[6];

                int i;
                for (i = 0; i < mask.length; ++i) {
                    int part;
                    // Each of the six 7-bit key fields, taken from bits 35–41 down to bits 0–6, is
                    // reduced by the shift and wrapped into 0..127. For example, a field of 5 with
                    // a shift of 17 gives -12 and then 116. Shifts are at most 63, so one add of
                    // 128 is enough.
                    for (part = (int) (key >>> 7 * (5 - i) & 127L) - value; part < 0; part += 128) {
                    }
                    mask[i] = part;
                }

                char[] chars = ((String) encoded).toCharArray();

                for (i = 0; i < chars.length; ++i) {
                    // Characters use the six mask values in turn. The first zero value stops
                    // decoding and leaves the remaining characters unchanged.
                    value = mask[i % mask.length];
                    if (value == 0) {
                        break;
                    }

                    chars[i] ^= value;
                }

                // The decoded text goes to strings while cache keeps the encoded String, which is
                // what marks the slot as not yet resolved for the resolve methods.
                strings[index] = new String(chars);
                return index;
            }
        }
    }

    // The first character of the name tells which kind of member handle to look up
    private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Method method = null;
        Field field = null;

        MethodHandle handle;
        try {
            // Kinds 198, 253, 199 and 243 select a field getter, setter, static getter or static
            // setter. Any other kind resolves a method: 218 virtual, 222 static, and otherwise a
            // special lookup with the owner as caller.
            if (kind != 198 && kind != 253 && kind != 199 && kind != 243) {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 218) {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == 222) {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 198) {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 253) {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == 199) {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }

            // The call site's last parameter is the long key, which the member does not take.
            // Dropping a long at that position makes the handle accept and ignore it; for example,
            // a site typed (int, long) String gets a handle that ignores the long.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
        } catch (Exception e) {
            // The message names the resolved field or method when one was found before the
            // failure, else " null ".
            throw new RuntimeException(e.getClass().getName() + " : " + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : " + e.toString());
        }
    }

    /**
     * Spec layout: the owner's class key in base 36, char 8, the field name, char 8, then the
     * field type's class key in base 36. A resolved Field replaces the spec in cache, so the
     * search runs once per slot.
     */
    private static Field resolveField(long key) {
        int index = decodeString(key);
        Object cached = cache[index];
        if (cached instanceof String) {
            String spec = strings[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String fieldName = spec.substring(start, end);
            end++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(end), 36));
            Class current = owner;
            // Search order at each level is the class's own declared fields, then its interfaces
            // depth-first, then the superclass, stopping with an exception at java.lang.Object.
            while (true) {
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field inherited = findField(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            cache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    // A class with no superclass, such as an interface, continues from the class
                    // resolved for a fixed key, so the walk can still reach the Object check.
                    current = resolveClass(223363903088464L);
                }
            }
        }
        return (Field) cached;
    }

    /**
     * Spec layout: owner key, char 8, method name, char 8, then each type key in base 36 followed
     * by char 8. The parameter types come first and the return type is last.
     */
    private static Method resolveMethod(long key) {
        int index = decodeString(key);
        Object cached = cache[index];
        if (cached instanceof String) {
            String spec = strings[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int nameEnd = spec.indexOf(8, start);
            String methodName = spec.substring(start, nameEnd);
            int typeCount = -1;
            int position = nameEnd;
            // Counts the char 8 separators after the name. For "Owner\bname\bA\bB\bR\b" this gives
            // 3 types, so 2 parameters and return type R. Each type key must end with a separator
            // or it is not counted.
            do {
                typeCount++;
                position++;
            } while ((position = spec.indexOf(8, position)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            // The last type in the spec is the return type
            Class returnType = null;
            int typeStart = nameEnd + 1;
            for (int i = 0; i < typeCount; ++i) {
                int typeEnd = spec.indexOf(8, typeStart);
                returnType = resolveClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                typeStart = typeEnd + 1;
            }
            // First pass checks only declared methods up the superclass chain. Matching is exact
            // on name, return type and every parameter type.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(223363903088464L);
                    break;
                }
            }
            // Second pass walks the same chain again, this time searching each level's interfaces
            // and their superinterfaces.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = findMethod(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(223363903088464L);
                }
            }
            // The error message spells out the full signature that was searched for, including the
            // parameter list.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(methodName).append('(');
            int i = 0;
            while (i < parameterCount) {
                message.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method) cached;
    }

    /**
     * The first target collects every call argument into an Object[] and puts lookup, site, name
     * and type in front, so the first call goes to invokeBootstrap. explicitCastArguments then
     * casts the Object result back to the site's type.
     */
    private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static Object invokeBootstrap(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            // By convention the key is the call's last argument, boxed as a Long by the collector.
            long key = (Long) arguments[arguments.length - 1];
            MethodHandle handle = resolveHandle(lookup, site, name, type, key);
            // Relinking before the call means later invocations go straight to the member; this
            // first call still runs through the spread handle with the collected arguments.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // Any Throwable from resolution or the member itself reaches the caller unchanged
            // rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without being declared. The method
     * never returns normally, so callers write throw before it to satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Checks the class's own fields first, then recurses into each interface in declaration order
     * and returns the first match; it returns null when nothing matches.
     */
    private static Field findField(Class<?> cls, String fieldName, Class<?> fieldType)
    {
        // Look for the field in the current class
        Field field = findDeclaredField(cls, fieldName, fieldType);
        if (field != null)
        {
            return field;
        }
        // Look for the field in the interfaces implemented by the current class
        Class[] interfaces = cls.getInterfaces();

        if (interfaces != null)
        {
            for (int i = 0; i < interfaces.length; ++i)
            {
                field = findField(interfaces[i], fieldName, fieldType);
                if (field != null)
                {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findField: declared methods first, then each interface and its
     * superinterfaces.
     */
    private static Method findMethod(Class<?> cls, String methodName, Class<?> returnType,
                                     int parameterCount, Class<?>[] paramTypes)
    {
        Method method = findDeclaredMethod(cls, methodName, returnType, parameterCount, paramTypes);
        if (method != null)
        {
            return method;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null)
        {
            for (int i = 0; i < interfaces.length; ++i)
            {
                method = findMethod(interfaces[i], methodName, returnType, parameterCount, paramTypes);
                if (method != null)
                {
                    return method;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class<?> cls, String fieldName, Class<?> fieldType)
    {
        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i)
        {
            // Type comparison is by identity, so a field declared with a subtype or supertype does
            // not match.
            if (fields[i].getName().equals(fieldName) && fields[i].getType() == fieldType)
            {
                return fields[i];
            }
        }
        return null;
    }
    private static Method findDeclaredMethod(Class<?> cls, String methodName,
                                             Class<?> returnType, int parameterCount, Class<?>[] paramTypes)
    {
        Method[] methods = cls.getDeclaredMethods();
        for (int i = 0; i < methods.length; ++i)
        {
            // The return type must match exactly too, so covariant overrides with a narrower
            // return type are not found.
            if (methods[i].getName().equals(methodName) && methods[i].getReturnType() == returnType)
            {
                Class[] methodParamTypes = methods[i].getParameterTypes();
                if (methodParamTypes.length == parameterCount)
                {
                    int j;
                    // The loop stops at the first mismatching parameter; j reaches parameterCount
                    // only when all parameters match.
                    for (j = 0; j < parameterCount && methodParamTypes[j] == paramTypes[j]; ++j) ;
                    if (j == parameterCount)
                    {
                        return methods[i];
                    }
                }
            }
        }
        return null;
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's parameters: Lookup, name and MethodType, returning a CallSite.
        return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class});
    }

    private static MethodType invokerType() {
        // Matches invokeBootstrap's parameters, with the collected arguments as the trailing
        // Object[].
        return MethodType.methodType(Object.class, new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private static MethodType stringType() {
        // Every decodeSite call site has this type, (int, long) returning String, which
        // invokeExact in those methods relies on exactly.
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    static {
        // The arrays must exist before initStrings writes into them, so creation comes first in
        // this block.
        cache = new Object[5];
        strings = new String[5];
        initStrings();
    }

    private static final String[] strings;



    private static final Object[] cache;

    /**
     * Runs the bootstrap with lookup, name and type, and accepts the result only if it is a
     * CallSite whose target type equals the requested type in arguments[2]. Errors pass through;
     * any other Throwable becomes a BootstrapMethodError.
     */
    private static Object callsite(MethodHandle bootstrap, Object... arguments) {
        try {
            Object caller = bootstrap.invokeWithArguments(arguments);
            if (!(caller instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite) caller).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
            }
            return caller;
        } catch (Error thrown) {
            throw thrown;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    /**
     * Accepts only bootstraps whose first parameter is a Lookup and that take at least two
     * parameters. The result is cast to the Class in arguments[2] through an identity handle.
     */
    private static Object linkage(MethodHandle bootstrap, Object... arguments) {
        try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            throw new BootstrapMethodError();
        } catch (Error thrown) {
            throw thrown;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    /**
     * A LinkageError already set as the cause is returned as it is. Otherwise
     * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their matching
     * errors, anything else to IncompatibleClassChangeError, and the cause is the original's cause
     * or the exception itself.
     */
    private static LinkageError failure(ReflectiveOperationException thrown) {
        if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
        }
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

    /**
     * Holds the outcome of one link attempt, either a value or the error it failed with.
     */
    private static final class CallLinker {
        /**
         * Cell 1 holds the bootstrap handle, cell 2 the invoker handle, and cells 0, 3, 4, 5 and 6
         * the call sites of decodeSite0 to decodeSite4.
         */
        static final AtomicReferenceArray<CallLinker> cells = new AtomicReferenceArray<CallLinker>(7);
        final Object value;
        final LinkageError error;

        CallLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first stored result is kept. A thread that loses the race gets the winner's
         * entry back, so every caller of a cell sees the same value or error.
         */
        static CallLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every access; the link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The handle is looked up once; a failed lookup is stored as a LinkageError and thrown on
        // every later call.
        CallLinker cell = CallLinker.cells.get(1);
        if (cell == null) {
            try {
                cell = CallLinker.keep(1, MethodHandles.lookup().findStatic(ColorWheelPanel.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                cell = CallLinker.keep(1, null, failure(thrown));
            } catch (LinkageError thrown) {
                cell = CallLinker.keep(1, null, thrown);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodHandle invokerHandle() {
        // Same caching as bootstrapHandle, for the handle that the call sites' first target runs.
        CallLinker cell = CallLinker.cells.get(2);
        if (cell == null) {
            try {
                cell = CallLinker.keep(2, MethodHandles.lookup().findStatic(ColorWheelPanel.class, "", invokerType()), null);
            } catch (ReflectiveOperationException thrown) {
                cell = CallLinker.keep(2, null, failure(thrown));
            } catch (LinkageError thrown) {
                cell = CallLinker.keep(2, null, thrown);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Links its call site on first use and reuses the cached site afterwards. Any failure from the
     * target is rethrown unchanged through CallLinker.pass.
     */
    private static String decodeSite0(int id, long key) {
        CallLinker cell = (CallLinker)CallLinker.cells.get(0);
        if (cell == null) {
            try {
                cell = CallLinker.keep(0, callsite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cell = CallLinker.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Same as decodeSite0 with its own cell, 3; the text it returns is used when the panel is
     * active.
     */
    private static String decodeSite1(int id, long key) {
        CallLinker cell = (CallLinker)CallLinker.cells.get(3);
        if (cell == null) {
            try {
                cell = CallLinker.keep(3, callsite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cell = CallLinker.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 4; its text is used when the panel is not active.
     */
    private static String decodeSite2(int id, long key) {
        CallLinker cell = (CallLinker)CallLinker.cells.get(4);
        if (cell == null) {
            try {
                cell = CallLinker.keep(4, callsite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cell = CallLinker.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 5; its text is drawn at the top right on every layout pass.
     */
    private static String decodeSite3(int id, long key) {
        CallLinker cell = (CallLinker)CallLinker.cells.get(5);
        if (cell == null) {
            try {
                cell = CallLinker.keep(5, callsite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cell = CallLinker.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 6; its result is passed when the constructor builds the wheel.
     */
    private static String decodeSite4(int id, long key) {
        CallLinker cell = (CallLinker)CallLinker.cells.get(6);
        if (cell == null) {
            try {
                cell = CallLinker.keep(6, callsite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cell = CallLinker.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Static accessor for the shared flag that chooses between the compact and expanded layouts.
     */
    static boolean isActive(ColorWheelPanel colorWheelPanel) {
        return colorWheelPanel.active;
    }

    /**
     * Returns the value just assigned. The change takes effect on the next updateLayout and in
     * getPreferredHeight.
     */
    static boolean setActive(ColorWheelPanel colorWheelPanel, boolean b) {

        return colorWheelPanel.active = b;

    }

}
