package app.linkage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** A profile laid beside the modules in use: for each module, its settings and the profile's values of them. */
public class JsonFieldReport {
    private static final Gson GSON = new Gson();
    private final Profile2 record;
    private final List<JsonOverrideSet> entries = new ArrayList<>();

    /**
     * With {@code full} every module and every setting is listed, a setting that the profile does not hold
     * with its default; without it only the modules and settings that the profile holds.
     */
    public JsonFieldReport(Profile2 record, boolean full) {
        this.record = record;
        for (Module module : AppController.current.getModuleManager().getModules()) {
            JsonObject entry = record.getEntries().get(module.getName());
            if (entry == null && !full) continue;
            List<ValueTracker<?, ?>> items = new ArrayList<>();
            for (ConfigItem<?, ?> setting : module.getSettings()) {
                JsonElement value = valueOf(entry, setting.getName());
                if (value == null && !full) continue;
                items.add(track(setting, value));
            }
            boolean active = entry != null && entry.has("enabled") ? entry.get("enabled").getAsBoolean() : module.isEnabled();
            int key = entry != null && entry.has("key") ? entry.get("key").getAsInt() : module.getKey();
            entries.add(new JsonOverrideSet(module, active, key, items));
        }
    }

    private static JsonElement valueOf(JsonObject entry, String name) {
        if (entry == null || !entry.has("settings")) return null;
        for (JsonElement element : entry.getAsJsonArray("settings")) {
            JsonObject setting = element.getAsJsonObject();
            if (setting.has("name") && setting.get("name").getAsString().equalsIgnoreCase(name)) {
                return setting.get("value");
            }
        }
        return null;
    }

    private static <V, S extends ConfigItem<V, S>> ValueTracker<V, S> track(ConfigItem<V, S> setting, JsonElement value) {
        V snapshot = setting.getDefault();
        if (value != null && setting instanceof ChoiceGroup) {
            @SuppressWarnings("unchecked")
            V option = (V) OptionItem.findByName((ChoiceGroup) setting, value.getAsString());
            snapshot = option;
        } else if (value != null && snapshot != null) {
            @SuppressWarnings("unchecked")
            V read = (V) GSON.fromJson(value, snapshot.getClass());
            snapshot = read;
        }
        return new ValueTracker<>(setting, snapshot);
    }

    public Profile2 getRecord() {
        return record;
    }

    public Profile2 getRecordHandle() {
        return getRecord();
    }

    /** The modules by name; with {@code changedOnly} only those with a setting that differs from the profile. */
    public List<JsonOverrideSet> getSortedEntries(boolean changedOnly) {
        List<JsonOverrideSet> sorted = new ArrayList<>();
        for (JsonOverrideSet set : entries) {
            if (!changedOnly || set.getItems().stream().anyMatch(item -> !item.isSynced())) sorted.add(set);
        }
        sorted.sort(Comparator.comparing(JsonOverrideSet::getName, String.CASE_INSENSITIVE_ORDER));
        return sorted;
    }

    /** Goes over every listed setting. */
    public Walker getWalker() {
        return new Walker();
    }

    /** Writes the state of the listed modules into the profile. */
    public void persist() {
        for (JsonOverrideSet set : entries) {
            record.putEntry(set.getTarget2());
        }
    }

    /** Goes over the listed settings of the report. */
    public class Walker {
        /** Gives every listed setting the profile's value again, dropping the changes made since. */
        public void reset() {
            for (JsonOverrideSet set : entries) {
                for (ValueTracker<?, ?> item : set.getItems()) {
                    item.reset();
                }
            }
        }
    }
}
