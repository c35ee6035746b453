package app.linkage;

import java.util.List;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** What a profile holds for one module: whether it is on, its key, and its settings beside the profile's values. */
public class JsonOverrideSet {
    private final Module module;
    private final boolean active;
    private final int key;
    private final List<ValueTracker<?, ?>> items;

    public JsonOverrideSet(Module module, boolean active, int key, List<ValueTracker<?, ?>> items) {
        this.module = module;
        this.active = active;
        this.key = key;
        this.items = items;
    }

    public Module getTarget2() {
        return module;
    }

    public String getName() {
        return module.getName();
    }

    public String getName3() {
        return getName();
    }

    public String getTitle() {
        return module.getTitle();
    }

    /** Whether the profile switches the module on. */
    public boolean isActive() {
        return active;
    }

    /** Whether the profile binds the module to a key or mouse button. */
    public boolean hasRootFlag() {
        return key != 0;
    }

    /** The name of the bound key; mouse buttons are key codes shifted by -100. */
    public String getRootKey() {
        return key < 0 ? Mouse.getButtonName(key + 100) : Keyboard.getKeyName(key);
    }

    public List<ValueTracker<?, ?>> getItems() {
        return items;
    }
}
