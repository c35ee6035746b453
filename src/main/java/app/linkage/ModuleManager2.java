package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the add-on's on-screen elements: the modules placed on the HUD (draggable panels), the
 * pop-ups opened over them, and the screen that gets the mouse and the keys while it is open.
 */
public class ModuleManager2 implements Bindings {
    public static final ModuleManager2 instance = new ModuleManager2();
    public static final TaskExecutor taskExecutor = new TaskExecutor();
    public static ItemList hudGroup;
    public static ItemList idleGroup;
    public static ItemList menuGroup;
    /** True while the HUD elements are being edited. */
    public static boolean active;
    /** The widget that gets the typed keys, or null. */
    public static Component2 activeScreen;
    public static Component2 menuController;
    /** Elements their owners draw over the HUD; they take a click before the HUD modules do. */
    public static final List<Component2> overlay = new ArrayList<>();

    /** True while the add-on's screen is open: input then goes to its elements, not to the game. */
    public boolean enabled;
    /** The entry of the mode setting under which the module list shows its search bar. */
    public final OptionItem primaryAnim = new OptionItem("Search");
    public final ChoiceGroup modeSetting = new ChoiceGroup(this, "Mode", primaryAnim, primaryAnim, new OptionItem("Compact"));
    /** Whether the search bar shows its button that opens the module pages. */
    public final BooleanSetting blurSetting = new BooleanSetting(this, "Pages", true);
    private final List<DragNode> elements = new ArrayList<>();
    private final List<ProxyWidget> popups = new ArrayList<>();
    private final Map<DragNode, List<Component2>> positioners = new LinkedHashMap<>();
    private Component2 screen;
    private ItemList activeList;
    private DragNode pending;
    private Color backgroundColor = Palette.BACKGROUND;
    private int mouseX;
    private int mouseY;

    public static boolean isCompatible() {
        return false;
    }

    /** The registered module of the given type, or null. */
    public static <T> T getModule(Class<T> type) {
        for (DragNode element : instance.elements) {
            if (type.isInstance(element)) return type.cast(element);
        }
        return null;
    }

    public static void registerModule(DragNode module) {
        if (!instance.elements.contains(module)) instance.elements.add(module);
    }

    /** The module is added to the HUD when the next frame is drawn. */
    public static void setPendingModule(DragNode module) {
        instance.pending = module;
    }

    public static void autoPlace(DragNode module) {
        module.centerOnScreenInt();
    }

    /** Brings the pop-up in front of the others, so it is drawn last and clicked first. */
    public static void select(ProxyWidget popup) {
        if (instance.popups.remove(popup)) instance.popups.add(popup);
    }

    /** Whether the pop-up is the one in front. */
    public static boolean isSelected(ProxyWidget popup) {
        return !instance.popups.isEmpty() && instance.popups.get(instance.popups.size() - 1) == popup;
    }

    /**
     * Opens a pop-up of the given type that shows the content next to the owner. The type is
     * built from its (owner, content) constructor.
     */
    public static <T extends ProxyWidget> T addComponent(Component2 owner, Component2 content, Class<T> type) {
        T popup;
        try {
            popup = type.getConstructor(Component2.class, Component2.class).newInstance(owner, content);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
        popup.show(owner, popup);
        instance.popups.add(popup);
        return popup;
    }

    public static void removeComponent(ProxyWidget popup) {
        if (instance.popups.remove(popup)) popup.close();
    }

    public static void refresh() {
        for (DragNode element : instance.elements) element.refreshChildren();
    }

    public static void apply(Object state) {
        refresh();
    }

    public void flush() {
        refresh();
    }

    public ModuleManager2 getCurrentView() { return this; }
    public List<DragNode> getElements() { return elements; }

    public void setActiveList(ItemList list) { activeList = list; }
    public void switchTo(ItemList list) { setActiveList(list); }
    public void register(ItemList list) { setActiveList(list); }

    public void registerPositioner(List<Component2> roots, DragNode positioner) {
        positioners.put(positioner, roots);
    }

    /** The screen changed size: every module is pulled back inside it. */
    public void onViewportChange(Rect2 previous, Rect2 current) {
        for (DragNode element : elements) {
            element.clampHorizontal();
            element.clampVertical();
        }
    }

    public Color getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(Color backgroundColor) { this.backgroundColor = backgroundColor; }

    public boolean isEnabled() { return enabled; }

    /** Whether the game is played with none of the add-on's screens open. */
    public boolean isDefaultState() { return screen == null; }

    /** Opens a screen: from now on the mouse and the keys go to its widgets. */
    public void open(Component2 screen) {
        this.screen = screen;
        enabled = true;
        screen.show();
    }

    public void close() {
        if (screen != null) screen.hide();
        screen = null;
        enabled = false;
    }

    public void disableModule() { close(); }

    public Component2 getScreen() { return screen; }

    /** The pointer moved: the open screen's widgets under it are marked as hovered. */
    public void mouseMoved(int mouseX, int mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        if (screen != null) screen.mouseMoved(mouseX, mouseY);
        for (ProxyWidget popup : new ArrayList<>(popups)) popup.mouseMoved(mouseX, mouseY);
    }

    @MethodHint
    public void onTick(TickEvent event) {
        for (DragNode element : new ArrayList<>(elements)) element.tick();
        if (screen != null) screen.tick();
    }

    @MethodHint
    public void onRender(RenderEvent3 event) {
        GLColor.updateScreenSize();
        render();
    }

    /** Draws the HUD modules, then the open screen over them, then the pop-ups. */
    public void render() {
        if (pending != null) {
            registerModule(pending);
            pending = null;
        }
        for (DragNode element : new ArrayList<>(elements)) {
            element.mouseMoved(mouseX, mouseY);
            element.render();
        }
        if (screen != null) screen.render();
        for (ProxyWidget popup : new ArrayList<>(popups)) {
            popup.render();
        }
    }

    /**
     * A press goes to the topmost pop-up under the pointer, else to the open screen when it is
     * under the pointer, else to the topmost overlay element or HUD module under it; each passes
     * it on to its children under the pointer. The code is the button's number, 0 for the left one; other buttons are not passed
     * on. Returns whether an element took it.
     */
    public boolean mouseClicked(int mouseX, int mouseY, int code) {
        if (code < 0 || code >= MouseButton.values().length) return false;
        MouseButton button = MouseButton.values()[code];
        for (int i = popups.size() - 1; i >= 0; i--) {
            ProxyWidget popup = popups.get(i);
            if (popup.isVisible() && popup.isInside(mouseX, mouseY)) {
                popup.mouseClicked(new CallSiteLinker(mouseX, mouseY, button));
                return true;
            }
        }
        Component2 target = screen != null && screen.isInside(mouseX, mouseY) ? screen : null;
        for (int i = overlay.size() - 1; i >= 0 && target == null; i--) {
            Component2 element = overlay.get(i);
            if (element.isVisible() && element.isInside(mouseX, mouseY)) target = element;
        }
        for (int i = elements.size() - 1; i >= 0 && target == null; i--) {
            DragNode element = elements.get(i);
            if (element.isVisible() && element.isInside(mouseX, mouseY)) target = element;
        }
        if (target == null) return false;
        target.mouseClicked(new CallSiteLinker(mouseX, mouseY, button));
        return true;
    }

    public boolean mouseScrolled(int mouseX, int mouseY, int amount) {
        return screen != null && screen.mouseScrolled(mouseX, mouseY, amount);
    }

    public void keyTyped(char character, int key) {
        if (screen != null) screen.keyTyped(character, key);
    }
}
