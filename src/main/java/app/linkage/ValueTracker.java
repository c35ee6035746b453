package app.linkage;

import java.util.Objects;

/** A setting beside the value that a profile holds for it. */
public class ValueTracker<V, S extends ConfigItem<V, S>> {
    private final ConfigItem<V, S> model;
    private final V snapshot;

    public ValueTracker(ConfigItem<V, S> model, V snapshot) {
        this.model = model;
        this.snapshot = snapshot;
    }

    public ConfigItem<V, S> getModel() {
        return model;
    }

    /** The profile's value of the setting. */
    public V getSnapshot() {
        return snapshot;
    }

    /** Gives the setting the profile's value again. */
    public void reset() {
        model.setValue(snapshot);
    }

    /** Whether the setting holds the profile's value now. */
    public boolean isSynced() {
        return Objects.deepEquals(model.getCurrent(), snapshot);
    }
}
