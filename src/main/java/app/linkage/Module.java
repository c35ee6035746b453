package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A feature of the add-on: a name, a colour, a category and its settings. While enabled, its
 * {@link MethodHint} methods receive the events posted to the {@link Dispatcher}.
 */
public class Module implements Bindings {
    private final String name;
    private final int color;
    private final ModuleCategory category;
    private String description;
    private final List<ConfigItem<?, ?>> settings = new ArrayList<>();
    private boolean enabled;
    private int key;

    public Module(String name, int color, ModuleCategory category, String description) {
        this.name = name;
        this.color = color;
        this.category = category;
        this.description = description;
    }

    public Module(String name, int color, ModuleCategory category) {
        this(name, color, category, "");
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public ModuleCategory getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public void addSettings(ConfigItem<?, ?>... items) {
        Collections.addAll(settings, items);
    }

    public List<ConfigItem<?, ?>> getSettings() {
        return settings;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            Dispatcher.getInstance().register(this);
            onEnable();
        } else {
            Dispatcher.getInstance().unregister(this);
            onDisable();
        }
        for (ConfigItem<?, ?> item : settings) {
            if (item instanceof ChoiceGroup) {
                setModeActive(((ChoiceGroup) item).getSelected(), enabled);
            }
        }
        onToggle(enabled, true);
    }

    /** Registers or unregisters the mode that an option holds, if it holds one. */
    static void setModeActive(OptionItem option, boolean active) {
        if (!(option instanceof ValueHolder2) || !(((ValueHolder2<?>) option).getValue() instanceof EventFilter)) {
            return;
        }
        EventFilter<?> mode = (EventFilter<?>) ((ValueHolder2<?>) option).getValue();
        if (active) {
            Dispatcher.getInstance().register(mode);
            mode.onEnable();
        } else {
            Dispatcher.getInstance().unregister(mode);
            mode.onDisable();
        }
    }

    public void toggle() {
        setEnabled(!enabled);
    }

    public void onEnable() {
    }

    /**
     * Runs {@link #updatePositions()} every period milliseconds while the module is enabled: on
     * a thread of its own when async, else on the game's tick through
     * {@link ModuleManager2#taskExecutor}.
     */
    public void setTickRate(long period, boolean async) {
        ScheduledExecutorService updater = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        });
        updater.scheduleWithFixedDelay(() -> {
            if (!enabled) {
                return;
            }
            if (async) {
                updatePositions();
            } else {
                ModuleManager2.taskExecutor.execute(this::updatePositions);
            }
        }, period, period, TimeUnit.MILLISECONDS);
    }

    public void scheduleRefresh(long period, boolean async) {
        setTickRate(period, async);
    }

    /** The work that {@link #setTickRate} repeats. */
    public void updatePositions() {
        refreshEntries();
    }

    public void refreshEntries() {
    }

    /** Prepares what the module keeps up to date; {@link ModuleManager#initModules()} calls it once. */
    public void initLayers() {
    }

    /** The text shown beside the name in the module list. */
    public String describe() {
        return "";
    }

    public String getLabel() {
        return name;
    }

    public String getSuffix() {
        return describe();
    }

    public String getTitle() {
        return name;
    }

    public String getSubtitle() {
        return description;
    }

    public int getColorRgb() {
        return color;
    }

    public boolean isAlwaysEnabled() {
        return false;
    }

    public boolean isPersistent() {
        return false;
    }

    public boolean isPlayable() {
        return false;
    }

    public boolean isIdle() {
        return false;
    }

    public void start() {
    }

    public void tick() {
    }

    public void update() {
    }

    public void onPostTick() {
    }

    public void reset() {
    }

    public void onInit() {
    }

    public void onStart() {
    }

    public void onReset() {
    }

    public void onDisable() {
    }

    public void onToggle(boolean state, boolean isUser) {
    }

    /** Draws the module's status label at the given height; returns the height it took. */
    public double drawLabel(double y, boolean shared) {
        return 0;
    }

    /** Writes the state, key and settings of the module. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("enabled", enabled);
        json.addProperty("key", key);
        JsonArray values = new JsonArray();
        for (ConfigItem<?, ?> item : settings) {
            values.add(item.toJson(false));
        }
        json.add("settings", values);
        return json;
    }

    /** Reads back what {@link #toJson()} wrote. */
    public void writeConfig(JsonObject json) {
        if (json.has("key")) {
            key = json.get("key").getAsInt();
        }
        if (json.has("settings")) {
            for (JsonElement element : json.getAsJsonArray("settings")) {
                for (ConfigItem<?, ?> item : settings) {
                    if (item.fromJson(element.getAsJsonObject())) {
                        break;
                    }
                }
            }
        }
        if (json.has("enabled")) {
            setEnabled(json.get("enabled").getAsBoolean());
        }
    }
}
