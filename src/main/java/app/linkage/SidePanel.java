package app.linkage;

/**
 * A module of the full add-on that the clicking modes check. Its job is not part of this
 * project: nothing creates it here, so {@link ModuleManager#getModule(Class)} finds none.
 */
public abstract class SidePanel extends Module {
    protected SidePanel(String name, int color, ModuleCategory category) {
        super(name, color, category);
    }
}
