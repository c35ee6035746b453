/*
 * Builds an editor panel for one rule model owned by a RuleSet controller. rebuild clears the
 * panel and adds a category dropdown, then rows chosen by the model's runtime type, then an add
 * button and a remove button. Dropdown and key handlers write straight into the model, and most of
 * them call rebuild so the visible rows follow the new state. Titles come from the linkStringN
 * helpers, each of which lazily creates a MutableCallSite through bootstrap and keeps it, or its
 * linkage error, in a write-once CallSiteLinkage cell. Reflective descriptors sit XOR-masked in
 * classNames and constantCache; resolveStringSlot unmasks them on first use, and the resolved
 * Class, Field or Method objects replace the strings in constantCache.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

/**
 * The constructor fixes the panel's size bounds, and every visible row is produced by rebuild
 * rather than kept between rebuilds.
 */
class ValueEditorPanel extends BoundedValue {
    /**
     * Unmasked descriptor text per slot, left null until resolveStringSlot fills it. The slot
     * index comes from the top bits of a key, so only keys naming slots 0 to 4 are usable.
     */
    private static final String[] classNames = new String[5];
    /**
     * Each slot holds either a masked String, meaning not yet resolved, or the resolved Class,
     * Field or Method that the resolvers store back in its place.
     */
    private static final Object[] constantCache = new Object[5];

    /**
     * Receives replaceRule on a category change, addRule from the add button and removeRule from
     * the remove button.
     */
    private final RuleSet controller;

    /**
     * Run after a rule is added or removed, so the owner can react to the changed rule set.
     */
    private final Runnable onDone;
    /**
     * Used only when the model is a RuleGroup2, where it is handed to the ListPanel.
     */
    private final EntityNode context;
    /**
     * Replaced on a category change or by setModel. An EmptyModel instance means no category has
     * been chosen yet.
     */
    private ObjectValue<?> model;

    static {
        // Must run before any resolver reads constantCache, because those methods treat a String
        // slot as unresolved.
        initStringTable();
    }

    /**
     * The given height becomes both the starting height and the upper bound, while the lower bound
     * is fixed at 15.
     */
    public ValueEditorPanel(double height, EntityNode context, RuleSet controller, ObjectValue<?> model, Runnable onDone) {
        super(height);
        this.setMaxBound(height);
        this.setMinBound(15.0);
        this.context = context;
        this.controller = controller;
        this.model = model;
        this.onDone = onDone;
        // The title is set before rebuild, because rebuild measures the title label's width when
        // it sizes the rows.
        this.getTitleLabel().setText(ValueEditorPanel.linkString0(712, 307233695304166L));
        this.setBackgroundVisible(false);
        // Runs last, so that context, controller, model and onDone are all set before the handlers
        // capture them.
        this.rebuild();
    }

