package app.linkage;

/** A module with no colour of its own. */
public class AbstractModule extends Module {
    public AbstractModule(String name, ModuleCategory category, String description) {
        super(name, -1, category, description);
    }
}
