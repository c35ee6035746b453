/*
 * Builds a floating, non-draggable editor for one Project: a title field, nine slot buttons, an
 * inventory area, a binding field and a delete label that asks for confirmation. Clicking a slot
 * opens chained popups: an item selector, then either a slot-edit popup or a filter selector,
 * chosen by comparing the picked item's key with CallSiteLinker5.defaultOrder. The close button
 * and a confirmed delete both end in commitPending, which fills in a blank title and switches
 * ModuleManager2 to its idle group. The static half produces the constant strings through lazily
 * linked call sites kept in Linkage cells. Reflective helpers turn packed long values into
 * classes, fields and methods, sharing two five-slot arrays indexed by the value's top bits.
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * The instance keeps the bordered content panel, the PendingTask from the last setManagedInventory
 * call and the InventoryPanel that the popups update, so every popup opened here works against
 * whichever project was loaded last.
 */
public class InventoryEditor extends DragNode {
    /**
     * All visible content goes into this panel. The constructor wraps it in a bordered frame, and
     * each setManagedInventory call clears and refills its children.
     */
    private final BoundedValue panel = new BoundedValue(358.0, 171.0);

    public BoundedValue getPanel() {
        return this.panel;
    }
    /**
     * Replaced on every setManagedInventory call. createItemFilterItemSelectorPopup calls
     * removeFilters on it when a binding is cleared, so a layout must have been built before such
     * a popup can report a null choice for a ConfigBinding.
     */
    private InventoryPanel selectionHandler;
    /**
     * Holds the owner list, the project and the callback from the last setManagedInventory call.
     * commitPending reads its project, and rebuildFromPending passes all three back in to rebuild
     * the layout.
     */
    private PendingTask pending;

    /**
     * Static array reachable only through getSeed and setSeed; the static initializer may replace
     * it.
     */
    private static int[] seed;

    /**
     * Sets up the shell flags, then builds the panel and its frame. initLayout runs on this node
     * and on the panel before anything is added to either of them.
     */
    public InventoryEditor() {
        this.setEnabled2(true);
        this.setBackgroundVisible(false);
        this.setDraggable(false);
        this.setClipChildren(true);
        this.setFloating(true);
        this.initLayout();
        this.panel.initLayout();
        this.panel.setBackgroundVisible(true);
        this.panel.setBackgroundColor(Palette.BACKGROUND);
        final ShadowPainter header = new ShadowPainter(12.0, 12.0);
        // The close button's label comes from a decoded constant. The four numbers are passed
        // straight to IconButton, together with the normal and hover text colours from Palette.
        final IconButton closeButton = new IconButton(decodeString14(6367, 302775501913872L), 8.0, 8.0, 10.0, 10.0, Palette.TEXT, Palette.TEXT_HOVER, null);
        header.add(new ShapeBody(1.0, closeButton), new Object[0]);
        header.setBackgroundVisible(false);
        // A zero-size spacer goes in before the header. The header is added with a decoded layout
        // constraint string.
        this.panel.add(new ResizablePanel(0.0, 0.0), new Object[0]);
        this.panel.add(header, new Object[] { decodeString15(6368, 302775501913872L) });
        // At this point the panel holds only the spacer and the header, so only those two are made
        // non-interactive. Children added later by setManagedInventory keep their own setting.
        for (final Component2 child : this.panel.getChildren()) {
            child.setInteractive(false);
        }
        // The frame, not the panel itself, becomes this node's child. Its visible background uses
        // Palette.BORDER and sits behind the wrapped panel.
        final ShapeBody frame = new ShapeBody(1.0, 3.0, 1.0, 1.0, this.panel);
        frame.setBackgroundVisible(true);
        frame.setDraggable(false);
        frame.setBackgroundColor(Palette.BORDER);
        this.add(frame, new Object[0]);
        // The normal background is fully transparent. On hover it becomes white at alpha 25 out of
        // 255, about ten percent.
        closeButton.setBackgroundColors(new Color(0, 0, 0, 0), new Color(255, 255, 255, 25));
        closeButton.setCornerRadius(5.0f);
        closeButton.setHoverable(true);
        closeButton.setRounded(true);
        // setManagedInventory clears the panel's children, so this header and its close button
        // show only until the first call to it.
        closeButton.setOnClick(this::commitPending);
    }

