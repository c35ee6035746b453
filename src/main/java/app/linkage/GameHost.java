package app.linkage;

/** A module created with a key bind as well as its colour. */
public class GameHost extends Module {
    public GameHost(String name, int key, int color, ModuleCategory category, String description) {
        super(name, color, category, description);
        setKey(key);
    }

    public GameHost(String name, int color, ModuleCategory category, String description) {
        super(name, color, category, description);
    }

    public GameHost(String name, int color, ModuleCategory category) {
        super(name, color, category);
    }
}
