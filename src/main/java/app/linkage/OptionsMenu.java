/*
 * OptionsMenu builds a collapsible options panel: a row of mode buttons above a sidebar that holds
 * a StackPanel and a tray of item buttons. It also carries a static linkage layer that produces
 * its label texts and reflective members at run time through method handles and call sites. The
 * constructor builds the button row, the panel, the tray and the sidebar, wires the listeners and
 * then applies the collapsed layout. setExpanded2 resizes those parts and rebuilds the tray when
 * the state actually flips. rebuildList fills the tray from either the panel's sort list or all
 * module names. The static helpers share two parallel five-slot arrays, stringTable and cache,
 * which are filled lazily, and a seven-slot CallSiteLinker cache with one slot per text accessor
 * or handle.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A ShadowPainter with a fixed height of 42 that is given the caller's width; onFinish is the
 * callback run after a panel action or after a typing pause.
 */
public class OptionsMenu extends ShadowPainter {

    public static final double PANEL_HEIGHT = 324.0;
    public static final double PANEL_WIDTH = 240.0;

    private final StackPanel panel;
    private final Runnable onFinish;
    private final ShadowPainter tray;
    private final ShadowPainter sidebar;
    private ShadowPainter buttonRow;
    /**
     * Starts false, so the constructor's setExpanded2(false) sees no change and does not rebuild
     * the tray list.
     */
    private boolean expanded2 = false;

    public OptionsMenu(double width, Runnable onFinish) {
        super(width, 42);
        // The title text comes from menuTitle, which resolves and caches its call site in
        // CallSiteLinker slot 4 on first use.
        getHeader().setTitle(menuTitle(5857, 339229551849109L));
        this.onFinish = onFinish;

        // Must run before the panel and sidebar are built, since setExpanded2 and
        // addChild(buttonRow) below both need buttonRow to be non-null.
        buildButtons();

        // The panel's action first refills the tray so that it reflects the panel's current items,
        // and only then notifies the owner through onFinish.
        panel = new OwnedButton(this, panelText(5858, 339229551849109L), () -> {
            rebuildList();
            onFinish.run();
        }, width, 20, false, false);
        panel.getPanelView().setBehavior(new Behavior());

        // Moving the slider collapses the menu and empties the panel; the collapse rebuilds the
        // tray only if the menu was expanded at the time.
        panel.getSlider().setChangeListener(() -> {
            setExpanded2(false);
            panel.clearItems();
        });

        // The tray is 8 units narrower than the menu, and rebuildList uses its width as the budget
        // for how many item buttons fit.
        tray = new ShadowPainter(width - 8f, 16);
        tray.setResizable(false);

        // The sidebar's starting size is overwritten right away by setExpanded2, which sets it to
        // 26 by 26 collapsed or 44 by 44 expanded.
        sidebar = new SpinnerHolder(this, width, 26);
        sidebar.setResizable(false);

        sidebar.getHeader().setTitle(sidebarTitle(5859, 339229551849109L));

        // The child order is panel, spacer, then the tray wrapped in a ShapeBody, so the tray sits
        // below the panel; drawBorder draws its divider at the panel's height.
        sidebar.addChild(panel);
        sidebar.addChild(new ResizablePanel(1, 4));
        sidebar.addChild(new ShapeBody(3, 0, 4, 4, tray));
        addChild(sidebar);
        addChild(buttonRow);

        // Registered after the panel exists, because the listener is attached to the panel's view
        // and reads its text.
        addInputListener();

        // Applies the collapsed sizes and compact flags once; because expanded2 is already false,
        // no tray rebuild happens here.
        setExpanded2(false);
    }

    /**
     * This static bridge, together with the three below it, lets other classes in the package that
     * receive a menu reach its private state and methods.
     */
    static void setExpandedOf(OptionsMenu menu, boolean value) {
        menu.setExpanded2(value);
    }

    static void redraw(OptionsMenu menu) {
        menu.drawBorder();
    }

    static ShadowPainter trayOf(OptionsMenu menu) {
        return menu.tray;
    }

    static StackPanel panelOf(OptionsMenu menu) {
        return menu.panel;
    }