    /**
     * Rebuilds the whole panel for one project. Every widget built here reads from or writes to
     * project2, and the slot, delete and popup handlers reach back to owner and task through the
     * stored PendingTask.
     */
    public void setManagedInventory(final EntryList2 owner, final Project project2, final Runnable task) {
        // This is stored before anything else, so the delete confirmation, commitPending and
        // rebuildFromPending all see the owner, project and callback of this call.
        this.pending = new PendingTask(owner, project2, task);
        // Clearing first makes a repeated call replace the layout instead of adding a second copy
        // below it. rebuildFromPending relies on this when a slot edit removes a binding.
        this.panel.clearChildren();
        // Title block, 10 narrower than the panel and 80 high. Its layout constraints are decoded
        // constants.
        final ShadowPainter childPanel = new ShadowPainter(this.panel.getWidth() - 10.0, 80.0);
        childPanel.getLayout().setConstraints(decodeString0(6369, 302775501913872L));
        childPanel.setBackgroundVisible(false);
        childPanel.setEnabled2(false);
        this.panel.add(new ResizablePanel(5.0, 2.0), new Object[0]);
        this.panel.add(childPanel, new Object[] { decodeString1(6370, 302775501913872L) });
        final DefaultItem attributes = new DefaultItem(decodeString2(6371, 302775501913872L));
        attributes.setBorderWidth(1.0f);
        attributes.setSingleLine(true);
        attributes.setTextColor(Palette.TEXT);
        attributes.setText(project2.getTitle());
        // Every edit writes the trimmed text into the project. An all-space entry therefore
        // becomes an empty title, which commitPending later replaces with a generated one.
        attributes.setOnChange((input, object) -> project2.setTitle(attributes.getText().trim()));
        childPanel.add(attributes, new Object[0]);
        childPanel.add(new ResizablePanel(0.0, 3.0), new Object[0]);
        childPanel.add(new ResizablePanel(5.0, 0.0), new Object[] { decodeString3(6372, 302775501913872L) });
        final TextLabel5 title = new TextLabel5(decodeString4(6373, 302775501913872L), 0.7);
        title.setAltLayout(true);
        childPanel.add(title, new Object[0]);
        childPanel.add(new ResizablePanel(0.0, 5.0), new Object[0]);
        // Row holding the slot buttons, 5 narrower than the panel and 34 high. Its MAGENTA colour
        // stays hidden because the background is turned off.
        final ShadowPainter shadowPainter = new ShadowPainter(this.panel.getWidth() - 5.0, 34.0);
        shadowPainter.getLayout().setConstraints(decodeString5(6374, 302775501913872L));
        shadowPainter.setBackgroundVisible(false);
        shadowPainter.setBackgroundColor(Color.MAGENTA);
        childPanel.add(new ResizablePanel(5.0, 0.0), new Object[] { decodeString6(6375, 302775501913872L) });
        childPanel.add(shadowPainter, new Object[0]);
        // Slots 0 through 8 are read from project2.getSlot(i). Each is wrapped in an OverlayPanel
        // and added to the row in index order.
        for (int i = 0; i < 9; ++i) {
            final IndexedRef slot = project2.getSlot(i);
            final OverlayPanel filter = new OverlayPanel(project2, slot);
            // A slot whose state text is null opens the item selector with no callback. Any other
            // slot opens the slot-edit popup as non-cancellable, so pressing Done there updates
            // the entry and, for a ConfigBinding, removes the binding and rebuilds this layout.
            filter.setOnClick(() -> {
                if (slot.getState().isTextNull()) {
                    this.createItemFilterItemSelectorPopup(filter, project2, slot, null);
                }
                else {
                    this.createSlotEditPopup(filter, project2, slot, false);
                }
            });
            shadowPainter.add(new ShapeBody(1.0, 1.0, 2.0, 0.0, filter), new Object[0]);
        }
        this.panel.add(new ResizablePanel(1.0, 0.0), new Object[0]);
        // This divider is sized from the editor's own width minus 4, not the panel's. It is 1 high
        // and drawn in white at alpha 13.
        this.panel.add(new ColoredBox(this.getWidth() - 4.0, 1.0, new Color(255, 255, 255, 13)), new Object[] { decodeString7(6376, 302775501913872L) });
        // The section box is as wide as the panel, 55 high and uses Palette.SECTION. It contains a
        // container that is 10 narrower and 45 high, which holds the inventory area.
        final BoundedValue d2 = new BoundedValue(this.panel.getWidth(), 55.0);
        d2.setBackgroundVisible(true);
        d2.setBackgroundColor(Palette.SECTION);
        this.panel.add(d2, new Object[] { decodeString8(6377, 302775501913872L) });
        final BoundedValue glassContainer2 = new BoundedValue(this.panel.getWidth() - 10.0, 45.0);
        glassContainer2.getLayout().setConstraints(decodeString9(6378, 302775501913872L));
        glassContainer2.setBackgroundVisible(false);
        d2.add(new ResizablePanel(5.0, 2.0), new Object[0]);
        d2.add(glassContainer2, new Object[] { decodeString10(6379, 302775501913872L) });
        glassContainer2.add(new ResizablePanel(0.0, 5.0), new Object[0]);
        glassContainer2.add(new ResizablePanel(5.0, 0.0), new Object[] { decodeString11(6380, 302775501913872L) });
        // The new InventoryPanel gets this editor, its container and the project. The field is
        // overwritten here, so later popups talk to the area of the current layout.
        this.selectionHandler = new InventoryPanel(this, glassContainer2, project2);
        glassContainer2.add(this.selectionHandler, new Object[0]);
        final ShadowPainter wrapper2 = new ShadowPainter(this.panel.getWidth() - 10.0, 16.0);
        wrapper2.setBackgroundVisible(false);
        this.panel.add(new ShapeBody(3.0, 3.0, 10.0, 5.0, wrapper2), new Object[] { decodeString12(6381, 302775501913872L) });
        // The field is bound to project2.binding, so it shows whatever binding the project holds
        // when the layout is built.
        final FormField gradientField = new FormField(project2.binding);
        gradientField.setCentered(true);
        gradientField.setPadding(0.0);
        wrapper2.add(gradientField, new Object[0]);
        // The delete label is bold, uses Palette.DANGER, has font size 12 and a minimum width of
        // 65. Its click opens a confirmation dialog instead of deleting at once.
        final TextLabel3 flavorText = new TextLabel3(decodeString13(6382, 302775501913872L), 0.8);
        flavorText.setBold(true);
        flavorText.setColor(Palette.DANGER);
        flavorText.setFontSize(12.0);
        flavorText.setMinWidth(65.0);
        flavorText.setOnClick(() -> {
            final ConfirmDialogModel confirm = new ConfirmDialogModel(decodeString16(6384, 302775501913872L), decodeString17(6385, 302775501913872L), decodeString18(6386, 302775501913872L));
            // The dialog is added under getTitle0(), and it cannot be dragged. Its PointFilter is
            // built from this editor and the dialog proxy.
            final ProxyWidget proxy = ModuleManager2.addComponent(this.getTitle0(), confirm, ShadowBox2.class);
            proxy.setDraggable(false);
            proxy.setPointFilter(new PointFilter(this, proxy));
            // On confirm, the owner is deselected first, so it never keeps the removed project
            // selected. The project is then removed and task runs, so the callback already sees
            // the shorter list. Finally the dialog closes and commitPending switches to the idle
            // group.
            confirm.getConfirmButton().setOnClick(() -> {
                owner.setSelected(null);
                owner.remove(project2);
                task.run();
                ModuleManager2.removeComponent(proxy);
                this.commitPending();
            });
            // Cancel only closes the dialog; the project and the owner stay unchanged.
            confirm.getCancelButton().setOnClick(() -> ModuleManager2.removeComponent(proxy));
            return;
        });
        wrapper2.add(new ShapeBody(6.0, 0.0, 170.0, 0.0, flavorText), new Object[0]);
        this.setEnabled(true);
    }

