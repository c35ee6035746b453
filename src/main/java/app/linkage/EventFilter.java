package app.linkage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A mode of a module: chosen in one of its {@link ChoiceGroup}s, it receives events while it is
 * selected and its module is enabled.
 */
public class EventFilter<T> implements Bindings {
    private final T parent;
    private final String name;
    private final List<ConfigItem<?, ?>> settings = new ArrayList<>();

    public EventFilter(T parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public T getParent() {
        return parent;
    }

    public T getSettings() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public void addSettings(ConfigItem<?, ?>... items) {
        Collections.addAll(settings, items);
    }

    public List<ConfigItem<?, ?>> getItems() {
        return settings;
    }

    public String describe() {
        return name;
    }

    /** The option that selects this mode in a {@link ChoiceGroup}. */
    @SuppressWarnings("unchecked")
    public <S extends EventFilter<T>> ValueHolder2<S> toHolder() {
        return new ValueHolder2<>(name, (S) this);
    }

    public <S extends EventFilter<T>> ValueHolder2<S> build() {
        return toHolder();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Ends what the mode is doing. */
    public void stop() {
    }

    /** Asks the mode to plan again from the start. */
    public void markDirty() {
    }
}
