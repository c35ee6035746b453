package app.linkage;

/** A module created with a key bind as well as its colour. */
public class GameHost extends Module {
    /** Set while a module draws its own items into the world. */
    public static boolean skipState;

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
