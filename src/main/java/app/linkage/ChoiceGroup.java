/*
 * Holds one selected option from a fixed list and keeps the owning module's modes in step with
 * that selection. The constructor attaches every option to this group. When the owner is an
 * enabled Module, setValues switches off the previous option's mode and switches on the new one. A
 * dependency map ties each option or setting to the items that apply only while it does. The saved
 * form is the base JSON plus the selected option's text under value. Loading matches the entry by
 * name, ignoring case.
 */
package app.linkage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A setting that selects one of its options. An option that holds a mode ({@link EventFilter})
 * receives events while it is selected and the owning module is enabled.
 */
public class ChoiceGroup extends ConfigItem<OptionItem, ChoiceGroup> {
    /**
     * A fixed-size view over the constructor's array, so adding or removing options throws
     * UnsupportedOperationException.
     */
    private final List<OptionItem> options;
    /**
     * Insertion order is kept, and each key maps to its dependents in the order they were added,
     * duplicates included.
     */
    private final Map<Object, List<Object>> dependencies = new LinkedHashMap<>();

    public ChoiceGroup(Object source, String name, OptionItem selected, OptionItem... options) {
        super(source, name, selected);
        this.options = Arrays.asList(options);
        for (OptionItem option : options) {
            option.attachTo(this);
        }
    }

    public static ChoiceGroup create(Object source, String name, OptionItem selected, OptionItem... options) {
        return new ChoiceGroup(source, name, selected, options);
    }

    public static ChoiceGroup createDefault(Object source, String name, String description, OptionItem selected, OptionItem... options) {
        return new ChoiceGroup(source, name, selected, options).setDescription(description);
    }

    @Override
    public ChoiceGroup asSelf() {
        // The copy has no source, so setValues on it never toggles module modes.
        return new ChoiceGroup(null, getName(), getCurrent(), options.toArray(new OptionItem[0]));
    }

    public OptionItem getSelected() {
        return getCurrent();
    }

    public List<OptionItem> getOptions() {
        return options;
    }

    @Override
    public void setValues(OptionItem selected) {
        OptionItem previous = getCurrent();
        super.setValues(selected);
        // Nothing is toggled when the same option is chosen again, when the source is not a
        // Module, or while the module is disabled. The previous mode is switched off before the
        // new one is switched on.
        if (previous != selected && getSource() instanceof Module && ((Module) getSource()).isEnabled()) {
            Module.setModeActive(previous, false);
            Module.setModeActive(selected, true);
        }
    }

    public void selectChild(int index) {
        // An index outside the options throws IndexOutOfBoundsException from the list.
        setValue(options.get(index));
    }

    /** Makes the dependents apply only while {@code key} (an option or a setting) applies. */
    public void addDependency(Object key, Object... dependents) {
        // Repeated calls with the same key append to one list.
        dependencies.computeIfAbsent(key, k -> new ArrayList<>()).addAll(Arrays.asList(dependents));
    }

    public void propagate(OptionItem option, ConfigItem<?, ?>... items) {
        addDependency(option, (Object[]) items);
    }

    /** Makes the setting apply only while the option is selected. */
    public void bindVisibility(ConfigItem<?, ?> item, OptionItem option) {
        addDependency(option, item);
    }

    public void addListener(ConfigItem<?, ?> item, OptionItem option) {
        addDependency(option, item);
    }

    public String getSelectedName() {
        return valueText();
    }

    public List<Object> getDependents(Object key) {
        // A key with no dependents gets an empty, unmodifiable list.
        return dependencies.getOrDefault(key, Collections.emptyList());
    }

    @Override
    public String valueText() {
        // Empty text when nothing is selected.
        return getCurrent() == null ? "" : getCurrent().getText();
    }

    @Override
    public void setText(String text) {
        OptionItem option = OptionItem.findByName(this, text);
        // An unknown name leaves the selection unchanged.
        if (option != null) {
            setValue(option);
        }
    }

    @Override
    public JsonObject toJson(boolean full) {
        JsonObject json = toJsonBase();
        json.addProperty("value", valueText());
        return json;
    }

    @Override
    public boolean fromJson(JsonObject json) {
        JsonElement name = json.get("name");
        // A missing name or another setting's name returns false and changes nothing.
        if (name == null || !name.getAsString().equalsIgnoreCase(getName())) {
            return false;
        }
        // An entry that matches but has no value still counts as loaded.
        if (json.has("value")) {
            setText(json.get("value").getAsString());
        }
        return true;
    }
}