    /**
     * Opens the item selector for entry and applies the result. Closing the selector without a
     * pick also arrives here as a null choice, through createItemSelecterPopup's close handler.
     */
    protected void createItemFilterItemSelectorPopup(final Component2 target, final Project project, final EntityNode entry, @Nullable final Runnable onSelect) {
        this.createItemSelecterPopup(target, entry, selectedItem -> {
            // A null choice for a ConfigBinding removes the whole binding from the project instead
            // of emptying it. The inventory area then drops the filters that belonged to that
            // binding.
            if (entry instanceof ConfigBinding && selectedItem == null) {
                final ConfigBinding binding = (ConfigBinding)entry;
                project.removeBinding(binding);
                this.selectionHandler.removeFilters(binding);
            }
            else {
                // The choice, which may be null, is loaded into the entry's state. setParent is
                // then called with the entry's current parent, so whatever setParent does runs
                // again without changing the parent.
                entry.getState().load(selectedItem);
                entry.setParent(entry.getParent());
                // The optional callback runs after the state has been loaded, so it sees the new
                // value.
                if (onSelect != null) {
                    onSelect.run();
                }
                // A null choice only updates the entry. A non-null choice whose key differs from
                // defaultOrder's key opens a cancellable slot-edit popup. A matching key does
                // nothing here, because createItemSelecterPopup opens the filter selector for that
                // case.
                if (selectedItem == null) {
                    entry.update();
                }
                else if (!CallSiteLinker5.defaultOrder.getKey().equals(selectedItem.getKey())) {
                    this.createSlotEditPopup(target, project, entry, true);
                }
            }
            // The target is refreshed in every branch, including a binding removal, when it is a
            // BaseModule.
            if (target instanceof BaseModule) {
                ((BaseModule)target).update();
            }
        });
    }

    /**
     * Finishes editing: it fixes up the title of the pending project and leaves the editor. Both
     * the close button and a confirmed delete end here.
     */
    private void commitPending() {
        final Project editing = this.pending.listener;
        // A title that is blank after trimming, such as three spaces, is replaced through
        // generateTitle before the editor is left.
        if (editing.getTitle().trim().isEmpty()) {
            editing.generateTitle();
        }
        ModuleManager2.instance.switchTo(ModuleManager2.idleGroup);
    }

    /**
     * Shows a PopupRequest for one entry beside target. The cancellable flag decides whether Done
     * commits the entry's changes; the optional Clear button sends the user back to the item
     * selector.
     */
    public void createSlotEditPopup(final Component2 target, final Project parent, final EntityNode entry, final boolean cancellable) {
        // The handlers are created before the popup exists, so they read it through this holder.
        // The holder is filled right after addComponent returns.
        final AtomicReference<ProxyWidget> proxyWidget = new AtomicReference<ProxyWidget>();
        final PopupRequest view = new PopupRequest(parent, entry, cancellable);
        // Done hands its work to ModuleManager2.taskExecutor. Only a non-cancellable popup updates
        // the entry, and for a ConfigBinding it also removes the binding and rebuilds the editor
        // from pending. In both cases the popup is removed at the end.
        view.getDoneButton().setOnPress(() -> {
            ModuleManager2.taskExecutor.execute(() -> {
                if (!cancellable) {
                    entry.update();
                    if (entry instanceof ConfigBinding) {
                        parent.removeBinding((ConfigBinding)entry);
                        this.rebuildFromPending(this.pending);
                    }
                }
                ModuleManager2.removeComponent((ProxyWidget)proxyWidget.get());
                return;
            });
            return;
        });
        // getClearButton can return null, and in that case no Clear handler is attached.
        if (view.getClearButton() != null) {
            view.getClearButton().setOnClick(() -> {
                // The state is emptied only when the view asks for it. The popup then closes, the
                // item selector reopens for the same entry with no callback, and the target is
                // refreshed.
                if (view.shouldClearFilter()) {
                    entry.getState().load(null);
                }
                ModuleManager2.removeComponent((ProxyWidget)proxyWidget.get());
                this.createItemFilterItemSelectorPopup(target, parent, entry, null);
                if (target instanceof BaseModule) {
                    ((BaseModule)target).update();
                }
                return;
            });
        }
        // The popup is attached to target, with automatic placement and dragging turned off, and
        // is then placed through place(this, popup).
        final Callout popup = ModuleManager2.addComponent(target, view, Callout.class);
        proxyWidget.set(popup);
        popup.setAutoPlace(false);
        popup.setDraggable(false);
        popup.place(this, popup);
    }