    /**
     * Discards every child and re-adds them in a fixed order: spacer, category dropdown,
     * type-specific rows, add button, button row. Every call creates fresh widgets and handlers
     * that capture the current model, which is why the change handlers call it instead of patching
     * single rows.
     */
    private void rebuild() {
        this.clearChildren();
        this.addChild(new ResizablePanel(5.0, 0.0), new Object[0]);
        String categoryTitle = ValueEditorPanel.linkString1(713, 307233695304166L);
        // An EmptyModel shows no selected category. Any other model preselects its own type.
        ItemCategory category = this.model instanceof EmptyModel ? null : this.model.getType();
        FormField<ItemCategory> categoryField = this.createDropdown(categoryTitle, category, Labeler.forEnum(), Arrays.asList(ItemCategory.values()));
        // The factory of the chosen category makes a new model. replaceRule is called before
        // this.model is reassigned, so the controller still receives the old instance to locate.
        categoryField.setOnChange(() -> {
            ObjectValue<?> created = (ObjectValue<?>) ((ItemCategory) categoryField.getSelected()).getFactory().get();
            this.controller.replaceRule(this.model, created);
            this.model = created;
            this.rebuild();
        });
        this.addChild(categoryField, new Object[0]);
        // An EmptyModel gets a disabled placeholder dropdown with no options and a disabled text
        // panel. These keep the layout of a real rule while accepting no input.
        if (this.model instanceof EmptyModel) {
            FormField<String> placeholderField = this.createDropdown(ValueEditorPanel.linkString2(714, 307233695304166L), null, Labeler.forString(), Collections.emptyList());
            placeholderField.setDisabled(true);
            this.addChild(placeholderField, new Object[0]);
            ScalePanel scalePanel = new ScalePanel("", false, true);
            scalePanel.setDisabled(true);
            scalePanel.getLayout().setVisible(false);
            scalePanel.setBackgroundVisible(false);
            scalePanel.setShadowVisible(false);
            scalePanel.setMargin(0.0);
            scalePanel.setCornerRadius(0.0f);
            scalePanel.setBorderWidth(0.0f);
            scalePanel.getBorder().setVisible(false);
            scalePanel.setTextColor(Palette.TEXT);
            // The text width is the panel width minus the title width minus 37.5. For example, a
            // 300-wide panel with an 80-wide title gives 300 - 80 - 17.5 - 20 = 202.5.
            scalePanel.setWidth(this.getWidth() - this.getTitleLabel().getWidth() - 17.5 - 20.0);
            scalePanel.setHeight(15.0);
            scalePanel.setHoverEffect(true);
            this.addChild(scalePanel, new Object[0]);
        } else {
            // the comparison row is hidden once a "has" check is selected
            boolean showComparison = true;
            // The type checks below are independent ifs, so a model that matches several of these
            // types gets each matching set of rows stacked in this order.
            if (this.model instanceof EnchantmentPredicate) {
                EnchantmentPredicate filteredItemData = (EnchantmentPredicate)this.model;
                FormField<MatchMode> modeField = this.createDropdown(ValueEditorPanel.linkString3(715, 307233695304166L), filteredItemData.getMatchMode(), Labeler.forEnum(), MatchMode.VALUES);
                // Rebuilds because the match mode decides whether the comparison row exists.
                modeField.setOnChange(() -> {
                    filteredItemData.setMatchMode((MatchMode)modeField.getSelected());
                    this.rebuild();
                });
                modeField.setLabelWidth(30.0);
                this.addChild(modeField, new Object[0]);
                // Offers one name per ModeAccessor entry that is not excluded, taken from
                // labelFor(1) with its last two characters dropped. A 10-character label, for
                // example, becomes its first 8 characters.
                ArrayList<String> list = new ArrayList<String>();
                for (ModeAccessor entry : ModeAccessor.values()) {
                    if (entry.isExcluded()) continue;
                    String label = entry.labelFor(1);
                    list.add(label.substring(0, label.length() - 2));
                }
                // Sorted without regard to case, so the order does not depend on capitalisation.
                list.sort(String::compareToIgnoreCase);
                FormField<String> nameField = this.createDropdown(ValueEditorPanel.linkString4(716, 307233695304166L), filteredItemData.getEnchantmentName(), Labeler.forString(), list);
                nameField.setLabelWidth(nameField.getLabelWidth() + 15.0);
                // No rebuild is needed here, since no other row depends on the chosen name.
                nameField.setOnChange(() -> {
                    filteredItemData.setEnchantmentName((String)nameField.getSelected());
                });
                this.addChild(nameField, new Object[0]);
                // A HAS check hides the comparison row, and the else-if chain below then tries the
                // ValueFilter and RuleGroup2 branches instead.
                if (filteredItemData.getMatchMode() == MatchMode.HAS) {
                    showComparison = false;
                }
            }
            if (this.model instanceof PotionEffectCondition) {
                PotionEffectCondition potionEffectCondition = (PotionEffectCondition)this.model;
                FormField<Presence> presenceField = this.createDropdown(ValueEditorPanel.linkString5(717, 307233695304166L), potionEffectCondition.getPresence(), Labeler.forEnum(), Presence.VALUES);
                // Rebuilds because presence decides whether the comparison row is shown.
                presenceField.setOnChange(() -> {
                    potionEffectCondition.setPresence((Presence)presenceField.getSelected());
                    this.rebuild();
                });
                presenceField.setLabelWidth(30.0);
                this.addChild(presenceField, new Object[0]);
                // The active entries are copied into a new ArrayList, so the sort below reorders
                // only this copy.
                ArrayList<ItemData> arrayList = new ArrayList<ItemData>(EntryRegistry.collectActiveEntries());
                arrayList.sort((first, second) -> first.getName().compareToIgnoreCase(second.getName()));
                // The labeler maps a null item to an empty label, which covers an effect that is
                // not yet set.
                FormField<ItemData> effectField = this.createDropdown(ValueEditorPanel.linkString6(718, 307233695304166L), potionEffectCondition.getEffect(), item -> {
                    return item != null ? item.getName() : "";
                }, arrayList);
                effectField.setLabelWidth(effectField.getLabelWidth() + 15.0);
                effectField.setOnChange(() -> {
                    // Only the selected item's short id is stored in the condition, not the
                    // ItemData itself.
                    potionEffectCondition.setEffectId(((ItemData)effectField.getSelected()).getShortId());
                });
                this.addChild(effectField, new Object[0]);
                if (potionEffectCondition.getPresence() == Presence.HAS) {
                    showComparison = false;
                }
            }
            if (this.model instanceof DurabilityCondition) {
                DurabilityCondition durabilityCondition = (DurabilityCondition)this.model;
                FormField<ValueUnit> unitField = this.createDropdown(ValueEditorPanel.linkString7(719, 307233695304166L), durabilityCondition.getUnit(), Labeler.forEnum(), ValueUnit.VALUES);
                // Rebuilds so that every row, including the comparison text from describe, is
                // recreated after the unit changes.
                unitField.setOnChange(() -> {
                    durabilityCondition.setUnit((ValueUnit)unitField.getSelected());
                    this.rebuild();
                });
                this.addChild(unitField, new Object[0]);
            }
            // Only a Condition that still shows its comparison takes this branch. A Condition with
            // a HAS check falls through to the later else-if checks.
            if (this.model instanceof Condition && showComparison) {
                Condition condition = (Condition)this.model;
                FormField<Comparison> comparisonField = this.createDropdown(ValueEditorPanel.linkString8(720, 307233695304166L), condition.getOperator(), Labeler.forEnum(), Comparison.VALUES);
                // Fixed label width, unlike the widths above that grow from the dropdown's
                // default.
                comparisonField.setLabelWidth(82.0);
                comparisonField.setOnChange(() -> {
                    condition.setOperator((Comparison)comparisonField.getSelected());
                    this.rebuild();
                });
                this.addChild(comparisonField, new Object[0]);
                ScalePanel scalePanel = new ScalePanel("", false, true);
                scalePanel.getLayout().setVisible(false);
                // Prefilled with the condition's own text form, so what the user edits starts from
                // the current value.
                scalePanel.setText(condition.describe());
                scalePanel.setBackgroundVisible(false);
                scalePanel.setShadowVisible(false);
                scalePanel.setMargin(0.0);
                scalePanel.setCornerRadius(0.0f);
                scalePanel.setBorderWidth(0.0f);
                scalePanel.getBorder().setVisible(false);
                scalePanel.setTextColor(Palette.TEXT);
                scalePanel.setWidth(this.getWidth() - this.getTitleLabel().getWidth() - 17.5 - 20.0);
                scalePanel.setHeight(15.0);
                scalePanel.setHoverEffect(true);
                // Every key event reparses the whole text. The condition therefore keeps its last
                // value that parsed, and only NumberFormatException is caught here.
                scalePanel.setKeyHandler((ch, keyCode) -> {
                    try {
                        condition.parse(scalePanel.getText());
                    }
                    catch (NumberFormatException numberFormatException) {
                        // input that cannot be parsed is ignored while typing
                    }
                });
                // Wrapped in a ShapeBody with the same leading 2.5 used by the other editor rows
                // below.
                this.addChild(new ShapeBody(2.5, 0.0, 0.0, 0.0, scalePanel), new Object[0]);
            } else if (this.model instanceof ValueFilter) {
                // Shows a match mode dropdown and a value editor whose form depends on whether the
                // mode holds many values.
                ValueFilter filter = (ValueFilter)this.model;
                FormField<MatchMode> modeField = this.createDropdown(ValueEditorPanel.linkString9(721, 307233695304166L), filter.getMatchMode(), Labeler.forEnum(), MatchMode.VALUES);
                // The label is widened by 25 beyond the dropdown's default.
                modeField.setLabelWidth(modeField.getLabelWidth() + 25.0);
                modeField.setOnChange(() -> {
                    filter.setMatchMode((MatchMode)modeField.getSelected());
                    this.rebuild();
                });
                this.addChild(modeField, new Object[0]);
                // Clicking an entry's button removes the value whose text equals the button's
                // text.
                ItemPanel entryList = new ItemPanel("", entry -> filter.removeValue(entry.getText()), this.getWidth() - this.getTitleLabel().getWidth() - 17.5 - 20.0, 15.0, false, true);
                // In multi-value mode the text box starts empty and each stored value becomes a
                // button. In single-value mode the box shows the first value, or nothing when
                // there are no values.
                if (filter.getMatchMode().isMultiValue()) {
                    entryList.getModel().setText("");
                    for (String value : (List<String>) filter.getValues()) {
                        entryList.addItem(new LabeledButton(value));
                    }
                } else {
                    entryList.getModel().setText(filter.getValues().isEmpty() ? "" : (String)filter.getValues().get(0));
                }
                entryList.setBackgroundVisible(false);
                entryList.getModel().setShadowVisible(false);
                entryList.setMargin(0.0);
                entryList.getModel().setCornerRadius(0.0f);
                entryList.getModel().setBorderWidth(0.0f);
                entryList.getModel().getBorder().setVisible(false);
                entryList.getModel().setTextColor(Palette.TEXT);
                // In single-value mode every key replaces the stored values with the box's current
                // text. In multi-value mode text is committed only on one key, as the comment
                // below states.
                entryList.getModel().setKeyHandler((ch, keyCode) -> {
                    if (!filter.getMatchMode().isMultiValue()) {
                        // Clearing before adding leaves exactly one value, even when the box is
                        // empty.
                        filter.clearValues();
                        filter.addValue(entryList.getModel().getText());
                        return;
                    }
                    // in multi-value mode the typed text is committed on key code 9
                    if (keyCode != 9) return;
                    // Trimmed, so text made only of spaces is discarded instead of being added as
                    // a value.
                    String text = entryList.getModel().getText().trim();
                    if (!text.isEmpty()) {
                        filter.addValue(text);
                        entryList.getModel().setText("");
                        // Rebuilds so the new value appears as a button and the emptied box is
                        // shown.
                        this.rebuild();
                    }
                });
                this.addChild(new ShapeBody(2.5, 0.0, 0.0, 0.0, entryList), new Object[0]);
            } else if (this.model instanceof RuleGroup2) {
                // A rule group gets a mode dropdown and a ListPanel showing each of its
                // conditions.
                RuleGroup2 ruleGroup = (RuleGroup2)this.model;
                FormField<MatchMode2> modeField = this.createDropdown(ValueEditorPanel.linkString10(722, 307233695304166L), ruleGroup.getMode(), Labeler.forEnum(), MatchMode2.VALUES);
                modeField.setLabelWidth(30.0);
                modeField.setOnChange(() -> {
                    ruleGroup.setMode((MatchMode2)modeField.getSelected());
                    this.rebuild();
                });
                this.addChild(modeField, new Object[0]);
                // The list is 36 narrower than the panel minus its title.
                ListPanel listPanel = new ListPanel(this.context, ruleGroup, this.getWidth() - this.getTitleLabel().getWidth() - 36.0);
                for (TextValue condition : ruleGroup.getConditions()) {
                    listPanel.showItem(condition);
                }
                listPanel.setMargin(0.0);
                this.addChild(new ShapeBody(2.5, 0.0, 0.0, 0.0, listPanel), new Object[0]);
                // The trailing spacer has the same width as the editor rows above it.
                this.addChild(new ResizablePanel(this.getWidth() - this.getTitleLabel().getWidth() - 17.5 - 20.0, 0.0), new Object[0]);
            } else {
                // Any other model type gets only a spacer of that same width in place of editor
                // rows.
                this.addChild(new ResizablePanel(this.getWidth() - this.getTitleLabel().getWidth() - 17.5 - 20.0, 0.0), new Object[0]);
            }
        }
        // This button adds another rule to the controller and leaves this panel's own model as it
        // is.
        ShapeNode shapeNode = new ShapeNode(ValueEditorPanel.linkString11(723, 307233695304166L), 0.65, Palette.ACCENT, Palette.ACCENT_HOVER, 58.0, 9.0);
        shapeNode.setHoverEffect(true);
        shapeNode.setTextColor(Color.WHITE);
        shapeNode.setShadowVisible(false);
        // Sized to its text plus 10 of padding.
        shapeNode.setWidth(shapeNode.getTextWidth() + 10.0);
        shapeNode.setOnClick(() -> {
            // A fresh EmptyModel is added first, then onDone runs so the owner sees the new rule.
            EmptyModel emptyModel = new EmptyModel();
            this.controller.addRule(emptyModel);
            this.onDone.run();
        });
        this.addChild(new ShapeBody(5.0, 0.0, 5.0, 0.0, shapeNode), new Object[0]);
        ShadowPainter buttonRow = new ShadowPainter(12.0, 12.0);
        // The remove button uses the danger colours instead of the surface colours it is built
        // with.
        BoxShape removeButton = new BoxShape(ValueEditorPanel.linkString12(724, 307233695304166L), 8.0, 8.0, 8.0, 8.0, Palette.SURFACE, Palette.SURFACE, null);
        removeButton.setFilled(true);
        removeButton.setHoverEffect(true);
        removeButton.setCornerRadius(4.0f);
        removeButton.setColors(Palette.DANGER, Palette.DANGER_HOVER);
        removeButton.setOnClick(() -> {
            // Runs on AppContext.taskExecutor, off the click handler. this.model is read when the
            // task runs, so a model swapped in between the click and the run is the one removed,
            // and onDone runs on the executor's thread.
            AppContext.taskExecutor.execute(() -> {
                this.controller.removeRule(this.model);
                this.onDone.run();
            });
        });
        buttonRow.addChild(new ShapeBody(6.0, 0.0, 3.0, 3.0, removeButton), new Object[0]);
        buttonRow.setBackgroundVisible(false);
        this.addChild(buttonRow, new Object[0]);
    }