    /**
     * Draws the outline around the sidebar, or around the panel when collapsed.
     */
    private void drawBorder() {
        // When expanded, draws an outline and glow around the whole sidebar plus a divider inset 5
        // units from each side at the panel's bottom edge; when collapsed, only the panel gets a
        // glow.
        if (expanded2) {
            RenderUtils.drawRectOutline(sidebar.getX(), sidebar.getY(), sidebar.getWidth(), sidebar.getHeight(), Palette.outlineColor, 2);
            RenderUtils.drawLine(sidebar.getX() + 5, sidebar.getY() + panel.getHeight(), sidebar.getX() + sidebar.getWidth() - 5, sidebar.getY() + panel.getHeight(), 0.75f, Palette.accentColor);
            RenderUtils.drawRoundedRectGlow(sidebar.getX(), sidebar.getY(), sidebar.getWidth(), sidebar.getHeight(), Palette.accentColor, 2, 0.75f, 1f);
        } else {
            RenderUtils.drawRoundedRectGlow(panel.getX(), panel.getY(), panel.getWidth(), panel.getHeight(), Palette.accentColor, 2, 0.75f, 1f);
        }
    }

    /**
     * Switches between the expanded and collapsed layouts, and rebuilds the tray only when the
     * requested state differs from the current one.
     */
    private void setExpanded2(boolean expanded) {
        // The flip is computed before the assignment, because afterwards the old value is gone.
        boolean change = this.expanded2 != expanded;
        this.expanded2 = expanded;

        // The two branches mirror each other: expanded means full-size buttons, an enabled slider,
        // a 44 by 44 sidebar and a compact tray; collapsed is the reverse, with a 26 by 26
        // sidebar.
        if (this.expanded2) {
            buttonRow.setCompact(false);
            panel.getSlider().setEnabled(true);

            sidebar.setHeight(44);
            sidebar.setWidth(44);

            tray.setCompact(true);
        } else {
            buttonRow.setCompact(true);
            panel.getSlider().setEnabled(false);

            sidebar.setHeight(26);
            sidebar.setWidth(26);

            tray.setCompact(false);
        }

        // Both containers are refreshed after the size and flag changes so their layout picks up
        // the new dimensions.
        panel.refresh(true);
        sidebar.refresh(true);

        // Repeated calls with the same value skip the rebuild; for example, setExpanded2(true)
        // twice rebuilds only on the first call.
        if (change) {
            rebuildList();
        }
    }

    /**
     * Exposes the panel's view, the same object that carries the input listeners and the sort list
     * used below.
     */
    public ActionButton getSettings() {
        return panel.getPanelView();
    }

    private void buildButtons() {
        // The row spans the menu's full width at height 20 and does not resize; the mode buttons
        // are added as its children.
        buttonRow = new ShadowPainter(getWidth(), 20);
        buttonRow.setResizable(false);
        buttonRow.getHeader().setTitle(buttonRowTitle(5860, 339229551849109L));

        // One SelectableButton is created per entry in Mode.VALUES, in that order, with the label
        // uppercased.
        for (Mode mode : Mode.VALUES) {
            ShapeNode button = new SelectableButton(this, mode.getLabel().toUpperCase(), 0.7, Palette.buttonColor, Palette.hoverColor, mode);
            button.setBorderWidth(7);
            button.setBold(true);
            button.setGradient(false);
            // Each button grows 15 units taller than its default height.
            button.setHeight(button.getHeight() + 5 * 3);
            button.setTextSize(14);
            // The Check module is looked up at click time, not at build time, so the action uses
            // whatever instance AppContext2 holds when clicked.
            button.setAction(() -> {
                Check module = AppContext2.getModule(Check.class);

                // Clicking the mode that is already active does nothing; otherwise the mode is set
                // and the owner's apply() is called once.
                if (module.getMode() != mode) {
                    module.setMode(mode);
                    module.getOwner().apply();
                }
            });
            buttonRow.addChild(button);
        }
    }

