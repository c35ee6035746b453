package app.linkage;

/**
 * The aim module of the full add-on, which the clicking modes check. Its job is not part of this
 * project: nothing creates it here, so {@link ModuleManager#getModule(Class)} finds none.
 */
public abstract class AutoAimModule extends Module {
    protected AutoAimModule(String name, int color, ModuleCategory category) {
        super(name, color, category);
    }
}