    /**
     * Shows a single-choice FilterMenu, the false flag and an empty list, and forwards the pick to
     * onComplete. It also chains into the filter selector when the pick matches the default order.
     */
    private void createItemSelecterPopup(final Component2 target, final EntityNode node, final Consumer<@Nullable Attributes<String, SymbolRef>> onComplete) {
        final AtomicReference<ProxyWidget> proxyWidget = new AtomicReference<ProxyWidget>();
        final FilterMenu menu = new FilterMenu(node, false, null, Collections.emptyList(), selectedItemName -> {
            // The popup is removed before onComplete runs, so a popup that onComplete opens, such
            // as the slot-edit popup, is not closed along with it.
            ModuleManager2.removeComponent(proxyWidget.get());
            onComplete.accept(selectedItemName);
            // Only a non-null pick whose key equals defaultOrder's key goes on to the filter
            // selector, and it opens after onComplete has already handled the pick.
            if (selectedItemName == null || !CallSiteLinker5.defaultOrder.getKey().equals(selectedItemName.getKey())) {
                return;
            }
            else {
                this.createFilterSelectorPopup(target, node);
                return;
            }
        });
        final Callout popup = ModuleManager2.addComponent(target, menu, Callout.class);
        proxyWidget.set(popup);
        // Closing the popup without a pick reports null to onComplete. For a ConfigBinding entry,
        // that null makes createItemFilterItemSelectorPopup remove the binding.
        popup.setOnClose((Runnable) () -> onComplete.accept(null));
        popup.setAutoPlace(false);
        popup.setDraggable(false);
        popup.place(this, popup);
    }

    /**
     * Builds a rule view from the picks in a multi-choice FilterMenu. Each pick adds a condition
     * to one fresh group, and each toggle removes the matching condition.
     */
    private void createFilterSelectorPopup(final Component2 target, final EntityNode node) {
        final RuleGroup2 group = new RuleGroup2();
        // The view's flag is true only for ConfigBinding nodes. The view gets a single page built
        // from the one group, so every condition lands in that group.
        final Project2 view = new Project2(node instanceof ConfigBinding);
        view.addPage(RuleSet.builder().add(group).build());
        final FilterMenu menu = new FilterMenu(node, true, null, Collections.emptyList(), attrs -> {
            // The node is moved onto the new view only when the first condition arrives. If
            // nothing is picked, it keeps its old parent; later picks only add conditions.
            if (group.getConditions().isEmpty()) {
                node.setParent(view);
            }
            group.addCondition(attrs);
            return;
        });
        menu.setOnToggle((Consumer<Attributes<String, SymbolRef>>)(symbolRef -> {
            // Conditions are looked up by the pick's key or, when the key is null, by the name of
            // its value. A toggle with no matching condition changes nothing.
            final String symbolName = (symbolRef.getKey() != null) ? symbolRef.getKey() : symbolRef.getValue().getName();
            final TextValue selectedField = group.findCondition(symbolName);
            if (selectedField == null) {
                return;
            }
            else {
                group.removeCondition(selectedField);
                return;
            }
        }));
        // No reference to this popup is kept, and neither handler closes it.
        final Callout popup = ModuleManager2.addComponent(target, menu, Callout.class);
        popup.setAutoPlace(false);
        popup.setDraggable(false);
        popup.place(this, popup);
    }

    /**
     * Rebuilds the layout from a stored PendingTask. This works because setManagedInventory clears
     * the panel before refilling it.
     */
    private void rebuildFromPending(final PendingTask pending) {
        this.setManagedInventory(pending.owner, pending.listener, pending.task);
    }

    @Override
    public String getTitle() {
        // The title is a decoded constant, produced the same way as the widget labels.
        return decodeString19(6383, 302775501913872L);
    }

    /**
     * Swaps visibility from the StateManager module back to this editor. Both modules are looked
     * up in ModuleManager2.
     */
    public static void markRefreshed() {
        final InventoryEditor node = ModuleManager2.getModule(InventoryEditor.class);
        ModuleManager2.getModule(StateManager.class).setVisible(false);
        node.setVisible(true);
    }

    /**
     * StateManager is opened with the given arguments and its own current state before the swap,
     * so it is ready when it becomes visible and this editor hides.
     */
    public static void applySettings(final EntityNode renderer, final Project2 input, final Project2 output, final boolean anchor) {
        final InventoryEditor node = ModuleManager2.getModule(InventoryEditor.class);
        final StateManager animation = ModuleManager2.getModule(StateManager.class);
        animation.open(renderer, input, output, anchor, animation.getState());
        node.setVisible(false);
        animation.setVisible(true);
    }

    public static int[] getSeed() {
        return InventoryEditor.seed;
    }

    public static void setSeed(final int[] seed) {
        InventoryEditor.seed = seed;
    }
    /**
     * Decoded text for each of the five slots. A slot stays null until decodeStringSlot fills it,
     * and a filled slot is never decoded again.
     */
    private static final String[] decodedStrings = new String[5];
    /**
     * Each slot holds a String while it is unresolved and is replaced by the Class, Field or
     * Method the first time a resolver succeeds. The resolvers treat any non-String entry as
     * already resolved.
     */
    private static final Object[] resolvedCache9 = new Object[5];