    /**
     * Swaps the model and rebuilds without telling the controller, unlike the category dropdown,
     * which calls replaceRule.
     */
    public void setModel(ObjectValue<?> model) {
        this.model = model;
        this.rebuild();
    }

    /**
     * Builds a dropdown that cannot be typed into. It uses this panel's background colour and a
     * field width of 5 * 2 + 60 = 70. A null selected value leaves nothing selected.
     */
    private <T> FormField<T> createDropdown(String title, @Nullable T selected, Labeler<T> labeler, List<T> options) {
        // Created through the raw FormField type, so the generic types of labeler and options are
        // not checked at this call.
        FormField field = new FormField(title, labeler, options);
        field.setLabel(title);
        field.setSelected(selected);
        field.setEditable(false);
        field.setBackgroundColor(this.getBackgroundColor());
        field.setFieldWidth(5.0f * 2.0f + 60.0f);
        field.setBackgroundVisible(false);
        field.setHoverEffect(true);
        field.setMargin(0.0);
        return field;
    }

    /**
     * Fills all five constantCache slots. Slot 1 is the only one preset with both a Class object
     * and its classNames text, so resolveStringSlot and resolveClass return it without loading a
     * class.
     */
    private static void initStringTable() {
        Object[] objectArray = constantCache;
        int n = 0;
        objectArray[n] = "";
        n = 1;
        objectArray[n] = Integer.TYPE;
        ValueEditorPanel.classNames[n] = "java/lang/Integer";
        n = 2;
        objectArray[n] = "";
        n = 3;
        objectArray[n] = "";
        n = 4;
        objectArray[n] = "";
    }

