/*
 * Draws a small widget for one inventory slot: the slot value's sprite, its remaining share of the
 * type's maximum as a rounded-up percent, and a coloured bar. When the value stops being active
 * after its percent was 2 or less, the widget switches to an alert layout and then disables
 * itself. update(), also run by tick(), decides alert and enabled state and then draws either the
 * full drawStatus layout or the compact drawCountdown layout. Some label strings come from site$
 * call sites that are linked once through bootstrap and linkAndInvoke. Those two turn a long key
 * into a reflected member via decodeEntry, resolveClass, resolveField and resolveMethod, caching
 * the result in resolvedEntries and in the call site. Linkage$ keeps one lazily filled cell per
 * site or handle.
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

public class TimerWidget extends Component2 {
    /**
     * Decoded text for each resolvedEntries slot, filled lazily by decodeEntry; a non-null element
     * means that slot needs no further unmasking.
     */
    private static final String[] decodedNames;
    /**
     * Five slots shared by the resolvers: each holds a masked String until first use, then the
     * Class, Field or Method it resolved to, so later lookups skip reflection.
     */
    private static final Object[] resolvedEntries = new Object[5];
    /**
     * Supplies the widget's size, opacity and highlight colour, and the tint applied to every
     * colour drawn except the compact underline.
     */
    private ItemLayout painter;
    /**
     * Inventory slot read by getSlot and getState on every call, so the widget follows whatever
     * currently sits in that slot.
     */
    private int slotIndex;
    /**
     * Reset on every update while the state is active; the alert ends once it reports 4000
     * elapsed.
     */
    private Timer timer;
    /**
     * When true, getActiveState returns overrideState instead of the slot's value, and update
     * treats the state as active.
     */
    private boolean overrideActive;
    /**
     * Set while the state is active and its percent is 2 or less, which includes -1 for an empty
     * state or empty type; consumed by the first inactive update to show the alert.
     */
    private boolean pendingReset;
    private ValueHandle overrideState;
    /**
     * True while the alert layout is shown; both draw methods then draw the alert and skip the
     * sprite, label and bar.
     */
    private boolean visible;
    /**
     * Hides only the short line under the compact layout; drawStatus ignores it.
     */
    private boolean barHidden;
    /**
     * Selects drawCountdown instead of drawStatus in update.
     */
    private boolean compact;

    static {
        // Created before initEntries runs because initEntries writes into it; resolvedEntries is
        // already set by its own initializer, which runs earlier in textual order.
        decodedNames = new String[5];
        initEntries();
    }

    /**
     * Stores the layout, slot number and override state; overrideActive starts false, so the
     * slot's value is shown until setOverride(true) is called.
     */
    public TimerWidget(final ItemLayout itemStateStorage, final int itemStorage, final ValueHandle handle) {
        this.overrideActive = false;
        this.timer = new Timer();
        this.painter = itemStateStorage;
        this.slotIndex = itemStorage;
        this.overrideState = handle;
    }

    public void setCompact(final boolean compact) {
        this.compact = compact;
    }

    @Override
    public void update() {
        // Read once so the checks below and the chosen draw method all see the same state for this
        // frame.
        final ValueHandle state = this.getActiveState();
        // While active, the alert is hidden and the timer restarts; pendingReset records whether
        // the percent was already 2 or below, for example 1 when exactly nothing remains.
        if (state.isActive() || this.overrideActive) {
            this.timer.reset();
            this.visible = false;
            this.pendingReset = (this.getPercent() <= 2);
        } else if (this.pendingReset) {
            this.visible = true;
            this.pendingReset = false;
        }
        // The alert lasts until the timer, counted from the last active update, passes 4000, and
        // then the widget disables itself.
        if (this.visible && this.timer.hasElapsed(4000L)) {
            this.setEnabled(false);
        }
        // An empty state with no alert leaves nothing to draw, so the widget is disabled.
        if (state.isEmpty() && !this.visible) {
            this.setEnabled(false);
        }
        // The compact layout is drawn outside the try block, so its exceptions reach the caller
        // instead of AppController.reportError.
        if (this.compact) {
            this.drawCountdown(state);
            return;
        }
        // Exceptions from the full layout are reported and not propagated to the caller.
        try {
            this.drawStatus(state);
        } catch (Exception e) {
            AppController.reportError(e);
        }
    }

    @Override
    public double getWidth() {
        // Width comes from the layout's item spacing, not from the drawn content.
        return this.painter.itemSpacing();
    }

    @Override
    public double getHeight() {
        return this.painter.preferredHeight();
    }

    @Override
    public double getExtraWidth() {
        return 0.0;
    }

    @Override
    public double getPadding() {
        return 0.0;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setOverride(final boolean overrideActive) {
        this.overrideActive = overrideActive;
    }

    /**
     * Returns the remaining share as a whole percent rounded up, or -1 when there is no state, it
     * is empty, or its type is empty. Example: capacity 250 with flags 100 leaves 150, and
     * 150/250*100 = 60; flags 249 leaves 1, and 0.4 rounds up to 1.
     */
    private int getPercent() {
        final ValueHandle state = this.getActiveState();
        if (state == null || state.isEmpty()) {
            return -1;
        }
        final ClassFilter2 type = state.getType();
        if (type.isEmpty()) {
            return -1;
        }
        final float capacity = type.getMaxDamage();
        // Flags are subtracted from the type's maximum, so a larger flag value means less remains.
        final float remaining = capacity - state.getFlags();
        // Nothing left reports 1, not 0.
        if (remaining == 0.0f) {
            return 1;
        }
        // Flags above the maximum make remaining negative, which reports 100.
        if (remaining < 0.0f) {
            return 100;
        }
        // Math.ceil lifts any positive remainder to at least 1 percent.
        return (int) Math.ceil(remaining / capacity * 100.0f);
    }

    @Override
    public void tick() {
        this.update();
    }

    @Override
    public void onInput(final Event event) {
    }

    public ScoreAccessor getSlot() {
        // Looks the slot up through Settings on every call; nothing is cached.
        return Settings.getPlayer().getInventory().getSlot(this.slotIndex);
    }

    public ValueHandle getState() {
        return Settings.getPlayer().getInventory().getSlot(this.slotIndex).getValue();
    }

    /**
     * Single source of state for update, getPercent and the draw methods, switched by setOverride.
     */
    public ValueHandle getActiveState() {
        if (this.overrideActive) {
            return this.overrideState;
        }
        return this.getState();
    }

    /**
     * Full layout: either the alert (red fill, two icons, a divider and a text label) or the
     * normal view (sprite, percent label and a 20-wide bar). Outside the alert, valueHandle must
     * not be null, because isEmpty is called on it.
     */
    private void drawStatus(final ValueHandle valueHandle) {
        final TextRenderer textRenderer = AppController.current.getMonitor().getRenderer(0.85, true);
        if (this.visible) {
            RenderUtils.drawFilledRect((float) this.getX() - 2.0f, (float) this.getY(), this.painter.preferredHeight(), this.getWidth(), this.painter.tint(new Color(250, 50, 57, 120)));
            TextureDraw.drawIcon(this.painter.tint(Palette.ACCENT), (float) this.getX() + 2.0f, (float) this.getY() + 3.0f, site$0(4147, 324034255513665L), 0.45f);
            TextureDraw.drawIcon(this.painter.tint(Palette.ACCENT), (float) this.getX() + 23.0f, (float) this.getY() + 11.0f, site$1(4148, 324034255513665L), 0.2f);
            RenderUtils.drawVerticalLine((double) this.getX() + 20.0, (double) this.getY() + 4.0, 12.0, 2.0f, this.painter.tint(Palette.ACCENT));
            // The label text comes from a linked call site, not from a literal.
            textRenderer.drawString(site$2(4149, 324034255513665L), (double) this.getX() + 26.0, (double) this.getY() + 5.0, this.painter.getHighlightColor());
            return;
        }
        if (valueHandle.isEmpty()) {
            return;
        }
        // The percent is divided by 100, so 35 gives 0.35, and -1 gives -0.01, which still passes
        // the low check below.
        final float fraction = this.getPercent() / 100.0f;
        // Below 10 percent a red wash is added whose alpha rises as the fraction falls: 30 +
        // 30*((0.1 - f)/0.1). So f = 0.05 gives 45, f = 0 gives 60 and f = -0.01 gives 63.
        if (fraction < 0.1f) {
            RenderUtils.drawFilledRect(this.getX() - 2.0, this.getY(), this.painter.preferredHeight(), this.getWidth(), this.painter.tint(new Color(250, 50, 57, (int) (30.0f + 30.0f * ((0.1f - fraction) / 0.1f)))));
        }
        RenderUtils.drawVerticalLine((double) this.getX() + 20.0, (double) this.getY() + 4.0, 12.0, 2.0f, this.painter.tint(ColorUtil.withAlpha(Color.WHITE, 51)));
        // Draws the state's sprite in a 16 by 16 box at the layout's opacity.
        SpriteCache.renderTo(valueHandle, (float) (this.getX() + 2.0), (float) (this.getY() + 2.0), 16, 16, this.painter.getOpacity());
        // A state without a percent stops here, so its sprite is shown with no label or bar.
        if (this.getPercent() == -1) {
            return;
        }
        // The percent is followed by a suffix from another linked call site.
        textRenderer.drawString(this.getPercent() + site$3(4150, 324034255513665L), (double) this.getX() + 26.0, (double) this.getY() + 5.0, this.painter.getHighlightColor());
        // The dark 20-wide track is drawn first so the coloured fill sits on top of it.
        RenderUtils.drawRectWithShadow((double) this.getX() + 26.0, (double) this.getY() + 13.0, 20.0, 1.5, this.painter.tint(new Color(0, 0, 0, 153)), false, 1.0f, 1.0f);
        // Fill width scales with the fraction, so 0.6 gives 12 of 20, and its colour comes from
        // GLColor.gradientColor for the same fraction.
        RenderUtils.drawRoundedRectWithShadow((double) this.getX() + 26.0, (double) this.getY() + 13.0, 20.0f * fraction, 1.5, this.painter.tint(GLColor.gradientColor(fraction, true)), true, 1.0f, 1.0f, 4.0f, this.painter.tint(new Color(0, 0, 0, 75)));
    }

    /**
     * Compact layout with the same alert and low-value wash as drawStatus, but the icons are
     * stacked, there is no text, and the bar sits under the sprite at y + 17.
     */
    private void drawCountdown(final ValueHandle valueHandle) {
        if (this.visible) {
            RenderUtils.drawFilledRect((float) this.getX() - 2.0f, (float) this.getY(), this.painter.preferredHeight(), this.getWidth(), this.painter.tint(new Color(250, 50, 57, 120)));
            TextureDraw.drawIcon(this.painter.tint(Palette.ACCENT), (float) this.getX() + 4.0f, (float) this.getY() + 3.0f, site$4(4145, 324034255513665L), 0.45f);
            TextureDraw.drawIcon(this.painter.tint(Palette.ACCENT), (float) (this.getX() + 1.0), (float) this.getY() + 15.0f, site$5(4146, 324034255513665L), 0.15f);
            return;
        }
        if (valueHandle.isEmpty()) {
            return;
        }
        final float fraction = this.getPercent() / 100.0f;
        if (fraction < 0.1f) {
            RenderUtils.drawFilledRect(this.getX() - 2.0, this.getY(), this.painter.preferredHeight(), this.getWidth(), this.painter.tint(new Color(250, 50, 57, (int) (30.0f + 30.0f * ((0.1f - fraction) / 0.1f)))));
        }
        SpriteCache.renderTo(valueHandle, (float) (this.getX() + 3.0), (float) this.getY(), 16, 16, this.painter.getOpacity());
        RenderUtils.drawRectWithShadow((double) this.getX() + 1.0, (double) this.getY() + 17.0, 20.0, 1.5, this.painter.tint(new Color(0, 0, 0, 153)), false, 1.0f, 1.0f);
        RenderUtils.drawRoundedRectWithShadow((double) this.getX() + 1.0, (double) this.getY() + 17.0, 20.0f * fraction, 1.5, this.painter.tint(GLColor.gradientColor(fraction, true)), true, 1.0f, 1.0f, 4.0f, this.painter.tint(new Color(0, 0, 0, 75)));
        // The 8-wide line under the bar is drawn unless setBarHidden(true) was called; unlike the
        // rest, it is not tinted by the layout.
        if (!this.barHidden) {
            RenderUtils.drawHorizontalLine((double) this.getX() + 7.0, (double) this.getY() + 23.0, 8.0, 2.0f, ColorUtil.withAlpha(Color.WHITE, 51));
        }
    }

    public void setBarHidden(final boolean barHidden) {
        this.barHidden = barHidden;
    }

    @Override
    public void onRemove() {
    }

    @Override
    public void onDetach() {
    }

    // The first character of the call-site name selects field access or method invocation kind.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
        // Four tags pick field handles (instance getter, instance setter, static getter, static
        // setter); every other tag resolves a method.
        char tag = kind.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (tag != '\u00ca' && tag != '\u00f5' && tag != 'g' && tag != 'w') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // One non-ASCII tag gives a virtual handle, 'r' gives a static handle, and any
                // other method tag gives a special handle with the declaring class as the caller.
                if (tag == '\u00c9') {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                } else if (tag == 'r') {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            } else {
                // Field access is bound to the exact declared type found by resolveField.
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (tag == '\u00ca') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (tag == '\u00f5') {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (tag == 'g') {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // Each call site passes its long key as the last argument; dropping a long at that
            // position lets the resolved member ignore the key, so the handle's parameter count
            // matches the site's type.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Returns the Class for a key, loading it with Class.forName from the decoded name on first
     * use and storing it back so later calls return the cached Class. A slot that already holds a
     * Class, such as the int.class slot from initEntries, is returned without loading.
     */
    private static Class resolveClass(long key) {
        int index = decodeEntry(key);
        Object entry = resolvedEntries[index];
        Class resolved;
        try {
            if (entry instanceof String) {
                resolved = Class.forName(decodedNames[index]);
                resolvedEntries[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        resolved = (Class) entry;
        return resolved;
    }

    /**
     * Initial target of every site built by bootstrap. It resolves the member from the trailing
     * key and installs it, cast to the site's type, as the site's new target so later calls go
     * straight to the member. It then completes this first call by spreading the collected
     * arguments into the member.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long) arguments[arguments.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable undeclared$) {
            // Rethrows any Throwable, checked or not, without wrapping it.
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Creates a mutable site of the requested type. Its first target collects all arguments into
     * an Object[] and forwards them to the handle from handle$1, whose type matches linkAndInvoke,
     * with lookup, site, kind and type bound in front.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handle$1()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
            return site;
        } catch (Exception e) {
            // The message carries the site name and type, and the failure is kept as the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Depth-first search of an interface and its super-interfaces for a field with the exact name
     * and type; returns the first match or null.
     */
    private static Field findInterfaceField(Class owner, String name, Class fieldType) {
        Field field = findDeclaredField(owner, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findInterfaceField(interfaces[i], name, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * The descriptor holds an owner key, a name and a type key separated by char 8, with both keys
     * in base 36. The search walks declared fields and then interfaces up the superclass chain,
     * and it caches the Field it finds in the slot.
     */
    private static Field resolveField(long key) {
        int index = decodeEntry(key);
        Object entry = resolvedEntries[index];
        if (entry instanceof String) {
            String descriptor = decodedNames[index];
            // indexOf(8) searches for the character with code 8, not for the digit.
            int start = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            end++;
            // The type key runs to the end of the descriptor, so no trailing separator is expected
            // here.
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    resolvedEntries[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findInterfaceField(interfaces[i], name, fieldType);
                        if (inherited != null) {
                            resolvedEntries[index] = inherited;
                            return inherited;
                        }
                    }
                }
                // Reaching java.lang.Object without a match raises a RuntimeException naming the
                // owner, type and field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // A null superclass, as for an interface or primitive, continues the search from
                // the class resolved for a fixed key instead of ending the loop.
                if (current == null) {
                    current = resolveClass(229585815005184L);
                }
            }
        }
        return (Field) entry;
    }

    /**
     * Matches on name, identical return type and identical parameter types in order, comparing
     * Class objects with ==, so no widening or boxing is considered; only methods declared
     * directly on owner are seen.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] actualTypes = method.getParameterTypes();
                if (actualTypes.length == count) {
                    int i = 0;
                    while (true) {
                        if (i >= count) {
                            return method;
                        }
                        if (actualTypes[i] != parameterTypes[i]) {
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
     * Fills the five slots. Slot 1 is preset to int.class with its decoded name already set, so
     * decodeEntry and resolveClass return it directly. The other slots hold String entries that
     * are unmasked on first use.
     */
    private static void initEntries() {
        Object[] entries = resolvedEntries;
        entries[0] = "";
        entries[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    /**
     * Like findInterfaceField but for methods: it tries the interface itself, then each
     * super-interface depth-first, and returns the first match or null.
     */
    private static Method findInterfaceMethod(Class owner, String name, Class returnType, int count, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, count, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findInterfaceMethod(interfaces[i], name, returnType, count, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first declared field with this name whose type is exactly fieldType, or null;
     * inherited fields are not checked here.
     */
    private static Field findDeclaredField(Class owner, String name, Class fieldType) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    // Decodes the masked entry addressed by the key's upper bits once and caches the result.
    private static int decodeEntry(long key) {
        // The top 18 bits of the key select the slot; a slot that is already decoded, or already
        // resolved to a non-String, is returned as is.
        int index = (int) (key >>> 46);
        if (decodedNames[index] != null) {
            return index;
        }
        Object entry = resolvedEntries[index];
        if (!(entry instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 choose one of 64 shift amounts from this table; selector 63 takes the
        // default.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: shift = 46; break;
            case 1: shift = 19; break;
            case 2: shift = 13; break;
            case 3: shift = 50; break;
            case 4: shift = 48; break;
            case 5: shift = 7; break;
            case 6: shift = 30; break;
            case 7: shift = 21; break;
            case 8: shift = 12; break;
            case 9: shift = 59; break;
            case 10: shift = 5; break;
            case 11: shift = 42; break;
            case 12: shift = 61; break;
            case 13: shift = 43; break;
            case 14: shift = 62; break;
            case 15: shift = 20; break;
            case 16: shift = 3; break;
            case 17: shift = 31; break;
            case 18: shift = 37; break;
            case 19: shift = 34; break;
            case 20: shift = 49; break;
            case 21: shift = 39; break;
            case 22: shift = 32; break;
            case 23: shift = 8; break;
            case 24: shift = 63; break;
            case 25: shift = 0; break;
            case 26: shift = 54; break;
            case 27: shift = 56; break;
            case 28: shift = 11; break;
            case 29: shift = 45; break;
            case 30: shift = 51; break;
            case 31: shift = 60; break;
            case 32: shift = 25; break;
            case 33: shift = 55; break;
            case 34: shift = 40; break;
            case 35: shift = 15; break;
            case 36: shift = 38; break;
            case 37: shift = 22; break;
            case 38: shift = 9; break;
            case 39: shift = 35; break;
            case 40: shift = 53; break;
            case 41: shift = 6; break;
            case 42: shift = 2; break;
            case 43: shift = 36; break;
            case 44: shift = 47; break;
            case 45: shift = 1; break;
            case 46: shift = 17; break;
            case 47: shift = 4; break;
            case 48: shift = 52; break;
            case 49: shift = 28; break;
            case 50: shift = 44; break;
            case 51: shift = 57; break;
            case 52: shift = 41; break;
            case 53: shift = 29; break;
            case 54: shift = 14; break;
            case 55: shift = 24; break;
            case 56: shift = 23; break;
            case 57: shift = 27; break;
            case 58: shift = 58; break;
            case 59: shift = 16; break;
            case 60: shift = 26; break;
            case 61: shift = 10; break;
            case 62: shift = 33; break;
            default: shift = 18; break;
        }
        // Six 7-bit groups are taken from the low 42 bits, highest group first, and each becomes a
        // mask by subtracting the shift modulo 128. For example, a group of 10 with shift 19 gives
        // -9, which wraps to 119.
        int[] masks = new int[6];
        for (int i = 0; i < 6; i++) {
            int mask = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
            if (mask < 0) {
                mask += 128;
            }
            masks[i] = mask;
        }
        char[] chars = ((String) entry).toCharArray();
        // Characters are XORed with the masks in turn, cycling every six; a zero mask stops the
        // loop and leaves the remaining characters unchanged.
        for (int i = 0; i < chars.length; i++) {
            int mask = masks[i % masks.length];
            if (mask == 0) {
                break;
            }
            chars[i] ^= mask;
        }
        // Later calls for this slot return at the first check above.
        decodedNames[index] = new String(chars);
        return index;
    }

    /**
     * Uses the same separator and base-36 scheme as resolveField, but every type key after the
     * name ends with char 8. For example, an owner and a name followed by keys B and C, each
     * ending in a separator, count as two types, so B is the single parameter and C is the return
     * type.
     */
    private static Method resolveMethod(long key) {
        int index = decodeEntry(key);
        Object entry = resolvedEntries[index];
        if (entry instanceof String) {
            String descriptor = decodedNames[index];
            int start = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            int typeCount = -1;
            int position = end;
            // Counts the separators after the name's own separator; that count is the number of
            // type keys.
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            // The last type in the descriptor is the return type.
            Class returnType = null;
            int next = end + 1;
            for (int i = 0; i < typeCount; i++) {
                int separator = descriptor.indexOf(8, next);
                returnType = resolveClass(Long.parseLong(descriptor.substring(next, separator), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                next = separator + 1;
            }
            // First pass: declared methods up the superclass chain only.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    resolvedEntries[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(229585815005184L);
                    break;
                }
            }
            // Second pass: the interfaces of each class in the chain, searched depth-first through
            // findInterfaceMethod.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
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
                    searched = resolveClass(229585815005184L);
                }
            }
            // No match in either pass raises a RuntimeException with the full expected signature.
            StringBuffer buffer = new StringBuffer();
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
        return (Method) entry;
    }

    /**
     * Throws any Throwable unchecked: the cast to T is erased, so checked exceptions escape
     * without being declared, and the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns a label string through the call site cached in cell 0, linking it on first call with
     * the bootstrap handle from handle$0 and type (int, long) String. A LinkageError raised during
     * linking is cached, so every later call throws it again.
     */
    private static String site$0(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type, hence the String cast on the
            // result.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 a static handle of type type$0, which matches bootstrap's signature; a
     * reflective failure is turned into the matching LinkageError by failure and cached like any
     * other error.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(TimerWidget.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the shape of a bootstrap method.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (int, long) returning String, the type of each label call site.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as site$0, using cell 2; each site has its own cell, so each one links
     * separately.
     */
    private static String site$1(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Same linking as site$0, using cell 3.
     */
    private static String site$2(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Same linking as site$0, using cell 4; it supplies the suffix after the percent.
     */
    private static String site$3(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Same linking as site$0, using cell 5; the compact alert uses it.
     */
    private static String site$4(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Same linking as site$0, using cell 6.
     */
    private static String site$5(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Caches in cell 7 the static handle of type type$2, which matches linkAndInvoke's signature;
     * bootstrap installs it as each site's first target.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, MethodHandles.lookup().findStatic(TimerWidget.class, "", type$2()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(7, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object.
     */
    private static MethodType type$2() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds one cached linkage result per index in cells: either a value (a call site or a handle)
     * or the LinkageError raised while producing it.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result stored for a cell; a thread that loses the
         * race gets the winner's entry back, so all callers share one result.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap handle and checks that it returned a CallSite whose target type
         * equals arguments[2], the requested type. Errors pass through unchanged, and any other
         * Throwable becomes a BootstrapMethodError.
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
         * Invokes a bootstrap handle whose first parameter is a Lookup and casts its result to the
         * Class given in arguments[2] through an identity handle; failures are wrapped the same
         * way as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A cause that is already a LinkageError is
         * returned as is; otherwise the more specific IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError is used, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The cause is the original cause when one exists, else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow$; the site$ methods use it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
