/*
 * Draws a status panel of seven toggle slots plus a CPS overlay, and flips each slot's pressed
 * look when a key or mouse event carries that slot's binding code. onActivate lays the slots out
 * in a compact or full arrangement, chosen from flags read off the InputRouter target. The panel's
 * display strings come from decodeText methods, each of which lazily links its own MutableCallSite
 * and caches it in a Linkage cell. On the first call, a site resolves a method or field handle
 * from an encoded manifest entry and relinks itself, so later calls skip resolution. Resolved
 * classes, methods and fields are cached in manifestTable, and decoded entry strings in _strings.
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
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StatusPanel6 extends SnapWidget {

    /**
     * Router cast from the widget's target in the constructor; every layout flag and the inactive
     * check read through it, and most readers guard against null.
     */
    private InputRouter state;
    /**
     * Field initializers run after super() and before the constructor body, so the bindings are
     * ready when the slots are built.
     */
    private GameSettings resources = Settings.getGameSettings();
    public CpsOverlay getCpsOverlay() {
        return background;
    }
    /**
     * Overlay placed by onActivate under the slots, or at the panel corner when the panel is
     * inactive.
     */
    public CpsOverlay background;
    private final ToggleWidget3 leftSlot;
    private final ToggleWidget3 rightSlot;
    private final ToggleWidget3 headSlot;
    private final ToggleWidget3 legSlot;
    private final ToggleWidget3 chestSlot;
    private final ToggleWidget3 feetSlot;
    private final ToggleWidget3 centerSlot;

    /**
     * Last visibility computed by updateVisibility2; it starts false, so a first call that finds
     * the module disabled counts as a transition and resyncs the slots.
     */
    private boolean visible3 = false;
    public StatusPanel6() {
        // The router class passed up is what getTarget5 later returns, which is why the cast a few
        // lines down is expected to succeed.
        super(InputRouter.class);
        this.headSlot = new ToggleWidget3(this, resources.getSamplerZ());
        this.legSlot = new ToggleWidget3(this, resources.getSamplerM());
        this.chestSlot = new ToggleWidget3(this, resources.getSamplerI());
        this.feetSlot = new ToggleWidget3(this, resources.getSamplerJ());
        // The attack, use and centre slots are ChildPanel instances held as ToggleWidget3, so the
        // shared slot loops treat them the same as the other four.
        this.leftSlot = new ChildPanel(this, resources.attackBinding());
        this.rightSlot = new ChildPanel(this, resources.keyUse());
        this.centerSlot = new ChildPanel(this, resources.getSamplerQ());
        this.state = (InputRouter) this.getTarget5();
        this.background = new CpsOverlay(this);
        setChildren(background);
        // The slots list is initialized by its field declaration before this body runs, so add
        // works here. This order is also the order in which the input loops visit the slots.
        slots.add(headSlot);
        slots.add(legSlot);
        slots.add(chestSlot);
        slots.add(feetSlot);
        slots.add(leftSlot);
        slots.add(rightSlot);
        slots.add(centerSlot);
    }

    @Override
    public String getTitle() {
        return decodeText0(3585, 306474238901828L);
    }

    public boolean canDrawBase() {
        return super.canDraw();
    }

    @Override
    public boolean canDraw() {
        // The panel draws only when the base class allows it and the router's inactive binding is
        // off.
        if (!canDrawBase() || state.inactiveBinding.getValue()) {
            return false;
        }
        return true;
    }

    public void onKeyEvent(KeyEvent event) {
        // The last argument is true while the cached config value is below 35, which makes
        // handleKeyInput clamp each slot's code before comparing it with the key.
        handleKeyInput(event.getKey(),event.isDown(),Config3.getCachedValue() < 35);
    }

    @Override
    public void updateVisibility2() {
        // The panel counts as visible while the module manager is disabled. On a change, hiding
        // releases every slot, and showing copies each binding's current down state.
        boolean newVisible = !ModuleManager2.instance.isEnabled();
        if(visible3 != newVisible) {
            if (visible3) {
                deactivateSlots();
            }else{
                refreshSlots();
            }
            visible3 = newVisible;
        }
    }

    @Override
    public void onActivate() {
        // The normal layout runs when there is no router or the inactive binding is off. Otherwise
        // the else branch turns on tracking and pins the overlay to the panel corner.
        if(this.state == null||!this.state.inactiveBinding.getValue()) {
            setTracking(false);
            background.setEnabled(false);
            int slotSize = 17;
            // Compact mode starts two pixels lower. For example, with top 0, yOffset is 4 in
            // compact mode and 2 in full mode.
            double yOffset = isCompact()?getTop()+4:getTop()+2;
            double invButtonX;
            double invButtonY;
            // In compact mode the attack/use area sits to the right of the slot grid, 61 pixels
            // from the left and 6 above yOffset. In full mode it sits below the grid at yOffset +
            // 40.
            if (isCompact()) {
                invButtonX = getLeft() + 51.0 + 10.0;
                invButtonY = yOffset - 6;
            }else{
                invButtonX = getLeft();
                invButtonY = yOffset + 40;
            }
            // The four 17-pixel cells use columns 0, 19 and 38, leaving 2-pixel gaps. The head
            // cell sits above the middle column and the other three share a row 19 pixels lower.
            // Labels are passed only when showsArrows holds; otherwise drawSlot shows the key
            // name.
            drawSlot(headSlot, getLeft()+19, yOffset - 2, 17, 17, showsArrows() ? decodeText6(3586, 306474238901828L) : null);
            drawSlot(chestSlot, getLeft(), yOffset + 19, 17, 17, showsArrows() ? decodeText7(3587, 306474238901828L) : null);
            drawSlot(legSlot, getLeft()+19, yOffset + 19, 17, 17, showsArrows() ? decodeText8(3588, 306474238901828L) : null);
            drawSlot(feetSlot, getLeft()+38, yOffset + 19, 17, 17, showsArrows() ? decodeText9(3589, 306474238901828L) : null);
            // The decorated centre bar takes the 14 pixels below the grid, so the attack/use row
            // moves down by the same amount.
            if (isDecorated()) {
                drawSlot(centerSlot, getLeft(), yOffset + 39.5, 55.25, 11, null);
                invButtonY+=14;
            }
            if (isCompact()) {
                drawLabels(invButtonX-2,invButtonY);
                background.setHeight(40);
            }else{
                // The two bottom buttons are 26.35 wide with a 2-pixel gap, spanning 54.7 in
                // total, close to the 55.25 width of the centre bar.
                drawSlot(leftSlot, invButtonX, invButtonY, 26.35, 16, null);
                drawSlot(rightSlot, invButtonX + 26.35 + 2, invButtonY, 26.35, 16, null);
                background.setHeight(55);
            }
            // The overlay sits under the attack/use row. For example, in full mode with top 0 and
            // no decoration, invButtonY is 42 and the overlay's y is 42 + 17 = 59.
            double compactOffset = isCompact()?22:17;


            background.setX(invButtonX);
            background.setY(invButtonY + compactOffset);
            background.setWidth(10);
            leftSlot.animation.setValue(0.01);

        }else{
            setTracking(true);
            background.setEnabled(true);
            background.setX(getLeft());
            background.setY(getTop());
            background.setHeight(55);
            background.setWidth(10);

        }
    }

    @Override
    public double getWidth() {
        // An inactive panel reports a fixed 75 by 20. Otherwise the width is 54, or 102 in compact
        // mode.
        if (this.state != null && this.state.inactiveBinding.getValue()) {
            return 75;
        }
        double width = 54;
        if (isCompact()) {
            width += 48;
        }
        return width;
    }

    @Override
    public double getHeight() {
        // In compact mode the height is 40, or 54 when decorated. In full mode it is 72, or 86
        // when decorated; either way the centre bar adds 14.
        if (this.state != null && this.state.inactiveBinding.getValue()) {
            return 20;
        }
        double height = 0;
        if (isCompact()) {
            height += 40;
            if (isDecorated()) {
                height += 14;
            }
        }else{
            height += 72;
            if (isDecorated()) {
                height += 14;
            }
        }
        return height;
    }

    private boolean showsArrows() {
        // Labels replace key names only when the router's state signal currently equals its stored
        // state value. With no router, no labels are shown.
        return this.state != null && this.state.stateSignal.getValue() == this.state.stateValue;
    }

    public void deactivateSlots() {
        // Each call goes through handleKeyInput, which scans every slot, so any other slot with
        // the same code is also forced to released.
        for (ToggleWidget3 slot : slots) {
            setKeyState(slot.callback, false);
        }
    }

    public void refreshSlots() {
        for (ToggleWidget3 slot : slots) {
            // Resynchronises each slot with whether its binding is physically down, for example
            // after the module state changes.
            setKeyState(slot.callback, slot.callback.isDown());
        }
    }

    public void setKeyState(ToggleHolder2 key, boolean state) {
        // Passes false for the clamp flag, so codes are compared unclamped regardless of the
        // config value.
        this.handleKeyInput(key.getCode(), state, false);
    }

    public boolean isCompactBackground() {
        return isDisplayed();
    }

    public boolean isPanelHidden() {
        return !isDisplayed();
    }

    private boolean isCompact() {
        // Compact mode holds only when the router's button signal equals its button value; without
        // a router the full layout is used.
        return this.state != null && this.state.buttonSignal.getValue() == state.buttonValue;
    }

    private boolean isDecorated() {
        return this.state != null && this.state.activeBinding.getValue();
    }

    private void drawLabels(double x, double y) {
        // The first two labels take their colours from the attack and use slots, so they follow
        // those slots' pressed state. The third uses a fixed light grey at 0.216 scale, offset by
        // 21.5 and 7.
        TextureDraw.drawTextureScaled(dimColor(leftSlot.getDarkStyle().getColor()), (float) x, (float) y, decodeText1(3590, 306474238901828L), 0.75f, false);
        TextureDraw.drawTextureScaled(dimColor(rightSlot.getDarkStyle().getColor()), (float) (x + 20), (float) (y), decodeText2(3591, 306474238901828L), 0.75f, false);
        TextureDraw.drawTextureScaled(dimColor(new Color(225, 225, 225)), (float) (x + 21.5), (float) (y + 7), decodeText3(3592, 306474238901828L), 0.216f, false);
    }
    private void drawSlot(ToggleWidget3 slot, double x, double y, double width, double height, String text) {
        ToggleHolder2 keybinding = slot.callback;
        TextRenderer fontRenderer = AppController.current.getMonitor().getFont(0.9, false);
        // The rectangle is raised half a pixel and made half a pixel taller, with a black shadow
        // at alpha 152. The flag passed is true while the slot is not shown.
        RenderUtils.drawRoundedRectWithShadow(x, y - 0.5, width, height + 0.5, dimColor(slot.getDarkStyle().getColor()), !slot.isShown(), 1.0f, 1.0f, 3.0f, new Color(0, 0, 0, 152));
        if (slot.equals(centerSlot)) {
            // Only the centre slot gets a 30-wide, 1.5-high bar centred across its width, at x +
            // width/2 - 15.
            RenderUtils.drawFilledRectFloat(x + (width) / 2 - (30) / 2, y + 2, 30, 1.5, withAlpha(slot.getLightStyle().getColor(), 10));
        }
        if (text != null) {
            float size = 4.4f;
            // The label is anchored at width/2.5 minus 4 rather than at the true centre. For a
            // 17-wide cell that is x + 2.8.
            TextureDraw.drawTextCentered(dimColor(slot.getLightStyle().getColor()), (float) (x + width / 2.5 - 4), (float) y + 2.0f, text, size, size,false);
        } else {
            String str;
            // Unlabelled slots show their own text: fixed decoded strings for attack and use,
            // nothing for the centre, and the key name from the binding code for the rest.
            if (slot == leftSlot) {
                str = decodeText4(3593, 306474238901828L);
            } else if (slot == rightSlot) {
                str = decodeText5(3594, 306474238901828L);
            } else if (slot == centerSlot) {
                str = "";
            } else {
                str = ReflectionBootstrap.getKeyName(keybinding.getCode());
            }
            double sw = fontRenderer.getCachedStringWidth(str);
            // The string is centred on x + width/2.5 using the cached width. For a 17-wide cell
            // and a 10-wide string it starts at x + 1.8.
            fontRenderer.drawStringPacked(str, x + (width) / 2.5 - sw / 2, y + 3, dimColor(slot.getLightStyle().getColor()));
        }
    }
    private ArrayList<ToggleWidget3> slots = new ArrayList<>();

    public void onMouseEvent(MouseButtonEvent event) {
        // Every slot is checked against the button, with no break, so several slots bound to the
        // same code all react. Unlike handleKeyInput, negative codes are not skipped here.
        for (ToggleWidget3 slot : slots) {
            int key = slot.callback.getCode();
            // Below config value 35, binding codes are shifted by 100 before they are compared
            // with the mouse button number.
            if (Config3.getCachedValue() < 35) {
                key += 100;
            }
            if (key != event.getButton()) {
                continue;
            }
            // The dirty flag holds the last state seen for this slot, so only a press or a release
            // edge toggles the slot. Repeats of the same state just rewrite the flag.
            if (event.getButtonState() != slot.dirty) {
                slot.hide();
                // After a release, a slot that the hide call left hidden is shown again.
                if (!event.getButtonState() && !slot.isShown()) {
                    slot.show();
                }
            }
            slot.dirty = event.getButtonState();
        }
    }

    private void handleKeyInput(int key, boolean state, boolean isButton) {
        for (ToggleWidget3 slot : slots) {
            int y= slot.callback.getCode();
            // Slots with negative codes never match a key.
            if(y<0)continue;
            // Clamp applies only to the slot's code, never to the incoming key, so both sides must
            // already share a numbering when this flag is true.
            if (isButton)
                y = Clamp.clamp(y);
            if (y != key) {
                continue;
            }
            // The same edge detection as onMouseEvent: the slot is hidden on any change and shown
            // again on a release if it is still hidden. Dirty then records the new state.
            if (state != slot.dirty) {
                slot.hide();
                if (!state && !slot.isShown()) {
                    slot.show();
                }
            }
            slot.dirty = state;
        }
    }

    // -----------------------------------------------------------------------
    // linkage manifest
    // -----------------------------------------------------------------------
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        // The site starts out bound to the fallback handle, with the lookup, the site itself, the
        // name and the type prepended, and all call arguments collected into one Object[]. The
        // first invocation therefore runs invokeBootstrap, which relinks the site.
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(fallbackHandle()
                    .asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, name, methodType), methodType));
            return callSite;
        } catch (Exception e) {
            // The failure message carries the call-site name and type so the failing link can be
            // identified.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(methodType.toString()).toString(), e);
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, Object[] args) {
        try {
            // The last call argument is the long metadata that selects the manifest entry. The
            // resolved handle ignores it because resolveHandle drops that parameter.
            MethodHandle fallback = resolveHandle(lookup, callSite, name, methodType, ((Long) args[args.length - 1]).longValue());
            // Relinking the mutable site sends later calls straight to the resolved handle. This
            // first call is then completed by spreading the collected arguments into the resolved
            // handle.
            callSite.setTarget(MethodHandles.explicitCastArguments(fallback, methodType));
            return fallback.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // Rethrows any throwable unwrapped, including checked ones.
            throw rethrowChecked(e);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, long encodedMetadata) {
        MethodHandle result = null;
        Field field = null;
        Method method = null;
        try {
            // The first character of the call-site name chooses the kind of handle: static method,
            // virtual method, instance getter or setter, static getter or setter, and otherwise a
            // special call. A special call resolves in the method's own declaring class.
            switch ((char) name.charAt(0)) {
                case 0x00C9: {
                    method = resolveMethod(encodedMetadata);
                    result = lookup.findStatic(method.getDeclaringClass(), method.getName(), MethodType.methodType(method.getReturnType(), method.getParameterTypes()));
                    break;
                }
                case 0x00DA: {
                    method = resolveMethod(encodedMetadata);
                    result = lookup.findVirtual(method.getDeclaringClass(), method.getName(), MethodType.methodType(method.getReturnType(), method.getParameterTypes()));
                    break;
                }
                case 0x00F4: {
                    field = resolveField(encodedMetadata);
                    result = lookup.findGetter(field.getDeclaringClass(), field.getName(), field.getType());
                    break;
                }
                case 0x0043: {
                    field = resolveField(encodedMetadata);
                    result = lookup.findSetter(field.getDeclaringClass(), field.getName(), field.getType());
                    break;
                }
                case 0x00DB: {
                    field = resolveField(encodedMetadata);
                    result = lookup.findStaticGetter(field.getDeclaringClass(), field.getName(), field.getType());
                    break;
                }
                case 0x00F9: {
                    field = resolveField(encodedMetadata);
                    result = lookup.findStaticSetter(field.getDeclaringClass(), field.getName(), field.getType());
                    break;
                }
                default: {
                    method = resolveMethod(encodedMetadata);
                    result = lookup.findSpecial(method.getDeclaringClass(), method.getName(), MethodType.methodType(method.getReturnType(), method.getParameterTypes()), method.getDeclaringClass());
                    break;
                }
            }
            // Appends a trailing ignored long parameter, so the handle matches a site whose last
            // argument is the metadata.
            return MethodHandles.dropArguments(result, methodType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder error = new StringBuilder();
            error.append(e.getClass().getName());
            error.append(" : ");
            // The message names the member that was being resolved when the lookup failed, or says
            // null if resolution had not got that far.
            error.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
            error.append(" : ");
            error.append(e.toString());
            throw new RuntimeException(error.toString());
        }
    }

    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        // 遍历声明在 owner 的所有方法，找匹配 (returnType, paramCount, paramTypes)
        for (Method method : owner.getDeclaredMethods()) {
            // Matches are exact: the name, the identical return class and each parameter class
            // must all agree, with no widening or boxing.
            if (!method.getName().equals(name) || method.getReturnType() != returnType) {
                continue;
            }
            Class<?>[] actual = method.getParameterTypes();
            if (actual.length != parameterCount) {
                continue;
            }
            // 逐一比较参数类型
            boolean allMatch = true;
            for (int i = 0; i < parameterCount; i++) {
                if (actual[i] != parameterTypes[i]) {
                    allMatch = false;
                    break;
                }
            }
            if (allMatch) {
                return method;
            }
        }
        return null;
    }

    private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        // "メソッドを解決する"。
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }

        // Searches superinterfaces depth first in declaration order, returning the first match;
        // superclasses are walked by resolveMethod instead.
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    return method;
                }
            }
        }

        return null;
    }

    private static Field findDeclaredField(Class<?> owner, String name, Class<?> fieldType) {
        for (Field field : owner.getDeclaredFields()) {
            // Both the name and the exact field type must match.
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches the class itself, then each superinterface recursively, for example when looking up
     * a constant declared on an interface.
     */
    private static Field findField(Class<?> owner, String name, Class<?> fieldType) {
        Field field = findDeclaredField(owner, name, fieldType);
        if (field != null) {
            return field;
        }

        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findField(interfaces[i], name, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Class<?> resolveClass(long encodedMetadata) {
        // decodeIndex fills _strings at this index when needed, so the lookup below reads the
        // decoded class name.
        int index = decodeIndex(encodedMetadata);
        Object value = manifestTable[index];
        try {
            // A String entry means the class is not resolved yet. It is loaded by name and written
            // back, so later calls return the cached Class.
            if (value instanceof String) {
                Class<?> resolved = Class.forName(_strings[index]);
                manifestTable[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) value;
    }

    private static Method resolveMethod(long encodedMetadata) {
        int index = decodeIndex(encodedMetadata);
        Object cached = manifestTable[index];
        // A non-String entry is an already resolved Method, returned without parsing.
        if (!(cached instanceof String)) {
            return (Method) cached;
        }

        String encodedMethod = _strings[index];
        // Entries are tokens each ended by a backspace character: the owner, the name, then the
        // parameter types, and finally the return type. Owner and type tokens are base-36 manifest
        // metadata passed to resolveClass.
        int hashIndex = encodedMethod.indexOf('\b');
        Class<?> owner = resolveClass(Long.parseLong(encodedMethod.substring(0, hashIndex),36));

        int nameStart = hashIndex + 1;
        Method method = null;
        int scanIndex = encodedMethod.indexOf('\b', nameStart);
        String methodName = encodedMethod.substring(nameStart, scanIndex);

        int paramCount = -1;
        int searchFrom = scanIndex;
        // Counts the separators after the name, which gives one token per parameter plus the
        // return type. For example, owner, name, P1, P2, R, each ended by a separator, gives
        // paramCount 3 and two parameters.
        do {
            paramCount++;
            searchFrom++;
        } while ((searchFrom = encodedMethod.indexOf('\b', searchFrom)) > -1);

        Class<?>[] parameterTypes = new Class[paramCount - 1];
        Class<?> returnType = null;
        int parameterStart = scanIndex + 1;
        // Every token is resolved in turn. The last one overwrites returnType and is left out of
        // parameterTypes, because parameterTypes is one slot shorter than the token count.
        for (int i = 0; i < paramCount; i++) {
            scanIndex = encodedMethod.indexOf('\b', parameterStart);
            String token = encodedMethod.substring(parameterStart, scanIndex);
            returnType = resolveClass(Long.parseLong(token, 36));
            if (i < parameterTypes.length) {
                parameterTypes[i] = returnType;
            }
            parameterStart = scanIndex + 1;
        }

        Class<?> current = owner;
        // Walks declared methods up the superclass chain to java.lang.Object. A null superclass is
        // replaced by a fixed manifest class, and the walk then stops.
        do {
            method = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
                manifestTable[index] = method;
                return method;
            }

            String className = current.getName();
            if (className.equals("java.lang.Object")) {
                break;
            }

            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(276344915314153L);
                break;
            }
        } while (true);

        current = owner;
        // Second pass, run only when no superclass declares the method: it searches the interfaces
        // of each class in the chain and caches the first match.
        do {
            Class<?>[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                int i = 0;
                while (i < interfaces.length) {
                    method = findMethod(interfaces[i], methodName, returnType, parameterTypes.length, parameterTypes);
                    if (method != null) {
                        manifestTable[index] = method;
                        return method;
                    }
                    i++;
                }
            }

            String className = current.getName();
            if (className.equals("java.lang.Object")) {
                break;
            }

            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(276344915314153L);
            }
        } while (true);

        // Reached when neither pass finds a match; the message lists the owner, the return type,
        // the name and the parameter types.
        StringBuffer error = new StringBuffer();
        error.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
        error.append(returnType.getName()).append(' ').append(methodName).append('(');
        int i = 0;
        while (i < parameterTypes.length) {
            error.append(parameterTypes[i].getName());
            if (++i < parameterTypes.length) {
                error.append(", ");
            }
        }
        error.append(')');
        throw new RuntimeException(error.toString());
    }

    private static Field resolveField(long encodedMetadata) {
        int index = decodeIndex(encodedMetadata);
        Object cached = manifestTable[index];
        // A non-String entry is an already resolved Field.
        if (!(cached instanceof String)) {
            return (Field) cached;
        }

        String encodedField = _strings[index];
        // Field entries are owner, separator, name, separator, type; the type token runs to the
        // end of the string with no trailing separator.
        int firstSeparator = encodedField.indexOf('\b');
        Class<?> owner = resolveClass(Long.parseLong(encodedField.substring(0, firstSeparator), 36));

        int nameStart = firstSeparator + 1;
        int secondSeparator = encodedField.indexOf('\b', nameStart);
        String fieldName = encodedField.substring(nameStart, secondSeparator);
        String encodedType = encodedField.substring(secondSeparator + 1);
        Class<?> fieldType = resolveClass(Long.parseLong(encodedType, 36));

        Class<?> current = owner;
        // Each level checks its declared fields and then its interfaces before moving to the
        // superclass. The first match is cached; reaching java.lang.Object without one fails.
        do {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
                manifestTable[index] = field;
                return field;
            }

            Class<?>[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    field = findField(interfaces[i], fieldName, fieldType);
                    if (field != null) {
                        manifestTable[index] = field;
                        return field;
                    }
                }
            }

            String className = current.getName();
            if (className.equals("java.lang.Object")) {
                StringBuffer error = new StringBuffer();
                error.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
                error.append(fieldType.getName()).append(' ').append(fieldName);
                throw new RuntimeException(error.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(276344915314153L);
            }
        } while (true);
    }

    private static int decodeIndex(long encodedValues) {
        // The table index comes from the bits above bit 45.
        int index = (int) (encodedValues >>> 46);
        // A non-null slot in _strings means the entry is already decoded or was preset, so no
        // decoding is done.
        if (_strings[index] != null) {
            return index;
        }

        Object value = manifestTable[index];
        if (!(value instanceof String)) {
            return index;
        }

        int offset;
        // A six-bit selector starting at bit 42 picks a fixed offset from this switch. The offset
        // is subtracted from each key below.
        switch ((int) (encodedValues >>> 7 * 6 & 63)) {
            case 0:
                offset = 8;
                break;
            case 1:
                offset = 22;
                break;
            case 2:
                offset = 44;
                break;
            case 3:
                offset = 59;
                break;
            case 4:
                offset = 48;
                break;
            case 5:
                offset = 24;
                break;
            case 6:
                offset = 46;
                break;
            case 7:
                offset = 29;
                break;
            case 8:
                offset = 5;
                break;
            case 9:
                offset = 32;
                break;
            case 10:
                offset = 38;
                break;
            case 11:
                offset = 56;
                break;
            case 12:
                offset = 3;
                break;
            case 13:
                offset = 33;
                break;
            case 14:
                offset = 13;
                break;
            case 15:
                offset = 34;
                break;
            case 16:
                offset = 57;
                break;
            case 17:
                offset = 40;
                break;
            case 18:
                offset = 16;
                break;
            case 19:
                offset = 55;
                break;
            case 20:
                offset = 15;
                break;
            case 21:
                offset = 9;
                break;
            case 22:
                offset = 10;
                break;
            case 23:
                offset = 37;
                break;
            case 24:
                offset = 31;
                break;
            case 25:
                offset = 39;
                break;
            case 26:
                offset = 58;
                break;
            case 27:
                offset = 45;
                break;
            case 28:
                offset = 28;
                break;
            case 29:
                offset = 14;
                break;
            case 30:
                offset = 30;
                break;
            case 31:
                offset = 11;
                break;
            case 32:
                offset = 36;
                break;
            case 33:
                offset = 2;
                break;
            case 34:
                offset = 26;
                break;
            case 35:
                offset = 6;
                break;
            case 36:
                offset = 61;
                break;
            case 37:
                offset = 21;
                break;
            case 38:
                offset = 49;
                break;
            case 39:
                offset = 1;
                break;
            case 40:
                offset = 20;
                break;
            case 41:
                offset = 54;
                break;
            case 42:
                offset = 52;
                break;
            case 43:
                offset = 4;
                break;
            case 44:
                offset = 35;
                break;
            case 45:
                offset = 19;
                break;
            case 46:
                offset = 60;
                break;
            case 47:
                offset = 17;
                break;
            case 48:
                offset = 12;
                break;
            case 49:
                offset = 53;
                break;
            case 50:
                offset = 7;
                break;
            case 51:
                offset = 47;
                break;
            case 52:
                offset = 41;
                break;
            case 53:
                offset = 25;
                break;
            case 54:
                offset = 43;
                break;
            case 55:
                offset = 50;
                break;
            case 56:
                offset = 27;
                break;
            case 57:
                offset = 63;
                break;
            case 58:
                offset = 51;
                break;
            case 59:
                offset = 0;
                break;
            case 60:
                offset = 62;
                break;
            case 61:
                offset = 23;
                break;
            case 62:
                offset = 42;
                break;
            default:
                offset = 18;
                break;
        }

        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            // Six seven-bit fields, taken from most significant to least, become keys by
            // subtracting the offset modulo 128. For example, a field of 3 with offset 8 gives -5,
            // which wraps to 123.
            int key = (int) (encodedValues >>> 7 * (5 - i) & 127) - offset;
            if (key < 0) {
                key += 128;
            }
            keys[i] = key;
        }

        char[] chars = ((String) value).toCharArray();
        // Each character is XORed with the keys in rotation. A zero key ends the pass, leaving the
        // remaining characters as they are.
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) {
                break;
            }
            chars[i] ^= key;
        }

        // The decoded text is cached here, and the manifest slot stays a String until
        // resolveClass, resolveMethod or resolveField replaces it.
        _strings[index] = new String(chars);
        return index;
    }

    private static <T extends Throwable> RuntimeException rethrowChecked(Throwable throwable) throws T {
        // The unchecked generic cast lets a checked throwable leave without being wrapped. The
        // RuntimeException return type lets callers write throw before the call.
        throw (T) throwable;
    }

    /**
     * Each slot holds either a pending String or the resolved Class, Method or Field for that
     * index.
     */
    private static final Object[] manifestTable = new Object[5];
    private static final String[] _strings;

    static {
        // This array is assigned before initManifest runs, because initManifest writes preset
        // entries into it.
        _strings = new String[5];
        initManifest();
    }

    private static void initManifest() {
        Object[] table = manifestTable;
        table[0] = "";
        // Slot 1 is preset to a resolved primitive class with its name already filled in, so no
        // decoding or loading happens for it.
        table[1] = int.class;
        _strings[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    private static String decodeText0(int text, long key) {
        // Cell 0 holds this method's call site. The call sites use cells 0, 2 to 6 and 8 to 11,
        // and cells 1 and 7 hold the bootstrap and fallback handles.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A failed link is cached as well, so every later call rethrows the same error
                // from get instead of linking again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires an (int, long) call returning String, matching decodeType. The
            // key argument becomes the trailing metadata that the call site uses to choose its
            // target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Finds a static handle in this class with the bootstrap signature. A reflective
                // failure becomes the matching LinkageError and is cached.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(StatusPanel6.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap signature is (Lookup, String, MethodType) returning CallSite, matching the
        // bootstrap method above.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeType() {
        // Every text call site has this (int, long) to String type. Linkage.site checks that the
        // linked target has exactly this type.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeText1(int text, long key) {
        // The same pattern as decodeText0, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText2(int text, long key) {
        // The same pattern as decodeText0, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText3(int text, long key) {
        // The same pattern as decodeText0, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText4(int text, long key) {
        // The same pattern as decodeText0, using cell 5.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText5(int text, long key) {
        // The same pattern as decodeText0, using cell 6.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle fallbackHandle() {
        // Cell 7 caches the handle that bootstrap installs as each site's first target, along with
        // any failure to find it.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, MethodHandles.lookup().findStatic(StatusPanel6.class, "", fallbackType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(7, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType fallbackType() {
        // The signature matches invokeBootstrap: Lookup, site, name, type and the collected
        // argument array, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String decodeText6(int text, long key) {
        // The same pattern as decodeText0, using cell 8.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText7(int text, long key) {
        // The same pattern as decodeText0, using cell 9.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText8(int text, long key) {
        // The same pattern as decodeText0, using cell 10.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText9(int text, long key) {
        // The same pattern as decodeText0, using cell 11.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, cached per cell together with any linkage failure
    private static final class Linkage {
        /**
         * Twelve cells, one for each linked site or handle in this class; a null cell means that
         * item has not been linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins: a thread that loses the race discards its own result and
            // returns the stored cell, so every caller shares one outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every access, not just the first.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments must be (Lookup, name, MethodType). The result must be a CallSite
                // whose target type equals that MethodType, or linking fails.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap that takes at least two parameters and a Lookup first. The
                // result is cast through an identity handle to the Class given as the third
                // argument.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the exception maps to
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the default.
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
            // The new error's cause is the original's cause if it has one, and otherwise the
            // original exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The same unchecked rethrow as rethrowChecked, used by the text methods.
            throw (T) thrown;
        }
    }

}