    /**
     * Unmasks the slot's descriptor. If the slot still holds a String, it loads the class named by
     * classNames and caches it, so later calls return the cached object. A load failure becomes a
     * RuntimeException carrying only the message text.
     */
    private static Class resolveClass(long key) {
        int slot = ValueEditorPanel.resolveStringSlot(key);
        Object object = constantCache[slot];
        try {
            if (object instanceof String) {
                object = Class.forName(classNames[slot]);
                constantCache[slot] = object;
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (Class)object;
    }

    /**
     * Searches only the fields declared directly on owner, matching the exact name and the
     * identical type, and returns null when none matches.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        int index = 0;
        while (index < fields.length) {
            Field field = fields[index];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
            ++index;
        }
        return null;
    }

    /**
     * Tries owner's declared fields first, then each interface depth-first in declaration order.
     * Superclasses are not searched here, because resolveField walks them itself.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field field = ValueEditorPanel.findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
                Field inherited = ValueEditorPanel.findField(interfaces[index], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a slot whose descriptor is an owner key in base 36, a char-8 separator, the field
     * name, another char-8 separator and a type key in base 36. Each key is itself resolved
     * through resolveClass. The search covers each class on the superclass chain, first its
     * declared fields and then its interfaces, and the Field found is cached in the slot.
     */
    private static Field resolveField(long key) {
        int slot = ValueEditorPanel.resolveStringSlot(key);
        Object object = constantCache[slot];
        if (object instanceof String) {
            String descriptor = classNames[slot];
            // indexOf with the int 8 looks for the character with code 8, which separates the
            // descriptor's parts.
            int nameStart = descriptor.indexOf(8);
            // Keys are parsed in radix 36, so for example "z" gives 35 and "10" gives 36.
            Class owner = ValueEditorPanel.resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
            nameStart++;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String fieldName = descriptor.substring(nameStart, nameEnd);
            nameEnd++;
            Class fieldType = ValueEditorPanel.resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
            Class current = owner;
            while (true) {
                Field field = ValueEditorPanel.findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    ValueEditorPanel.constantCache[slot] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    int index = 0;
                    while (index < interfaces.length) {
                        field = ValueEditorPanel.findField(interfaces[index], fieldName, fieldType);
                        if (field != null) {
                            ValueEditorPanel.constantCache[slot] = field;
                            return field;
                        }
                        ++index;
                    }
                }
                // The Object check comes after Object's own members have been searched, so the
                // failure is reported only once the whole chain has been tried.
                if (current.getName().equals("java.lang.Object")) {
                    throw new RuntimeException("NoSuchFieldException in " + owner.getName() + " " + fieldType.getName() + " " + fieldName);
                }
                // When getSuperclass returns null, as it does for an interface, the search
                // continues from the class resolved through a fixed key instead of stopping.
                if ((current = current.getSuperclass()) != null) continue;
                current = ValueEditorPanel.resolveClass(269497996522263L);
            }
        }
        return (Field)object;
    }

    /**
     * Matches on name, identical return type, parameter count and each parameter type by identity.
     * Only methods declared directly on owner are considered.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        int index = 0;
        while (index < methods.length) {
            Method method = methods[index];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    int position = 0;
                    // Stops at the first mismatching parameter, so position equals parameterCount
                    // only when all of them match. A method with no parameters matches at once.
                    while (position < parameterCount && declaredTypes[position] == parameterTypes[position]) {
                        ++position;
                    }
                    if (position == parameterCount) {
                        return method;
                    }
                }
            }
            ++index;
        }
        return null;
    }

    /**
     * Tries owner's declared methods, then recurses through its interfaces depth-first.
     * Superclasses are searched by resolveMethod, not here.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = ValueEditorPanel.findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            int index = 0;
            while (index < interfaces.length) {
                method = ValueEditorPanel.findMethod(interfaces[index], name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    return method;
                }
                ++index;
            }
        }
        return null;
    }

    /**
     * The descriptor is an owner key, a char-8 separator, the name, a char-8 separator, and then
     * type keys that each end with char 8, where the last key is the return type. A first pass
     * searches declared methods up the superclass chain, and a second pass searches the interfaces
     * of each class on that chain.
     */
    private static Method resolveMethod(long key) {
        int slot = ValueEditorPanel.resolveStringSlot(key);
        Object object = constantCache[slot];
        if (object instanceof String) {
            String descriptor = classNames[slot];
            int nameStart = descriptor.indexOf(8);
            Class owner = ValueEditorPanel.resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
            nameStart++;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String methodName = descriptor.substring(nameStart, nameEnd);
            // counts the type entries after the name; the last one is the return type
            int typeCount = -1;
            int position = nameEnd;
            // Counts the separators after the name's own separator. For three ended type entries
            // the loop runs four times and typeCount ends at 3, which gives two parameters. Every
            // entry, the last one included, must end with char 8, or the parse below fails.
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            Class returnType = null;
            int typeStart = nameEnd + 1;
            for (int index = 0; index < typeCount; index++) {
                int typeEnd = descriptor.indexOf(8, typeStart);
                // Each resolved type passes through returnType in turn, so after the loop it holds
                // the last entry, which is the return type.
                returnType = ValueEditorPanel.resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
                if (index < parameterCount) {
                    parameterTypes[index] = returnType;
                }
                typeStart = typeEnd + 1;
            }
            Class current = owner;
            while (true) {
                Method method = ValueEditorPanel.findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    ValueEditorPanel.constantCache[slot] = method;
                    return method;
                }
                // The first pass ends after Object has been searched, or at a class whose
                // superclass is null.
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) == null) {
                    ValueEditorPanel.resolveClass(269497996522263L);
                    break;
                }
            }
            // The second pass starts again from owner, because interface methods were skipped by
            // the declared-method pass.
            current = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    int index = 0;
                    while (index < interfaces.length) {
                        Method method = ValueEditorPanel.findMethod(interfaces[index], methodName, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            ValueEditorPanel.constantCache[slot] = method;
                            return method;
                        }
                        ++index;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                current = ValueEditorPanel.resolveClass(269497996522263L);
            }
            StringBuffer stringBuffer = new StringBuffer();
            // The message lists the owner, the return type, the name and the comma-separated
            // parameter types, so the missing signature can be read in full.
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int index = 0;
            while (index < parameterCount) {
                stringBuffer.append(parameterTypes[index].getName());
                if (++index >= parameterCount) continue;
                stringBuffer.append(", ");
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)object;
    }

    // decodes the string of the slot named by the key on first use
    private static int resolveStringSlot(long key) {
        // The slot is the key's top 18 bits. Any value above 4 is outside both arrays.
        int slot = (int)(key >>> 46);
        // A slot that already has text is not unmasked a second time.
        if (classNames[slot] != null) {
            return slot;
        }
        Object encoded = constantCache[slot];
        // A slot already holding a resolved object has nothing left to unmask.
        if (!(encoded instanceof String)) {
            return slot;
        }
        // Six bits of the key, bits 42 to 47, choose an offset from this table, and the value 63
        // falls to the default.
        int offset = switch ((int)(key >>> 42 & 0x3FL)) {
            case 0 -> 34;
            case 1 -> 9;
            case 2 -> 57;
            case 3 -> 15;
            case 4 -> 21;
            case 5 -> 33;
            case 6 -> 46;
            case 7 -> 51;
            case 8 -> 3;
            case 9 -> 58;
            case 10 -> 41;
            case 11 -> 14;
            case 12 -> 45;
            case 13 -> 6;
            case 14 -> 60;
            case 15 -> 40;
            case 16 -> 23;
            case 17 -> 30;
            case 18 -> 43;
            case 19 -> 26;
            case 20 -> 56;
            case 21 -> 10;
            case 22 -> 39;
            case 23 -> 55;
            case 24 -> 31;
            case 25 -> 19;
            case 26 -> 53;
            case 27 -> 27;
            case 28 -> 35;
            case 29 -> 38;
            case 30 -> 22;
            case 31 -> 63;
            case 32 -> 13;
            case 33 -> 24;
            case 34 -> 20;
            case 35 -> 18;
            case 36 -> 52;
            case 37 -> 0;
            case 38 -> 28;
            case 39 -> 61;
            case 40 -> 5;
            case 41 -> 25;
            case 42 -> 17;
            case 43 -> 7;
            case 44 -> 2;
            case 45 -> 11;
            case 46 -> 49;
            case 47 -> 47;
            case 48 -> 29;
            case 49 -> 62;
            case 50 -> 48;
            case 51 -> 12;
            case 52 -> 44;
            case 53 -> 8;
            case 54 -> 32;
            case 55 -> 37;
            case 56 -> 4;
            case 57 -> 36;
            case 58 -> 16;
            case 59 -> 1;
            case 60 -> 42;
            case 61 -> 50;
            case 62 -> 54;
            default -> 59;
        };
        // Six masks come from the low 42 bits of the key, seven bits each with the most
        // significant group first. Each group has the offset subtracted and wraps into 0 to 127,
        // so for example a group of 5 with an offset of 9 gives 5 - 9 + 128 = 124.
        int[] masks = new int[6];
        int index = 0;
        while (index < 6) {
            int mask = (int)(key >>> 7 * (5 - index) & 0x7FL) - offset;
            if (mask < 0) {
                mask += 128;
            }
            masks[index] = mask;
            ++index;
        }
        char[] chars = ((String)encoded).toCharArray();
        index = 0;
        // Each character is XORed with the masks in turn, cycling every six characters. A zero
        // mask ends the loop, and the remaining characters are kept unchanged.
        while (index < chars.length) {
            int mask = masks[index % masks.length];
            if (mask == 0) break;
            chars[index] = (char)(chars[index] ^ mask);
            ++index;
        }
        // The unmasked text goes into classNames, while constantCache keeps its String so the
        // resolvers still see the slot as unresolved.
        classNames[slot] = new String(chars);
        return slot;
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown without being declared. The
     * RuntimeException return type only lets callers write throw in front, since the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // resolves the real target on the first call and rebinds the call site to it
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String descriptor, MethodType methodType, Object[] arguments) {
        try {
            // The trailing argument is the long key, so every site type using this path must end
            // with a long parameter.
            long key = (Long)arguments[arguments.length - 1];
            MethodHandle methodHandle = ValueEditorPanel.resolveMethodHandle(lookup, mutableCallSite, descriptor, methodType, key);
            // The site is rebound to the resolved handle, cast to the site type, so later calls go
            // straight to the target and skip this method.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            // This first call is completed by spreading the full argument array, key included,
            // into the resolved handle, which accepts and ignores that key.
            return methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable throwable) {
            throw ValueEditorPanel.rethrowUnchecked(throwable);
        }
    }

    /**
     * The descriptor's first character selects the kind of handle. Four characters give an
     * instance getter, an instance setter, a static getter or a static setter for a resolved
     * field. 'Y' gives a virtual method and 'i' a static method, and any other character gives a
     * special call with owner as the caller class.
     */
    private static MethodHandle resolveMethodHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String descriptor, MethodType methodType, long key) {
        char type = descriptor.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle = null;
            if (type == 'C' || type == '\u00d9' || type == '\u00c7' || type == '\u00d0') {
                field = ValueEditorPanel.resolveField(key);
                Class<?> owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                methodHandle = type == 'C' ? lookup.findGetter(owner, fieldName, fieldType) : (type == '\u00d9' ? lookup.findSetter(owner, fieldName, fieldType) : (type == '\u00c7' ? lookup.findStaticGetter(owner, fieldName, fieldType) : lookup.findStaticSetter(owner, fieldName, fieldType)));
            } else {
                method = ValueEditorPanel.resolveMethod(key);
                Class<?> owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType targetType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                methodHandle = type == 'Y' ? lookup.findVirtual(owner, methodName, targetType) : (type == 'i' ? lookup.findStatic(owner, methodName, targetType) : lookup.findSpecial(owner, methodName, targetType, owner));
            }
            // Inserts an ignored long parameter at the last position, so the handle accepts the
            // key that each call site passes.
            methodHandle = MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
            return methodHandle;
        }
        catch (Exception exception) {
            // The message names the exception class, the member resolved so far, or null when none
            // was, and the exception text. The exception is not attached as a cause.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    /**
     * Creates a site of the requested type whose first target is the dispatch handle. The lookup,
     * the site itself, the descriptor and the type are bound in front, and the call's arguments
     * are collected into an Object[] of parameterCount entries. Every call made before the site is
     * rebound passes through that dispatch handle with its arguments boxed.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(ValueEditorPanel.dispatchHandle()
                    .asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, descriptor, methodType), methodType));
            return mutableCallSite;
        }
        catch (Exception exception) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(descriptor).append(" : ")
                    .append(methodType.toString()).toString(), exception);
        }
    }

    /**
     * Cell 0 keeps this helper's call site. The first call builds the site through bootstrapHandle
     * and siteType, and a LinkageError is stored in the cell so later calls rethrow the same
     * error. invokeExact needs the exact (int, long)String shape, hence the String cast.
     */
    private static String linkString0(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(ValueEditorPanel.bootstrapHandle(), MethodHandles.lookup(), "", ValueEditorPanel.siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 keeps the bootstrap handle shared by every linkString helper. A reflective failure is
     * turned into a LinkageError through failure and cached like a direct LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ValueEditorPanel.class, "", ValueEditorPanel.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap shape (Lookup, String, MethodType) returning CallSite, which the handle found
     * in bootstrapHandle must match.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The (int, long)String shape of every string site, which site checks against the target type
     * of the CallSite built for it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy pattern as linkString0, keeping its own call site in cell 2.
     */
    private static String linkString1(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(ValueEditorPanel.bootstrapHandle(), MethodHandles.lookup(), "", ValueEditorPanel.siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 3 for its call site.
     */
    private static String linkString2(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(ValueEditorPanel.bootstrapHandle(), MethodHandles.lookup(), "", ValueEditorPanel.siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 4 for its call site.
     */
    private static String linkString3(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(ValueEditorPanel.bootstrapHandle(), MethodHandles.lookup(), "", ValueEditorPanel.siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 5 for its call site.
     */
    private static String linkString4(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(ValueEditorPanel.bootstrapHandle(), MethodHandles.lookup(), "", ValueEditorPanel.siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 6 for its call site.
     */
    private static String linkString5(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(ValueEditorPanel.bootstrapHandle(), MethodHandles.lookup(), "", ValueEditorPanel.siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 7 for its call site.
     */
    private static String linkString6(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(ValueEditorPanel.bootstrapHandle(), MethodHandles.lookup(), "", ValueEditorPanel.siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 8 for its call site.
     */
    private static String linkString7(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(ValueEditorPanel.bootstrapHandle(), MethodHandles.lookup(), "", ValueEditorPanel.siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 9 for its call site.
     */
    private static String linkString8(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(ValueEditorPanel.bootstrapHandle(), MethodHandles.lookup(), "", ValueEditorPanel.siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 10 for its call site.
     */
    private static String linkString9(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(ValueEditorPanel.bootstrapHandle(), MethodHandles.lookup(), "", ValueEditorPanel.siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 11 for its call site.
     */
    private static String linkString10(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(ValueEditorPanel.bootstrapHandle(), MethodHandles.lookup(), "", ValueEditorPanel.siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 12 for its call site.
     */
    private static String linkString11(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(ValueEditorPanel.bootstrapHandle(), MethodHandles.lookup(), "", ValueEditorPanel.siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 13, the last string cell, for its call site.
     */
    private static String linkString12(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(ValueEditorPanel.bootstrapHandle(), MethodHandles.lookup(), "", ValueEditorPanel.siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 14, the last of the fifteen, keeps the dispatch handle that bootstrap binds into each
     * new site. Failures are cached the same way as in bootstrapHandle.
     */
    private static MethodHandle dispatchHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, MethodHandles.lookup().findStatic(ValueEditorPanel.class, "", ValueEditorPanel.dispatchType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(14, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches linkAndInvoke's parameter list of Lookup, MutableCallSite, String, MethodType and
     * Object[], with an Object result.
     */
    private static MethodType dispatchType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Fifteen write-once cells: 0 and 2 to 13 keep string call sites, 1 keeps the bootstrap handle
     * and 14 keeps the dispatch handle. Each cell holds either a value or a LinkageError.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // Stores a result only into an empty cell and then re-reads it, so threads racing to
            // link the same cell all end up using the first stored result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is thrown again on every access, so a failed link never retries.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                // The bootstrap is invoked with the lookup, name and type. The result must be a
                // CallSite whose target type equals arguments[2], the requested site type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * type picks the error, with IncompatibleClassChangeError as the default and later checks
         * overriding earlier ones. The cause is the original cause, or the exception itself when
         * it has none.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Rethrows any Throwable unchecked, in the same way as rethrowUnchecked, so callers can
         * write throw in front of the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
