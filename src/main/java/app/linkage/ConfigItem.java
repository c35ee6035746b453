package app.linkage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * One setting of a module: a named value with its default, saved to and loaded from JSON. The
 * owner is the module or setting that created it.
 */
public abstract class ConfigItem<V, S extends ConfigItem<V, S>> {
    private static final Gson GSON = new Gson();

    private final Object source;
    private final String name;
    protected V value;
    private V current;
    private String description = "";
    private String label = "";
    private boolean locked;
    private final List<ConfigItem<?, ?>> children = new ArrayList<>();
    private final List<Consumer<V>> hooks = new ArrayList<>();
    private ConfigItem<?, ?> parent;

    protected ConfigItem(Object source, String name, V value) {
        this.source = source;
        this.name = name;
        this.value = value;
        this.current = value;
    }

    public abstract S asSelf();

    @SuppressWarnings("unchecked")
    protected S self() {
        return (S) this;
    }

    public Object getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return name;
    }

    public String getRawName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public S setDescription(String description) {
        this.description = description == null ? "" : description;
        return self();
    }

    public S withDescription(String description) {
        return setDescription(description);
    }

    public String getLabel() {
        return label;
    }

    public S setLabel(String label) {
        this.label = label;
        return self();
    }

    public V getCurrent() {
        return current;
    }

    public V value() {
        return getCurrent();
    }

    public V getValue() {
        return getCurrent();
    }

    public V getDefault() {
        return value;
    }

    public void setDefaults(V value) {
        this.value = value;
    }

    /** Sets the value as given, without the checks of {@link #setValue}. */
    public void setValues(V value) {
        this.current = value;
    }

    public void storeValue(V value) {
        setValues(value);
    }

    public void setRounded(V value) {
        storeValue(value);
    }

    public void setValue(V value) {
        storeValue(value);
        setChange();
    }

    public boolean isValid(V value) {
        return !locked;
    }

    public boolean trySetValue(V value) {
        if (!isValid(value)) {
            return false;
        }
        setValue(value);
        return true;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** Adds what is told of each change of the value. */
    public void addHook(Consumer<V> hook) {
        hooks.add(hook);
    }

    /** Tells the hooks that the value changed. */
    public void setChange() {
        for (Consumer<V> hook : hooks) {
            hook.accept(getCurrent());
        }
    }

    public void reset() {
        setValue(value);
    }

    public String valueText() {
        return String.valueOf(getCurrent());
    }

    public void setText(String text) {
    }

    public boolean valuesEqual() {
        return Objects.deepEquals(value, getCurrent());
    }

    public List<ConfigItem<?, ?>> getChildren() {
        return children;
    }

    public S addChildren(ConfigItem<?, ?>... items) {
        for (ConfigItem<?, ?> item : items) {
            item.parent = this;
            children.add(item);
        }
        return self();
    }

    public void setChildren(ConfigItem<?, ?>... items) {
        addChildren(items);
    }

    public ConfigItem<?, ?> getParent() {
        return parent;
    }

    public boolean canAdopt(ConfigItem<?, ?> child) {
        return isTerminal();
    }

    public S withChildren(ConfigItem<?, ?>... items) {
        return addChildren(items);
    }

    /** Whether the setting is in effect: its parent, if any, lets its children apply. */
    public Boolean isEnabled() {
        return parent == null || parent.isTerminal();
    }

    /** Brings the value in line with what it depends on; nothing by default. */
    public void autoSync() {
    }

    /** Whether the children of this setting apply. */
    public boolean isTerminal() {
        return true;
    }

    protected JsonObject toJsonBase() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        return json;
    }

    /** Writes the setting; with {@code full} false the value is left out while it is the default. */
    public JsonObject toJson(boolean full) {
        JsonObject json = toJsonBase();
        if (full || !valuesEqual()) {
            json.add("value", GSON.toJsonTree(getCurrent()));
        }
        return json;
    }

    /** Reads the setting back if the object names it; returns whether it did. */
    public boolean fromJson(JsonObject json) {
        JsonElement name = json.get("name");
        if (name == null || !name.getAsString().equalsIgnoreCase(this.name)) {
            return false;
        }
        JsonElement element = json.get("value");
        if (element != null && value != null) {
            @SuppressWarnings("unchecked")
            V read = (V) GSON.fromJson(element, value.getClass());
            setValue(read);
        }
        return true;
    }

    public boolean loadFromJson(JsonObject json) {
        return fromJson(json);
    }
}
