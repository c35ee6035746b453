/*
 * A module that is never experimental, whose restoreDefaults() calls reset() on each of its
 * settings in turn.
 */
package app.linkage;

public class ClientModule extends Module {
    public ClientModule(String name, int color, ModuleCategory category, String description) {
        super(name, color, category, description);
    }

    public boolean isExperimental() {
        return false;
    }

    public void restoreDefaults() {
        for (ConfigItem<?, ?> item : getSettings()) {
            item.reset();
        }
    }
}