    /**
     * The generic T is inferred as an unchecked type, so any Throwable, checked or not, is
     * rethrown unchanged without being declared. The return type lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    // Entry format: owner class id, field name and field type id, separated by '\b'.
    private static Field resolveField82(final long p) {
        // Makes sure the slot's text is decoded. A Field already cached in the slot skips the
        // parsing below.
        final int decodedIdx = decodeStringSlot(p);
        Object resolved = InventoryEditor.resolvedCache9[decodedIdx];
        if (resolved instanceof String) {
            final String s = InventoryEditor.decodedStrings[decodedIdx];
            final char sep = '\b';
            int idx = s.indexOf(sep);
            // Ids are base-36 numbers, for example "z" is 35 and "10" is 36. Each id is resolved
            // into a class through its own slot.
            final Class cOwner = resolveClass74(Long.parseLong(s.substring(0, idx), 36));
            final int prev = ++idx;
            idx = s.indexOf(sep, prev);
            final String fName = s.substring(prev, idx);
            final int prev2 = ++idx;
            final Class cType = resolveClass74(Long.parseLong(s.substring(prev2), 36));
            Class cCurrent = cOwner;
            // The search starts at the owner class and walks up its superclasses. At each level it
            // checks the level's own fields and then, depth-first, its interfaces.
            while (true) {
                // Both the name and the exact type must match, so a field with the same name but
                // another type is skipped.
                final Field caller = findDeclaredField73(cCurrent, fName, cType);
                if (caller != null) {
                    resolved = caller;
                    // The Field replaces the String in the slot, so the next call for the same
                    // slot returns the cached Field directly.
                    InventoryEditor.resolvedCache9[decodedIdx] = resolved;
                    return (Field)resolved;
                }
                final Class[] faces = cCurrent.getInterfaces();
                if (faces != null) {
                    for (int i = 0; i < faces.length; ++i) {
                        final Field field = findInheritedField10(faces[i], fName, cType);
                        if (field != null) {
                            resolved = field;
                            InventoryEditor.resolvedCache9[decodedIdx] = resolved;
                            return (Field)resolved;
                        }
                    }
                }
                // The walk ends after java.lang.Object has been searched.
                if (cCurrent.getName().equals("java.lang.Object")) {
                    break;
                }
                cCurrent = cCurrent.getSuperclass();
                // When getSuperclass returns null, the walk continues from a class resolved from a
                // fixed packed value instead.
                if (cCurrent == null) {
                    cCurrent = resolveClass74(235808706502649L);
                }
            }
            // The slot still holds its String when this is thrown, so a later call parses and
            // searches again.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(cOwner.getName()).append(' ').append(cType.getName()).append(' ').append(fName);
            throw new RuntimeException(sb.toString());
        }
        return (Field)resolved;
    }

    /**
     * Despite the parameter names, field is the class searched, type is the wanted name and caller
     * is the wanted exact field type. Only fields declared by that class are checked.
     */
    private static Field findDeclaredField73(final Class field, final String type, final Class caller) {
        final Field[] f1 = field.getDeclaredFields();
        for (int y = 0; y < f1.length; ++y) {
            if (f1[y].getName().equals(type) && f1[y].getType() == caller) {
                return f1[y];
            }
        }
        return null;
    }

    /**
     * field is the class searched, type the method name, caller the exact return type, y the
     * parameter count and f1 the parameter types. Every type is compared by identity, so a subtype
     * or supertype never matches.
     */
    private static Method findDeclaredMethod70(final Class field, final String type, final Class caller, final int y, final Class[] f1) {
        final Method[] m3 = field.getDeclaredMethods();
        for (int i = 0; i < m3.length; ++i) {
            if (m3[i].getName().equals(type) && m3[i].getReturnType() == caller) {
                final Class[] ptypes = m3[i].getParameterTypes();
                if (ptypes.length == y) {
                    boolean ok = true;
                    for (int j = 0; j < y; ++j) {
                        if (ptypes[j] != f1[j]) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) {
                        return m3[i];
                    }
                }
            }
        }
        return null;
    }