    private void addInputListener() {
        // This flag is shared between the key listener and its background watcher, and it limits
        // the watchers to one running at a time.
        AtomicBoolean typing = new AtomicBoolean(false);
        // Inserted at index 0 so that it runs ahead of listeners already registered on the panel
        // view.
        panel.getPanelView().getInputListeners().add(0, (InputListener) (c, keyCode) -> {
            // Each key event schedules a tray rebuild on the task executor, even when a watcher is
            // already running and the method returns below.
            ModuleManager2.taskExecutor.execute(this::rebuildList);

            // make sure no two searching threads are active at the same time
            if (typing.get()) {
                return;
            } else {
                typing.set(true);
            }

            // The trimmed text at the moment the watcher starts is the baseline the loop compares
            // against.
            String oldText = panel.getPanelView().getText().trim();
            // Polls every 200 ms. If the text still equals the baseline (ignoring case) and is
            // non-empty, it keeps waiting. If it equals the baseline and is empty, it stops
            // without calling onFinish. If it differs, it calls onFinish once and stops. For
            // example, a baseline of "ab" followed by "abc" at the next poll triggers onFinish.
            CompletableFuture.runAsync(() -> {
                while (typing.get()) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        AppController.reportError(e);
                    }

                    String text = panel.getPanelView().getText().trim();

                    if (text.equalsIgnoreCase(oldText)) {
                        if (!text.isEmpty()) {
                            continue;
                        }

                        // text stayed empty
                        typing.set(false);
                        return;
                    }

                    // A failure in onFinish is reported instead of propagated, so the flag below
                    // is still cleared and a later key press can start a new watcher.
                    try {
                        onFinish.run();
                    } catch (Throwable e) {
                        AppController.reportError(e);
                    }

                    typing.set(false);
                    return;
                }
            });
        });
    }

    /**
     * Repopulates the tray with one button per name that is not already in the panel, stopping
     * once the buttons' combined width reaches the tray's width.
     */
    private void rebuildList() {
        String text = panel.getPanelView().getText().trim();

        List<String> names;
        // With search text present, names come from the panel view's sort list, or an empty list
        // if it is null; with no text, every module manager name is copied.
        if (!text.isEmpty()) {
            SortableList<String> list = panel.getPanelView().getSortList();
            names = list != null ? list.getEntries() : new ArrayList<>();
        } else {
            names = new ArrayList<>(AppController.current.getModuleManager().getNames());
        }

        // The tray is emptied first, so every call starts from scratch rather than appending.
        tray.clearChildren();

        double inUse = 0;
        for (String name : names) {
            // Names already in the panel are left out, so an item never appears in both places.
            if (panel.containsItem(name)) {
                continue;
            }

            LabeledBar bar = new LabeledBar(name);
            ShapeBody button = new ShapeBody(0, 0, 1, 1, bar);

            AtomicBoolean icon = new AtomicBoolean(false);
            // Each bar gets its own callback with its own flag, its wrapper and this menu, so
            // callbacks share no per-item state.
            bar.setCallback(new ItemCallback(this, icon, button, bar));

            double width = button.getWidth();
            // The width is added before the check, so the button that pushes the total to or past
            // the tray width is dropped. For example, with a 232-wide tray and 100-wide buttons,
            // two are added and the third returns.
            inUse += width;

            if (inUse >= tray.getWidth()) {
                return;
            }

            tray.addChild(button, trayChildTag(5861, 339229551849109L));
        }
    }

    /**
     * Remembers, per numbered slot, either a linked object or the LinkageError that linking
     * raised, so each slot is linked only once.
     */
    private final static class CallSiteLinker {
        final static AtomicReferenceArray<CallSiteLinker> CACHE;
        static {
            // Seven slots: 0, 2, 4, 5 and 6 hold the call sites of the text accessors, 1 holds the
            // call site factory handle, and 3 holds the target bootstrap handle.
            CACHE = new AtomicReferenceArray<>(7);
        }

        final Object object;
        final LinkageError error;

        CallSiteLinker(Object object, LinkageError error) {
            this.object = object;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object object, LinkageError error) {
            // compareAndSet stores only into an empty slot, and the read-back returns whatever
            // won, so racing threads all end up using the first stored result.
            CACHE.compareAndSet(index, null, new OptionsMenu.CallSiteLinker(object, error));
            return CACHE.get(index);
        }

        /**
         * A stored error is rethrown on every call, so a slot that failed to link fails the same
         * way each time instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return object;
        }

        /**
         * Calls the factory handle with (lookup, name, type) and accepts the result only if it is
         * a CallSite whose target type equals args[2]. Errors pass through unchanged; any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object bootstrap(MethodHandle bootstrap, Object... args) {
            try {
                Object object = bootstrap.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object getConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Converts a reflective failure into a LinkageError. A LinkageError cause is returned as
         * is; otherwise the type is chosen by checking access, then missing method, then missing
         * field, falling back to IncompatibleClassChangeError.
         */
        static LinkageError wrapFailure(ReflectiveOperationException e) {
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
         * Rethrows any throwable, checked or not, through an unchecked generic cast without
         * wrapping it. It never returns normally; the RuntimeException return type only lets
         * callers write throw remodel(...).
         */
        static <T extends Throwable> RuntimeException remodel(Throwable e) throws T {
            //noinspection unchecked
            throw (T) e;
        }
    }

    /**
     * Returns the cache slot encoded in a key and, on first use of a string slot, writes that
     * slot's decoded text into stringTable.
     */
    private static int decodeIndex(long key) {
        // The top 18 bits give the slot; since both arrays have five entries, keys must map to 0
        // through 4.
        int index = (int) (key >>> 46);
        // This fast path leaves a slot alone if it is already decoded or if its cache entry is no
        // longer a String, such as a resolved Class.
        if (stringTable[index] != null) return index;

        Object data = cache[index];
        if (!(data instanceof String)) return index;

        int base;
        // Bits 42 to 47 select the base; selectors 0 to 62 are listed explicitly and 63 falls to
        // the default.
        switch ((int) (key >>> 42) & 63) {
            case 0:
                base = 12;
                break;
            case 1:
                base = 34;
                break;
            case 2:
                base = 28;
                break;
            case 3:
                base = 27;
                break;
            case 4:
                base = 14;
                break;
            case 5:
                base = 15;
                break;
            case 6:
                base = 50;
                break;
            case 7:
                base = 25;
                break;
            case 8:
                base = 18;
                break;
            case 9:
                base = 33;
                break;
            case 10:
                base = 1;
                break;
            case 11:
                base = 37;
                break;
            case 12:
                base = 4;
                break;
            case 13:
                base = 59;
                break;
            case 14:
                base = 19;
                break;
            case 15:
                base = 29;
                break;
            case 16:
                base = 38;
                break;
            case 17:
                base = 5;
                break;
            case 18:
                base = 63;
                break;
            case 19:
                base = 0;
                break;
            case 20:
                base = 45;
                break;
            case 21:
                base = 3;
                break;
            case 22:
                base = 51;
                break;
            case 23:
                base = 53;
                break;
            case 24:
                base = 11;
                break;
            case 25:
                base = 31;
                break;
            case 26:
                base = 42;
                break;
            case 27:
                base = 20;
                break;
            case 28:
                base = 58;
                break;
            case 29:
                base = 30;
                break;
            case 30:
                base = 24;
                break;
            case 31:
                base = 7;
                break;
            case 32:
                base = 49;
                break;
            case 33:
                base = 61;
                break;
            case 34:
                base = 32;
                break;
            case 35:
                base = 43;
                break;
            case 36:
                base = 22;
                break;
            case 37:
                base = 10;
                break;
            case 38:
                base = 35;
                break;
            case 39:
                base = 44;
                break;
            case 40:
                base = 56;
                break;
            case 41:
                base = 62;
                break;
            case 42:
                base = 36;
                break;
            case 43:
                base = 2;
                break;
            case 44:
                base = 13;
                break;
            case 45:
                base = 21;
                break;
            case 46:
                base = 57;
                break;
            case 47:
                base = 60;
                break;
            case 48:
                base = 54;
                break;
            case 49:
                base = 46;
                break;
            case 50:
                base = 55;
                break;
            case 51:
                base = 39;
                break;
            case 52:
                base = 52;
                break;
            case 53:
                base = 17;
                break;
            case 54:
                base = 41;
                break;
            case 55:
                base = 8;
                break;
            case 56:
                base = 47;
                break;
            case 57:
                base = 26;
                break;
            case 58:
                base = 23;
                break;
            case 59:
                base = 9;
                break;
            case 60:
                base = 40;
                break;
            case 61:
                base = 6;
                break;
            case 62:
                base = 48;
                break;
            default:
                base = 16;
                break;
        }

        int[] keys = new int[6];
        for (int n = 0; n < 6; n++) {
            // Six 7-bit fields are read from the top down (n = 0 reads bits 35 to 41, n = 5 reads
            // bits 0 to 6), each reduced by the base and wrapped into 0 to 127. For example, a
            // field of 3 with base 12 gives -9, which becomes 119.
            keys[n] = (int) ((key >>> (7 * (5 - n))) & 127) - base;
            if (keys[n] < 0) keys[n] += 128;
        }

        char[] chars = ((String) data).toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int c = keys[n % keys.length];
            if (c == 0) { // a zero key ends decoding
                break;
            }
            // The keys are applied cyclically, so the seventh character reuses the first key.
            chars[n] ^= c;
        }

        // Only stringTable is written, while cache keeps the raw String, so the resolve methods
        // still see a String and know the slot needs resolving.
        stringTable[index] = new String(chars);
        return index;
    }

    /**
     * These are parallel arrays indexed by slot: stringTable holds decoded text, and cache holds
     * the raw String until resolveClass, resolveMethod or resolveField replaces it with the
     * resolved member.
     */
    private static final String[] stringTable = new String[5];
    private static final Object[] cache = new Object[5];

    static {
        initTables();
    }

    /**
     * Slot 1 is preloaded with int.class and its text, so both the fast path in decodeIndex and
     * the type check in resolveClass skip it.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        stringTable[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Loads the class named by a slot's decoded text and replaces the slot's String with the
     * Class; a slot already holding a Class is returned without loading.
     */
    private static Class resolveClass(long typeId) {
        int index = decodeIndex(typeId);
        Object object = cache[index];
        Class cls;
        try {
            if (object instanceof String) {
                cls = Class.forName(stringTable[index]);
                cache[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            // A loading failure is rethrown as a RuntimeException carrying only the original
            // exception's text.
            throw new RuntimeException(e.toString());
        }
        cls = (Class) object;
        return cls;
    }

    /**
     * Matches only fields declared directly on cls, by exact name and identical type; returns null
     * when nothing matches.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    @SuppressWarnings("SameParameterValue")
    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length == paramCount) {
                    int n = 0;
                    for (; n < paramCount; n++) {
                        if (types[n] != paramTypes[n]) {
                            break;
                        }
                    }

                    if (n == paramCount) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches the class, then each of its interfaces recursively and depth-first; superclasses
     * are not visited here, which is left to the caller.
     */
    private static Field findField(Class cls, String name, Class type) {
        Field field = findDeclaredField(cls, name, type);
        if (field != null) {
            return field;
        }

        Class[] classes = cls.getInterfaces();
        if (classes != null) {
            for (int n = 0; n < classes.length; n++) {
                field = findField(classes[n], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("SameParameterValue")
    private static Method findMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }

        Class[] classes = cls.getInterfaces();
        if (classes != null) {
            for (int n = 0; n < classes.length; n++) {
                method = findMethod(classes[n], name, returnType, paramCount, paramTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Runs on the first call through a site: the key is the last argument, the resolved handle
     * becomes the site's new target so later calls skip this method, and the current call is then
     * served by spreading ids into that handle.
     */
    private static Object bootstrapTarget(MethodHandles.Lookup lookup, MutableCallSite site,
                                          String info, MethodType type, Object[] ids) throws Throwable {
        long typeId = ((Long) ids[ids.length - 1]);
        MethodHandle handle = resolveHandle(lookup, site, info, type, typeId);
        site.setTarget(MethodHandles.explicitCastArguments(handle, type));
        return handle.asSpreader(Object[].class, ids.length).invoke(ids);
    }

    /**
     * The first character of info picks the kind of access: four characters select instance or
     * static getters and setters, 'l' a virtual call, 'E' a static call, and anything else a
     * special call with the declaring class as caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite ignore,
                                              String info, MethodType type, long typeId) {
        char invocation = info.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle handle;
        try {
            switch (invocation) {
                case 'L':
                case '\u00b5':
                case '\u00cd':
                case '\u00df':
                    field = resolveField(typeId);
                    Class<?> fieldCallerClass = field.getDeclaringClass();
                    String fieldName = field.getName();
                    Class<?> fieldType = field.getType();
                    if (invocation == '\u00df') {
                        handle = lookup.findGetter(fieldCallerClass, fieldName, fieldType);
                    } else if (invocation == '\u00b5') {
                        handle = lookup.findSetter(fieldCallerClass, fieldName, fieldType);
                    } else if (invocation == '\u00cd') {
                        handle = lookup.findStaticGetter(fieldCallerClass, fieldName, fieldType);
                    } else {
                        handle = lookup.findStaticSetter(fieldCallerClass, fieldName, fieldType);
                    }
                    break;
                default:
                    method = resolveMethod(typeId);
                    Class<?> methodCallerClass = method.getDeclaringClass();
                    String methodName = method.getName();
                    MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                    if (invocation == 'l') {
                        handle = lookup.findVirtual(methodCallerClass, methodName, methodType);
                    } else if (invocation == 'E') {
                        handle = lookup.findStatic(methodCallerClass, methodName, methodType);
                    } else {
                        handle = lookup.findSpecial(methodCallerClass, methodName, methodType, methodCallerClass);
                    }
            }

            // Adds an ignored long parameter at the last position of the site type, so the
            // resolved member accepts the trailing key that every call passes.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            // The failure message names the exception class, then the field or method being
            // resolved when known, then the exception text.
            StringBuilder b = new StringBuilder();
            b.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(b.toString());
        }
    }

    /**
     * Reads a slot's text as fields separated by char 8: a base-36 class id, the method name, and
     * then base-36 type ids with the return type last. It searches the superclass chain first,
     * then the interfaces along it, and caches the Method found.
     */
    private static Method resolveMethod(long typeId) {
        int index = decodeIndex(typeId);
        Object inf = cache[index];

        if (inf instanceof String) {
            String info = stringTable[index];
            int i0 = info.indexOf(8);
            Class<?> cls = resolveClass(Long.parseLong(info.substring(0, i0), 36));
            i0++;
            int i1 = info.indexOf(8, i0);
            String name = info.substring(i0, i1);

            // This counts the separators after the name. For ids A, B and R, each followed by a
            // separator, the loop ends at 3 and the decrement leaves 2 parameter types.
            int paramCount = -1;
            int i2 = i1;
            while (true) {
                paramCount++;
                if ((i2 = info.indexOf(8, i2 + 1)) > -1) {
                    continue;
                }
                break;
            }
            Class[] types = new Class[--paramCount];
            Class returnType = null;
            // the last entry is the return type, the ones before it are the parameter types
            int start = i1 + 1;
            for (int c = 0; c <= paramCount; c++) {
                int q = info.indexOf(8, start);
                // Every id is resolved into returnType, but only the first paramCount are copied
                // into types, so the last one read remains the return type.
                returnType = resolveClass(Long.parseLong(info.substring(start, q), 36));
                if (c < paramCount) {
                    types[c] = returnType;
                }
                start = q + 1;
            }

            Class parent = cls;
            // Walks up from cls until java.lang.Object; if getSuperclass returns null, the class
            // at the fixed id is resolved and this pass ends.
            while (true) {
                Method method = findDeclaredMethod(parent, name, returnType, paramCount, types);
                if (method != null) {
                    cache[index] = method;
                    return method;
                } else if (!parent.getName().equals("java.lang.Object")) {
                    if ((parent = parent.getSuperclass()) == null) {
                        parent = resolveClass(274665695639635L);
                        break;
                    }
                } else {
                    break;
                }
            }
            // The second pass checks the interfaces of each class on the same chain, using the
            // recursive search of findMethod.
            parent = cls;
            while (true) {
                Class[] classes;
                if ((classes = parent.getInterfaces()) != null) {
                    Method method;
                    for (int k = 0; k < classes.length; k++) {
                        if ((method = findMethod(classes[k], name, returnType, paramCount, types)) != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }

                if (!parent.getName().equals("java.lang.Object")) {
                    if ((parent = parent.getSuperclass()) == null) {
                        parent = resolveClass(274665695639635L);
                    }
                } else {
                    break;
                }
            }

            // Reaching here means neither pass matched, so the message spells out the class,
            // return type, name and parameter types that were searched for.
            StringBuffer b = new StringBuffer();
            b.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int k = 0; k < paramCount;) {
                b.append(types[k].getName());
                if (++k < paramCount) {
                    b.append(", ");
                }
            }
            b.append(')');
            throw new RuntimeException(b.toString());
        } else {
            return (Method) inf;
        }
    }

    /**
     * Reads a slot's text as a class id, a field name and a type id separated by char 8, with the
     * type id running to the end. At each superclass it tries declared fields, then interfaces,
     * and caches the Field found.
     */
    private static Field resolveField(long typeId) {
        int index = decodeIndex(typeId);
        Object inf = cache[index];

        if (inf instanceof String) {
            String info = stringTable[index];
            int i0 = info.indexOf(8);
            Class cls = resolveClass(Long.parseLong(info.substring(0, i0), 36));
            i0++;
            int i1 = info.indexOf(8, i0);
            String name = info.substring(i0, i1);
            i1++;
            Class type = resolveClass(Long.parseLong(info.substring(i1), 36));

            Class parent = cls; while (true) {
                Field field = findDeclaredField(parent, name, type);
                Class[] classes;
                if (field != null) {
                    cache[index] = field;
                    return field;
                } else if ((classes = parent.getInterfaces()) != null) {
                    for (int n = 0; n < classes.length; n++) {
                        if ((field = findField(classes[n], name, type)) != null) {
                            cache[index] = field;
                            return field;
                        }
                    }
                }

                // Reaching java.lang.Object without a match ends the search with an exception; a
                // null superclass switches to the class at the fixed id and keeps searching.
                if (!parent.getName().equals("java.lang.Object")) {
                    if ((parent = parent.getSuperclass()) == null) {
                        parent = resolveClass(274665695639635L);
                    }
                } else {
                    StringBuffer b = new StringBuffer();
                    b.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(b.toString());
                }
            }
        } else {
            return (Field) inf;
        }
    }

    /**
     * Creates a MutableCallSite whose first target funnels all call arguments into an Object
     * array, with lookup, site, info and type already bound, so the first call runs the target
     * bootstrap and relinks the site. Its signature matches callSiteFactoryType.
     */
    private static CallSite makeCallSite(MethodHandles.Lookup lookup, String info, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle target = MethodHandles.insertArguments(targetBootstrap().asCollector
                    (Object[].class, type.parameterCount()), 0, lookup, site, info, type);
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            return site;
        } catch (Exception ex) {
            // Any failure is wrapped together with info and the site type to show which site could
            // not be built.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(info).append(" : ")
                    .append(type.toString()).toString(), ex);
        }
    }

    public StackPanel getPanel() {
        return panel;
    }

    /**
     * Each text accessor follows this pattern: link its slot once through callSiteFactory with the
     * (int, long) to String type, remember a LinkageError if linking fails, then call the site
     * with id and key.
     */
    private static String buttonRowTitle(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.CACHE.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.bootstrap(callSiteFactory(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call shape to match exactly; the int and long arguments and
            // the String cast line up with stringSiteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // Any throwable from the target is rethrown unchanged instead of being wrapped.
            throw CallSiteLinker.remodel(thrown);
        }
    }

    /**
     * Finds a static method of this class with the factory type and keeps it in slot 1; a
     * reflective failure is stored as its matching LinkageError.
     */
    private static MethodHandle callSiteFactory() {
        CallSiteLinker linked = CallSiteLinker.CACHE.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(OptionsMenu.class, "", callSiteFactoryType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.wrapFailure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType callSiteFactoryType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * This is the type every text site must have: it takes an int id and a long key and returns a
     * String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking and calling pattern as buttonRowTitle, using slot 2; rebuildList uses the
     * result as the tag for each tray child.
     */
    private static String trayChildTag(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.CACHE.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.bootstrap(callSiteFactory(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.remodel(thrown);
        }
    }

    /**
     * Finds a static method of this class with the target bootstrap type and keeps it in slot 3;
     * makeCallSite binds its leading arguments.
     */
    private static MethodHandle targetBootstrap() {
        CallSiteLinker linked = CallSiteLinker.CACHE.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, MethodHandles.lookup().findStatic(OptionsMenu.class, "", targetBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(3, null, CallSiteLinker.wrapFailure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This type matches bootstrapTarget's parameters: lookup, site, info, site type and the
     * collected arguments, returning Object.
     */
    private static MethodType targetBootstrapType() {
        Class<?>[] parameters ={ MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern as buttonRowTitle, using slot 4, for the menu header's title.
     */
    private static String menuTitle(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.CACHE.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.bootstrap(callSiteFactory(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.remodel(thrown);
        }
    }

    /**
     * Same pattern, using slot 5, for the text passed to the panel button.
     */
    private static String panelText(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.CACHE.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.bootstrap(callSiteFactory(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.remodel(thrown);
        }
    }

    /**
     * Same pattern, using slot 6, for the sidebar header's title.
     */
    private static String sidebarTitle(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.CACHE.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.bootstrap(callSiteFactory(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.remodel(thrown);
        }
    }
}
