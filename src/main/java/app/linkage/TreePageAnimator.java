/*
 * Slides and fades a page panel in from the right edge of the menu panel and back out, and fetches
 * its own title text through method handles that it links at run time. Each update call runs
 * advanceState, which moves an integer state from 1 to 2 (both faders played forward) and from 3
 * to 4 (both played backward), then back to 0 once the slider returns to its minimum. onLayout
 * then positions the panel from the slider value and draws a shadow whose alpha comes from the
 * fade value. The static half keeps a five-slot cache whose String entries are decoded into
 * descriptors on first use and then replaced by the Class, Method or Field they resolve to. Call
 * sites built by bootstrap resolve a MethodHandle on their first call and then retarget themselves
 * to it, while CallLinkage cells hold each lazily built handle or call site, or the LinkageError
 * raised while building it.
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

public class TreePageAnimator extends DragNode
{
    /**
     * Each slot starts as a String placeholder and is overwritten with the Class, Method or Field
     * it resolves to, so an instanceof String check tells whether the slot still needs resolving.
     * The slot index is the top bits of a key (key >>> 46), so keys must give 0 to 4.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded descriptor text per slot, written by decode; a non-null entry makes decode return at
     * once, so each slot is decoded at most once.
     */
    private static final String[] descriptors = new String[5];
    /**
     * Its value, truncated to int, becomes the alpha channel of the shadow colour drawn in
     * onLayout.
     */
    private Fader fade;
    /**
     * Fraction of the panel width that has slid in: reaching its minimum ends closing in
     * advanceState, and while it is short of its maximum onLayout keeps resetting the bounds.
     */
    private Fader slider;
    /**
     * The page being shown; set by setPage and cleared when the closing slide finishes.
     */
    private Descriptor2 page;
    /**
     * 0 is idle (isRunning is false); 1 and 3 are requests that advanceState turns into 2 and 4
     * while starting the faders; 4 returns to 0 once the slider is back at its minimum.
     */
    private int state;
    private String title;
    
    static {
        // Must run before any key lookup, because decode, resolveClass, resolveMethod and
        // resolveField all index cache and descriptors.
        initCache();
    }
    
    public Descriptor2 getPageType() {
        // The module is looked up by the page's runtime class, not by the page object, so two
        // pages of the same class give the same module.
        return (this.page == null) ? null : AppController.current.getModuleManager().getModule(this.page.getClass());
    }
    
    /**
     * The checks run in order within one call, so a 3 can become 4 and, if the slider already sits
     * at its minimum, drop to 0 in that same call; a 1 becomes 2 and then stays until something
     * sets another state.
     */
    public void advanceState() {
        if (this.state == 1) {
            this.state = 2;
            this.fade.playForward();
            this.slider.playForward();
        }
        if (this.state == 3) {
            this.state = 4;
            this.fade.playBackward();
            this.slider.playBackward();
            this.addToScene();
        }
        // Uses exact double equality, so the state stays at 4 until the slider value is exactly
        // its minimum.
        if (this.state == 4 && this.slider.getValue().doubleValue() == this.slider.getMin()) {
            this.state = 0;
            this.page = null;
            this.setEnabled(false);
        }
    }
    
    @Override
    public String getTitle() {
        return this.title;
    }
    
    public TreePageAnimator() {
        this.fade = new Fader(0.15, 0.0, 100.0);
        this.slider = new Fader(0.15, 0.0, 1.0);
        // Both the title and the header text come through call sites built by readText and
        // readName; the first call builds and caches the site, so the constructor is where linking
        // first happens.
        this.title = readText(9808, 336594930899236L);
        // Starts inactive, invisible and disabled; onLayout makes the panel visible only while the
        // slider is short of its maximum.
        this.active = false;
        this.setVisible(false);
        this.setBackgroundColor(Palette.BACKGROUND);
        this.getHeader().setVisible(false);
        this.getHeader().setText(readName(9809, 336594930899236L));
        final LabelPainter invokeLabelPainter = new LabelPainter(this);
        // The painter's secondary painter gets an action adapter bound to this panel before the
        // painter is attached.
        invokeLabelPainter.getSecondaryPainter().setAction(new ActionAdapter(this));
        this.setPainter(invokeLabelPainter);
        this.setEnabled(false);
        this.setPersistFlags(false, false);
        // The overlay block is added as a child after the painter, with an empty argument array.
        this.addChild(new ColorBlock(Palette.OVERLAY), new Object[0]);
    }
    
    /**
     * Static setter that returns the value it wrote, so it can be used inside an expression; like
     * setState it plays no fader, and the change is acted on by the next advanceState.
     */
    static int assignState(final TreePageAnimator animator, final int state) {
        animator.state = state;
        return state;
    }
    
    /** Whether a page is being shown or moved. */
    public boolean isRunning() {
        // States 1 to 4 all count as running, including the request states 1 and 3 that
        // advanceState has not yet handled.
        return this.state != 0;
    }

    @Override
    public void update() {
        // State changes for this tick are applied before the superclass update runs.
        this.advanceState();
        super.update();
    }

    private void setPainter(final LabelPainter painter) {
        this.add(painter);
    }

    public void setTitle(final String title) {
        this.title = title;
    }
    
    @Override
    public boolean isDraggable() {
        // Always refuses dragging, even though the class extends DragNode.
        return false;
    }
    
    @Override
    public void onTick() {
    }
    
    @Override
    public void onMouseEvent(final Event event) {
        // Any mouse event that arrives while the pointer is outside the panel requests closing:
        // the next advanceState turns 3 into 4 and plays both faders backward.
        if (!this.isHovered()) {
            this.state = 3;
            this.addToScene();
        }
    }
    
    /**
     * Writes the state directly without touching the faders; writing 1 or 3 is how a slide-in or
     * slide-out is requested from outside.
     */
    public void setState(final int state) {
        this.state = state;
    }
    
    @Override
    public void updateLayout() {
    }
    
    public int getState() {
        return this.state;
    }
    
    public void setPage(final Descriptor2 page) {
        this.page = page;
        // Replaces any title set through setTitle with the page's name; page must not be null,
        // since getName is called on it.
        this.title = page.getName();
    }
    
    public double getProgress() {
        // Returns the menu panel's height, which onLayout uses as the height of both the panel
        // bounds and the shadow; 0.0 when no menu module is registered.
        final MenuPanel menu = ModuleRegistry.getModule(MenuPanel.class);
        if (menu == null) {
            return 0.0;
        }
        return menu.getHeight();
    }
    
    @Override
    public void onLayout() {
        // Without a menu module the method does nothing, not even disabling the panel.
        final MenuPanel menu = ModuleRegistry.getModule(MenuPanel.class);
        if (menu == null) {
            return;
        }
        // A closed menu disables the panel and skips positioning and drawing for this layout pass.
        if (!menu.isOpen()) {
            this.setEnabled(false);
            return;
        }
        // States 2 to 4 re-add the panel to the scene on every layout pass, while state 1 waits
        // for advanceState.
        if (this.state >= 2) {
            this.addToScene();
        }
        // While sliding, the panel takes the menu's full width and the x becomes menu x + menu
        // width − width × slider. For example, with menu x 10 and width 200, a slider value of
        // 0.25 gives 10 + 200 − 50 = 160, and 1.0 gives 10, flush with the menu.
        if (this.slider.getValue().doubleValue() != this.slider.getMax()) {
            this.setVisible(true);
            this.setBounds(new Rect2(menu.getX(), menu.getY(), menu.getWidth(), this.getProgress()));
            this.setX(menu.getX() + menu.getWidth() - this.getWidth() * this.slider.getValue().doubleValue());
            this.setY(menu.getY());
            this.relayout();
        }
        // If the panel has drifted from the menu origin it is moved back, with x computed from the
        // slider and y from the menu.
        if (this.getX() != menu.getX() || this.getY() != menu.getY()) {
            this.moveTo(menu.getX() + menu.getWidth() - this.getWidth() * this.slider.getValue().doubleValue(), menu.getY());
        }
        // The x is set again unconditionally so that it follows the slider even when neither
        // branch above ran.
        this.setX(menu.getX() + menu.getWidth() - this.getWidth() * this.slider.getValue().doubleValue());
        // The shadow always covers the whole menu width at the height from getProgress, with alpha
        // taken from the fade value.
        RenderUtils.drawRectWithShadow(menu.getX(), menu.getY(), menu.getWidth(), this.getProgress(), new Color(0, 0, 0, this.fade.getValue().intValue()), false, 0.0f, 0.0f);
    }
    
    /**
     * Slot 1 is pre-filled with a resolved Class, so resolveClass returns it without loading
     * anything, and its non-null descriptor makes decode skip it. The other slots hold Strings
     * that are decoded and resolved on first use.
     */
    private static void initCache() {
        final Object[] values = TreePageAnimator.cache;
        values[0] = "";
        values[1] = int.class;
        descriptors[1] = "java/lang/Integer";
        values[2] = "";
        values[3] = "";
        values[4] = "";
    }
    
    /**
     * Turns the first character of s into a lookup kind and the key into a reflected member, then
     * returns a MethodHandle whose parameter list matches the call site's type, including the long
     * key.
     */
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long key) {
        final char kind = s.charAt(0);
        Object o = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // The four characters tested here select field access; every other character selects
            // method access.
            if (kind != 'C' && kind != '\u00e5' && kind != '\u00dd' && kind != '\u00d5') {
                method = resolveMethod(key);
                final Class declaringClass = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'y') {
                    handle = lookup.findVirtual(declaringClass, name, type);
                }
                else if (kind == 'L') {
                    handle = lookup.findStatic(declaringClass, name, type);
                }
                else {
                    // Any method kind other than 'y' and 'L' uses findSpecial with the declaring
                    // class as the special caller, which needs a lookup with private access to
                    // that class.
                    handle = lookup.findSpecial(declaringClass, name, type, declaringClass);
                }
            }
            else {
                field = resolveField(key);
                final Class declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class type = field.getType();
                if (kind == 'C') {
                    handle = lookup.findGetter(declaringClass, name, type);
                }
                else if (kind == '\u00e5') {
                    handle = lookup.findSetter(declaringClass, name, type);
                }
                else if (kind == '\u00dd') {
                    handle = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    handle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            // the trailing long key argument is not passed on to the target
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        }
        catch (Exception ex) {
            // The message names the field or method that was being resolved when the lookup
            // failed, or " null " if none was found yet.
            throw new RuntimeException(ex.getClass().getName() + " : " + (field != null ? field.toString() : method != null ? method.toString() : " null ") + " : " + ex.toString());
        }
    }
    
    /**
     * The descriptor has an owner class key in base 36, the method name, then one base-36 class
     * key per type, each field ended by the char with code 8; the last type is the return type.
     * The result replaces the String in cache, so later calls skip parsing.
     */
    private static Method resolveMethod(final long key) {
        final int slot = decode(key);
        final Object cached = cache[slot];
        if (cached instanceof String) {
            final String descriptor = descriptors[slot];
            int ownerEnd = descriptor.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
            ownerEnd++;
            final int nameEnd = descriptor.indexOf(8, ownerEnd);
            final String name = descriptor.substring(ownerEnd, nameEnd);
            int typeCount = -1;
            int position = nameEnd;
            // Counts the separators after the name, which equals the number of type fields. With
            // one parameter and a return type there are two separators, so typeCount is 2 and
            // parameterCount is 1.
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            int parameterCount;
            final Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            // the last type in the descriptor is the return type
            Class returnType = null;
            int start = nameEnd + 1;
            for (int i = 0; i < typeCount; i++) {
                final int end = descriptor.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                start = end + 1;
            }
            // Walks up the superclass chain looking for a declared method whose name, return type
            // and parameter types all match by identity.
            Class current = owner;
            while (true) {
                final Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    cache[slot] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    // A null superclass (as for an interface) resolves the class under a fixed key
                    // and ends this walk without checking it.
                    resolveClass(267302133711718L);
                    break;
                }
            }
            // Second pass: at each level of the class chain, searches all superinterfaces
            // depth-first, stopping only when the walk reaches a class named java.lang.Object.
            Class searched = owner;
            while (true) {
                final Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        final Method method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            cache[slot] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    // A null superclass here continues the walk from the class resolved under the
                    // fixed key.
                    searched = resolveClass(267302133711718L);
                }
            }
            // Builds a signature-style message, such as "NoSuchMethodException in Owner Ret
            // name(A, B)", listing the parameter types comma-separated.
            String message = "NoSuchMethodException in " + owner.getName() + ' ' + returnType.getName() + ' ' + name + '(';
            int i = 0;
            while (i < parameterCount) {
                message += parameterTypes[i].getName();
                if (++i < parameterCount) {
                    message += ", ";
                }
            }
            throw new RuntimeException(message + ')');
        }
        return (Method)cached;
    }
    
    /**
     * Checks only the members declared directly on clazz and returns the first exact match in
     * getDeclaredMethods order; subtypes of the wanted types do not match.
     */
    private static Method findDeclaredMethod(final Class clazz, final String s, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        for (final Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(s) && method.getReturnType() == returnType) {
                final Class[] types = method.getParameterTypes();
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
     * Depth-first: the interface's own declared methods first, then each superinterface in
     * getInterfaces order.
     */
    private static Method findMethodInInterfaces(final Class clazz, final String s, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        final Method method = findDeclaredMethod(clazz, s, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                final Method inherited = findMethodInInterfaces(interfaces[i], s, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }
    
    /**
     * Exact match on both name and field type, among the fields declared directly on clazz only.
     */
    private static Field findDeclaredField(final Class clazz, final String s, final Class type) {
        for (final Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(s) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }
    
    /**
     * Same depth-first order as findMethodInInterfaces, applied to fields.
     */
    private static Field findFieldInInterfaces(final Class clazz, final String s, final Class type) {
        final Field field = findDeclaredField(clazz, s, type);
        if (field != null) {
            return field;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                final Field inherited = findFieldInInterfaces(interfaces[i], s, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }
    
    /**
     * On first use the decoded descriptor is passed to Class.forName and the result is cached in
     * the slot; failures are rethrown with only the exception's text, not as a cause.
     */
    private static Class resolveClass(final long key) {
        Object o = null;
        final int slot = decode(key);
        final Object cached = cache[slot];
        Class clazz;
        try {
            if (cached instanceof String) {
                clazz = Class.forName(descriptors[slot]);
                cache[slot] = clazz;
                return clazz;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        clazz = (Class)cached;
        return clazz;
    }
    
    /**
     * The descriptor here is owner key, separator, name, separator, then the type key running to
     * the end of the string, with no trailing separator.
     */
    private static Field resolveField(final long key) {
        final int slot = decode(key);
        final Object cached = cache[slot];
        if (cached instanceof String) {
            final String descriptor = descriptors[slot];
            int ownerEnd = descriptor.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
            ownerEnd++;
            int nameEnd = descriptor.indexOf(8, ownerEnd);
            final String name = descriptor.substring(ownerEnd, nameEnd);
            nameEnd++;
            final Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
            Class current = owner;
            while (true) {
                final Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    cache[slot] = field;
                    return field;
                }
                // At each class level the declared fields are checked before the interfaces, and
                // only then does the walk move to the superclass.
                final Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        final Field inherited = findFieldInInterfaces(interfaces[i], name, type);
                        if (inherited != null) {
                            cache[slot] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    // Reaching java.lang.Object without a match ends the search with an error
                    // naming the owner, type and field name.
                    throw new RuntimeException("NoSuchFieldException in " + owner.getName() + ' ' + type.getName() + ' ' + name);
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(267302133711718L);
                }
            }
        }
        return (Field)cached;
    }
    
    /**
     * Builds a MutableCallSite of the requested type whose first target is the linkage handle,
     * with the lookup, the site itself, s and the type pre-bound, and the call arguments collected
     * into an Object[].
     */
    private static final CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // explicitCastArguments adapts the collector's Object-typed signature to the site's
            // exact type so invokeExact on the site can succeed.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s, methodType }), methodType));
            return mutableCallSite;
        }
        catch (Exception ex) {
            throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), ex);
        }
    }
    
    /**
     * Runs on the first call through a site: resolves the member from the key in the last
     * argument, relinks the site, then completes this call.
     */
    private static Object linkAndInvoke(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] array) {
        try {
            final MethodHandle handle = resolveHandle(lookup, mutableCallSite, s, methodType, ((Long)array[array.length - 1]).longValue());
            // After retargeting, later calls go straight to the resolved member and never reach
            // this method again.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // The full argument array is spread back, key included; the handle from resolveHandle
            // drops that trailing long.
            return (Object)handle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    // Decodes the descriptor stored in the slot named by the upper bits of the key
    private static int decode(final long key) {
        // The top 18 bits of the key pick the slot; the remaining bits drive the character mask
        // below.
        final int slot = (int)(key >>> 46);
        if (descriptors[slot] != null) {
            return slot;
        }
        final Object encoded = cache[slot];
        // A non-String entry is already resolved, so no text needs decoding.
        if (!(encoded instanceof String)) {
            return slot;
        }
        int unused = 0;
        int shift;
        // Bits 42 to 47 select one of 64 offsets from this table; the value 63 falls to the
        // default.
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: {
                shift = 30;
                break;
            }
            case 1: {
                shift = 45;
                break;
            }
            case 2: {
                shift = 14;
                break;
            }
            case 3: {
                shift = 52;
                break;
            }
            case 4: {
                shift = 12;
                break;
            }
            case 5: {
                shift = 7;
                break;
            }
            case 6: {
                shift = 29;
                break;
            }
            case 7: {
                shift = 61;
                break;
            }
            case 8: {
                shift = 33;
                break;
            }
            case 9: {
                shift = 56;
                break;
            }
            case 10: {
                shift = 59;
                break;
            }
            case 11: {
                shift = 13;
                break;
            }
            case 12: {
                shift = 53;
                break;
            }
            case 13: {
                shift = 62;
                break;
            }
            case 14: {
                shift = 6;
                break;
            }
            case 15: {
                shift = 25;
                break;
            }
            case 16: {
                shift = 28;
                break;
            }
            case 17: {
                shift = 10;
                break;
            }
            case 18: {
                shift = 34;
                break;
            }
            case 19: {
                shift = 2;
                break;
            }
            case 20: {
                shift = 3;
                break;
            }
            case 21: {
                shift = 27;
                break;
            }
            case 22: {
                shift = 58;
                break;
            }
            case 23: {
                shift = 5;
                break;
            }
            case 24: {
                shift = 22;
                break;
            }
            case 25: {
                shift = 32;
                break;
            }
            case 26: {
                shift = 21;
                break;
            }
            case 27: {
                shift = 20;
                break;
            }
            case 28: {
                shift = 8;
                break;
            }
            case 29: {
                shift = 36;
                break;
            }
            case 30: {
                shift = 23;
                break;
            }
            case 31: {
                shift = 35;
                break;
            }
            case 32: {
                shift = 26;
                break;
            }
            case 33: {
                shift = 48;
                break;
            }
            case 34: {
                shift = 54;
                break;
            }
            case 35: {
                shift = 42;
                break;
            }
            case 36: {
                shift = 50;
                break;
            }
            case 37: {
                shift = 57;
                break;
            }
            case 38: {
                shift = 40;
                break;
            }
            case 39: {
                shift = 37;
                break;
            }
            case 40: {
                shift = 49;
                break;
            }
            case 41: {
                shift = 55;
                break;
            }
            case 42: {
                shift = 63;
                break;
            }
            case 43: {
                shift = 51;
                break;
            }
            case 44: {
                shift = 41;
                break;
            }
            case 45: {
                shift = 0;
                break;
            }
            case 46: {
                shift = 19;
                break;
            }
            case 47: {
                shift = 4;
                break;
            }
            case 48: {
                shift = 31;
                break;
            }
            case 49: {
                shift = 47;
                break;
            }
            case 50: {
                shift = 60;
                break;
            }
            case 51: {
                shift = 39;
                break;
            }
            case 52: {
                shift = 11;
                break;
            }
            case 53: {
                shift = 24;
                break;
            }
            case 54: {
                shift = 18;
                break;
            }
            case 55: {
                shift = 43;
                break;
            }
            case 56: {
                shift = 16;
                break;
            }
            case 57: {
                shift = 15;
                break;
            }
            case 58: {
                shift = 44;
                break;
            }
            case 59: {
                shift = 17;
                break;
            }
            case 60: {
                shift = 1;
                break;
            }
            case 61: {
                shift = 38;
                break;
            }
            case 62: {
                shift = 46;
                break;
            }
            default: {
                shift = 9;
                break;
            }
        }
        final int offset = shift;
        final int[] mask = new int[6];
        // Six 7-bit groups are taken from the low 42 bits, highest group first, and each is
        // reduced by the offset modulo 128. For example, a group of 5 with offset 9 gives −4 + 128
        // = 124, and a group of 20 gives 11.
        for (int i = 0; i < 6; i++) {
            int part = (int)(key >>> 7 * (5 - i) & 0x7FL) - offset;
            if (part < 0) {
                part += 128;
            }
            mask[i] = part;
        }
        final char[] charArray = ((String)encoded).toCharArray();
        // Each char is XORed with the mask values in turn, cycling every six chars; the first zero
        // mask value stops the loop and leaves the rest of the string unchanged.
        for (int j = 0; j < charArray.length; j++) {
            final int value = mask[j % mask.length];
            if (value == 0) {
                break;
            }
            charArray[j] ^= value;
        }
        descriptors[slot] = new String(charArray);
        return slot;
    }
    
    /**
     * Rethrows any Throwable without declaring it, because the cast to the type variable is
     * unchecked; the RuntimeException return type only lets callers write throw in front of the
     * call, and the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    /**
     * Lazily looks up the handle that bootstrap installs as each site's first target and keeps it
     * in cell 0; any lookup failure is stored, so every later call rethrows the same error instead
     * of retrying.
     */
    private static final MethodHandle invokerHandle() {
        final CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage != null) {
            return (MethodHandle)callLinkage.get();
        }
        try {
            // Looks up a static method of this class whose type comes from invokerType, which has
            // the same parameter and return types as linkAndInvoke.
            return (MethodHandle)CallLinkage.keep(0, MethodHandles.lookup().findStatic(TreePageAnimator.class, "", invokerType()), null).get();
        }
        catch (ReflectiveOperationException ex) {
            // A reflective failure is converted to the matching LinkageError by failure before it
            // is stored.
            return (MethodHandle)CallLinkage.keep(0, null, CallLinkage.failure(ex)).get();
        }
        catch (LinkageError linkageError) {
            return (MethodHandle)CallLinkage.keep(0, null, linkageError).get();
        }
    }
    
    private static final MethodType invokerType() {
        // Lookup, call site, kind string, site type and collected arguments, returning Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }
    
    /**
     * Builds the (int, long) → String call site once through the bootstrap handle, keeps it in
     * cell 1, and invokes its current target with the index and key.
     */
    private static String readText(final int index, final long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(1, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(1, null, linkageError);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which site() has
            // checked against textType.
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            // Any error from the target is rethrown unchanged and unchecked.
            throw CallLinkage.pass(t);
        }
    }
    
    /**
     * Same lazy lookup and caching as invokerHandle, kept in cell 2, for a static method with
     * bootstrap's signature.
     */
    private static final MethodHandle bootstrapHandle() {
        final CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage != null) {
            return (MethodHandle)callLinkage.get();
        }
        try {
            return (MethodHandle)CallLinkage.keep(2, MethodHandles.lookup().findStatic(TreePageAnimator.class, "", bootstrapType()), null).get();
        }
        catch (ReflectiveOperationException ex) {
            return (MethodHandle)CallLinkage.keep(2, null, CallLinkage.failure(ex)).get();
        }
        catch (LinkageError linkageError) {
            return (MethodHandle)CallLinkage.keep(2, null, linkageError).get();
        }
    }
    
    private static final MethodType bootstrapType() {
        // The same shape as bootstrap: lookup, name and type in, CallSite out.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    /**
     * Type shared by the readText and readName sites.
     */
    private static final MethodType textType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }
    
    /**
     * Same as readText but kept in cell 3, so it has its own call site, resolved and cached
     * independently.
     */
    private static String readName(final int index, final long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(3);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    
    /**
     * Holds either a value or the LinkageError hit while producing it, so a failure is remembered
     * and rethrown by each later get.
     */
    private static final class CallLinkage
    {
        /**
         * Cell 0 holds the linkage handle, 1 the readText site, 2 the bootstrap handle and 3 the
         * readName site.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        
        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallLinkage keep(final int index, final Object o, final LinkageError linkageError) {
            // compareAndSet keeps the first stored entry when threads race; the loser's entry is
            // dropped and every caller gets the same stored cell back.
            CallLinkage.cells.compareAndSet(index, null, new CallLinkage(o, linkageError));
            return CallLinkage.cells.get(index);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Calls a bootstrap handle with lookup, name and type, and accepts the result only if it
         * is a CallSite whose target type equals args[2], the requested MethodType. Errors pass
         * through unchanged, and any other Throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... args) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(args);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(args[2])) {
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
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // The handle must take at least two parameters, the first being a Lookup, or the
                // call fails before invoking anything.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The result is passed through an identity handle for the class in array[2], which
                // converts it to that type or fails with an exception that ends up wrapped in a
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps a reflective exception to a LinkageError: a cause that is already a LinkageError is
         * returned as is. Otherwise IllegalAccess, NoSuchMethod and NoSuchField get their matching
         * error, and anything else becomes IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause if it has one, otherwise the
            // exception itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Same unchecked rethrow as sneakyThrow, used by readText and readName when a site's
         * target fails.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