    private static MethodHandle resolveHandle52(final MethodHandles.Lookup caller, final MutableCallSite insertedCs, final String name, final MethodType type, final long p) {
        Field field = null;
        Method method = null;
        final char kind = name.charAt(0);
        MethodHandle mh = null;
        try {
            block17: {
                if (kind != '\u00c1' && kind != '\u00ff' && kind != 'G' && kind != 'j') {
                    method = resolveMethod82(p);
                    final Class declClass = method.getDeclaringClass();
                    final String mName = method.getName();
                    final MethodType sig = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                    if (kind == 'U') {
                        mh = caller.findVirtual(declClass, mName, sig);
                        break block17;
                    }
                    if (kind == '\u00aa') {
                        mh = caller.findStatic(declClass, mName, sig);
                        break block17;
                    }
                    mh = caller.findSpecial(declClass, mName, sig, declClass);
                    break block17;
                }
                else {
                    field = resolveField82(p);
                    final Class fClass = field.getDeclaringClass();
                    final String fName = field.getName();
                    final Class fType = field.getType();
                    if (kind == 'G') {
                        mh = caller.findGetter(fClass, fName, fType);
                        break block17;
                    }
                    if (kind == '\u00c1') {
                        mh = caller.findSetter(fClass, fName, fType);
                        break block17;
                    }
                    if (kind == '\u00ff') {
                        mh = caller.findStaticGetter(fClass, fName, fType);
                        break block17;
                    }
                    mh = caller.findStaticSetter(fClass, fName, fType);
                    break block17;
                }
            }
            // An ignored long is inserted as the last parameter, so the handle accepts the
            // trailing packed value that every call site passes. For a site typed
            // (int,long)String, the long lands at index 1.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (Exception e3) {
            // Any lookup failure becomes a RuntimeException that names the exception class, the
            // member found so far, or " null " when none was found, and the original message.
            throw new RuntimeException(new StringBuilder().append(e3.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(e3.toString()).toString());
        }
    }

    /**
     * Depth-first search: the class's own fields first, then each interface and that interface's
     * interfaces in declaration order. It returns the first field that matches.
     */
    private static Field findInheritedField10(final Class owner, final String name, final Class type) {
        final Field field = findDeclaredField73(owner, name, type);
        if (field != null) {
            return field;
        }
        final Class[] faces = owner.getInterfaces();
        if (faces != null) {
            for (int i = 0; i < faces.length; ++i) {
                final Field inherited = findInheritedField10(faces[i], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findInheritedField10, but for methods with an exact return type
     * and exact parameter types.
     */
    private static Method findInheritedMethod(final Class owner, final String name, final Class returnType, final int count, final Class[] parameterTypes) {
        final Method method = findDeclaredMethod70(owner, name, returnType, count, parameterTypes);
        if (method != null) {
            return method;
        }
        final Class[] faces = owner.getInterfaces();
        if (faces != null) {
            for (int i = 0; i < faces.length; ++i) {
                final Method inherited = findInheritedMethod(faces[i], name, returnType, count, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    // Entry format: owner class id, method name, parameter type ids and return type id, separated by '\b'.
    private static Method resolveMethod82(final long p) {
        // The method-form entry is parsed only while the slot still holds a String; afterwards the
        // cached Method is returned.
        final int decodedIdx = decodeStringSlot(p);
        final Object resolved = InventoryEditor.resolvedCache9[decodedIdx];
        if (resolved instanceof String) {
            final String s = InventoryEditor.decodedStrings[decodedIdx];
            int idx = s.indexOf(8);
            final Class cOwner = resolveClass74(Long.parseLong(s.substring(0, idx), 36));
            idx++;
            final int nameEnd = s.indexOf(8, idx);
            final String mName = s.substring(idx, nameEnd);
            // Every type id, including the last one, must be followed by '\b', and the last id is
            // the return type. For example, "…name\bA\bR\b" has two separators after the name,
            // giving typeCount 2 and paramCount 1.
            int typeCount = -1;
            int cursor = nameEnd;
            do {
                typeCount++;
                cursor++;
            } while ((cursor = s.indexOf(8, cursor)) > -1);
            final int paramCount = typeCount - 1;
            final Class[] paramTypes = new Class[paramCount];
            Class cReturn = null;
            int start = nameEnd + 1;
            // Every id is resolved in order, and cReturn ends up holding the last one. Only the
            // first paramCount ids go into paramTypes.
            for (int i = 0; i < typeCount; i++) {
                final int end = s.indexOf(8, start);
                cReturn = resolveClass74(Long.parseLong(s.substring(start, end), 36));
                if (i < paramCount) {
                    paramTypes[i] = cReturn;
                }
                start = end + 1;
            }
            // First pass: only methods declared on the owner and its superclasses are checked,
            // starting with the owner.
            Class cCurrent = cOwner;
            while (true) {
                final Method method = findDeclaredMethod70(cCurrent, mName, cReturn, paramCount, paramTypes);
                if (method != null) {
                    InventoryEditor.resolvedCache9[decodedIdx] = method;
                    return method;
                }
                if (cCurrent.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass resolves the class from the fixed packed value, but the first
                // pass stops there without using it.
                if ((cCurrent = cCurrent.getSuperclass()) == null) {
                    resolveClass74(235808706502649L);
                    break;
                }
            }
            // Second pass: the interfaces of each class in the superclass chain, each searched
            // depth-first.
            Class cSearch = cOwner;
            while (true) {
                final Class[] faces = cSearch.getInterfaces();
                if (faces != null) {
                    for (int i = 0; i < faces.length; i++) {
                        final Method method = findInheritedMethod(faces[i], mName, cReturn, paramCount, paramTypes);
                        if (method != null) {
                            InventoryEditor.resolvedCache9[decodedIdx] = method;
                            return method;
                        }
                    }
                }
                if (cSearch.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cSearch = cSearch.getSuperclass()) == null) {
                    cSearch = resolveClass74(235808706502649L);
                }
            }
            // The slot keeps its String when this is thrown. The message lists the owner, return
            // type, name and parameter types.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(cOwner.getName()).append(' ').append(cReturn.getName()).append(' ')
                    .append(mName).append('(');
            int i = 0;
            while (i < paramCount) {
                sb.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)resolved;
    }

    /**
     * The text decoded for the slot is loaded with Class.forName, and the result replaces the
     * String in the cache. Any failure becomes a RuntimeException that carries only the
     * exception's text.
     */
    private static Class resolveClass74(final long p) {
        final int decodedIdx = decodeStringSlot(p);
        final Object resolved = InventoryEditor.resolvedCache9[decodedIdx];
        Class c;
        try {
            if (resolved instanceof String) {
                c = Class.forName(InventoryEditor.decodedStrings[decodedIdx]);
                InventoryEditor.resolvedCache9[decodedIdx] = c;
                return c;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // A non-String entry is returned as it is. Slot 1 starts as int.class, so it resolves
        // without any lookup.
        c = (Class)resolved;
        return c;
    }

    /**
     * Runs on the first call through a site linked by bootstrap. It resolves the real member,
     * relinks the site, then completes the current call.
     */
    private static Object dispatch(final MethodHandles.Lookup caller, final MutableCallSite site, final String name, final MethodType type, final Object[] args) {
        try {
            // The last argument of every call through a site is the packed long that selects the
            // member.
            final MethodHandle mh = resolveHandle52(caller, site, name, type, ((Long)args[args.length - 1]).longValue());
            // After relinking, later calls go straight to the resolved handle and never reach
            // dispatch again.
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // The current call's arguments are spread back out, trailing long included, which the
            // handle then ignores.
            return (Object)mh.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Creates a MutableCallSite whose first target is dispatch. The caller, the site, the name and
     * the type are fixed in front, and the call's own arguments are collected into an Object[].
     */
    private static CallSite bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            // explicitCastArguments makes the composed handle's type equal the site type. The
            // site's target must keep that type, or setTarget fails.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type), type));
            return site;
        }
        catch (Exception e) {
            // A linking failure is wrapped with the name and type of the site.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    static {
        // The two arrays are declared above this block, so they already exist when initStrings
        // fills them.
        initStrings();
        if (getSeed() != null) {
            setSeed(new int[1]);
        }
    }

    /**
     * Sets the starting contents of the slots. Slots 0, 2, 3 and 4 start as Strings and are
     * treated as unresolved; slot 1 starts as int.class with its text filled in.
     */
    private static void initStrings() {
        final Object[] cache = InventoryEditor.resolvedCache9;
        cache[0] = "";
        cache[1] = int.class;
        InventoryEditor.decodedStrings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Decodes the slot's cached string once, using a key derived from the given value.
    private static int decodeStringSlot(final long p) {
        // The slot index is the top 18 bits of p, so p = 2L << 46 selects slot 2. Any valid p must
        // map to 0 through 4.
        final int requestedSlot = (int)(p >>> 46);
        String raw = InventoryEditor.decodedStrings[requestedSlot];
        if (raw != null) {
            return requestedSlot;
        }
        // Only a slot whose cache entry is still a String is decoded. A slot that is already
        // resolved returns without touching decodedStrings.
        final Object resolved = InventoryEditor.resolvedCache9[requestedSlot];
        if (resolved instanceof String) {
            raw = (String)resolved;
        }
        else {
            return requestedSlot;
        }
        // Bits 42 to 47 pick one of 64 entries. Entries 0 to 62 are listed, and 63 falls through
        // to the default.
        final int keyIdx = (int)(p >>> 42 & 0x3FL);
        int key = 0;
        switch (keyIdx) {
            case 0: {
                key = 47;
                break;
            }
            case 1: {
                key = 61;
                break;
            }
            case 2: {
                key = 8;
                break;
            }
            case 3: {
                key = 21;
                break;
            }
            case 4: {
                key = 45;
                break;
            }
            case 5: {
                key = 14;
                break;
            }
            case 6: {
                key = 33;
                break;
            }
            case 7: {
                key = 50;
                break;
            }
            case 8: {
                key = 28;
                break;
            }
            case 9: {
                key = 11;
                break;
            }
            case 10: {
                key = 37;
                break;
            }
            case 11: {
                key = 18;
                break;
            }
            case 12: {
                key = 9;
                break;
            }
            case 13: {
                key = 23;
                break;
            }
            case 14: {
                key = 35;
                break;
            }
            case 15: {
                key = 15;
                break;
            }
            case 16: {
                key = 53;
                break;
            }
            case 17: {
                key = 63;
                break;
            }
            case 18: {
                key = 43;
                break;
            }
            case 19: {
                key = 40;
                break;
            }
            case 20: {
                key = 31;
                break;
            }
            case 21: {
                key = 0;
                break;
            }
            case 22: {
                key = 55;
                break;
            }
            case 23: {
                key = 22;
                break;
            }
            case 24: {
                key = 4;
                break;
            }
            case 25: {
                key = 24;
                break;
            }
            case 26: {
                key = 19;
                break;
            }
            case 27: {
                key = 27;
                break;
            }
            case 28: {
                key = 13;
                break;
            }
            case 29: {
                key = 56;
                break;
            }
            case 30: {
                key = 60;
                break;
            }
            case 31: {
                key = 39;
                break;
            }
            case 32: {
                key = 51;
                break;
            }
            case 33: {
                key = 59;
                break;
            }
            case 34: {
                key = 32;
                break;
            }
            case 35: {
                key = 46;
                break;
            }
            case 36: {
                key = 16;
                break;
            }
            case 37: {
                key = 29;
                break;
            }
            case 38: {
                key = 54;
                break;
            }
            case 39: {
                key = 6;
                break;
            }
            case 40: {
                key = 25;
                break;
            }
            case 41: {
                key = 52;
                break;
            }
            case 42: {
                key = 48;
                break;
            }
            case 43: {
                key = 57;
                break;
            }
            case 44: {
                key = 49;
                break;
            }
            case 45: {
                key = 26;
                break;
            }
            case 46: {
                key = 38;
                break;
            }
            case 47: {
                key = 58;
                break;
            }
            case 48: {
                key = 1;
                break;
            }
            case 49: {
                key = 34;
                break;
            }
            case 50: {
                key = 62;
                break;
            }
            case 51: {
                key = 20;
                break;
            }
            case 52: {
                key = 44;
                break;
            }
            case 53: {
                key = 17;
                break;
            }
            case 54: {
                key = 2;
                break;
            }
            case 55: {
                key = 30;
                break;
            }
            case 56: {
                key = 10;
                break;
            }
            case 57: {
                key = 36;
                break;
            }
            case 58: {
                key = 42;
                break;
            }
            case 59: {
                key = 5;
                break;
            }
            case 60: {
                key = 41;
                break;
            }
            case 61: {
                key = 7;
                break;
            }
            case 62: {
                key = 3;
                break;
            }
            default: {
                key = 12;
                break;
            }
        }
        // Six 7-bit groups are taken from the low 42 bits, from bits 35–41 down to bits 0–6. Each
        // group has the table key subtracted, wrapped into 0..127; for example, 10 with key 47
        // gives -37, then 91.
        final int[] ki = new int[6];
        for (int i = 0; i < 6; ++i) {
            final int k = (int)(p >>> 7 * (5 - i) & 0x7FL) - key;
            ki[i] = ((k < 0) ? (k + 128) : k);
        }
        final char[] raw_chars = raw.toCharArray();
        // Characters are XORed with the six values in turn, so the seventh character reuses the
        // first value. Decoding stops at the first value that is zero, leaving later characters as
        // they are.
        for (int j = 0; j < raw_chars.length; ++j) {
            final int kn = ki[j % ki.length];
            if (kn == 0) {
                break;
            }
            final char[] array = raw_chars;
            final int n = j;
            array[n] ^= (char)kn;
        }
        raw = new String(raw_chars);
        // The decoded text is cached, so the early return above handles every later request for
        // this slot.
        InventoryEditor.decodedStrings[requestedSlot] = raw;
        return requestedSlot;
    }

    /**
     * Returns the string for siteId and key through a call site kept in cell 0. The site is linked
     * once through bootstrapHandle and the decodeType signature; a LinkageError is cached too, so
     * later calls rethrow it.
     */
    private static String decodeString0(int siteId, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The String cast and the int and long arguments make this call's type exactly
            // (int,long)String, which invokeExact requires.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            // Whatever the site throws passes through unchanged, whether it is checked or
            // unchecked.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up, in cell 1, a static method of this class with the bootstrapType signature. A
     * reflective failure is turned into the matching LinkageError and cached, so each later call
     * throws it again.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InventoryEditor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature for a bootstrap method: a lookup, a name and a MethodType, returning a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Signature shared by all the decodeString sites: an int and a long, returning a String.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decodeString0, but the site is kept in cell 2.
     */
    private static String decodeString1(int siteId, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 3.
     */
    private static String decodeString2(int siteId, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 4.
     */
    private static String decodeString3(int siteId, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 5.
     */
    private static String decodeString4(int siteId, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 6.
     */
    private static String decodeString5(int siteId, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 7.
     */
    private static String decodeString6(int siteId, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 8.
     */
    private static String decodeString7(int siteId, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 9.
     */
    private static String decodeString8(int siteId, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 10.
     */
    private static String decodeString9(int siteId, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 11.
     */
    private static String decodeString10(int siteId, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 12.
     */
    private static String decodeString11(int siteId, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 13.
     */
    private static String decodeString12(int siteId, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 14.
     */
    private static String decodeString13(int siteId, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 15.
     */
    private static String decodeString14(int siteId, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 16.
     */
    private static String decodeString15(int siteId, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Kept in cell 17. This is the handle that bootstrap binds as the first target of each site,
     * with the dispatchType signature.
     */
    private static MethodHandle dispatchHandle() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, MethodHandles.lookup().findStatic(InventoryEditor.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(17, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature of dispatch: a lookup, the site, a name, a type and the collected arguments,
     * returning Object.
     */
    private static MethodType dispatchType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same as decodeString0, but the site is kept in cell 18.
     */
    private static String decodeString16(int siteId, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 19.
     */
    private static String decodeString17(int siteId, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 20.
     */
    private static String decodeString18(int siteId, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0, but the site is kept in cell 21.
     */
    private static String decodeString19(int siteId, long key) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. The instances are
     * shared through cells, one cell per accessor.
     */
    private static final class Linkage {
        /**
         * Twenty-two cells: 0 and 2 to 16 and 18 to 21 for the string sites, 1 for the bootstrap
         * handle and 17 for the dispatch handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first result into an empty cell, and every caller then reads
         * the cell back. Threads that link at the same time therefore all use the same Linkage.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is thrown again on every read, so a cell that failed once keeps failing
         * the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[0] is the lookup, [1] the name and [2] the MethodType. The bootstrap must
         * return a CallSite whose target has exactly that type.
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
         * Requires a bootstrap that takes at least two parameters with a Lookup first. Its result
         * is passed through an identity handle for the class in arguments[2].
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
         * A LinkageError cause is returned as it is. Otherwise the default
         * IncompatibleClassChangeError is replaced when the exception is an access, missing-method
         * or missing-field one, and only the last matching check takes effect.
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
            // The original cause, or the exception itself when it has none, becomes the cause of
            // the new error.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as InventoryEditor.rethrow, used by every decodeString method.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
