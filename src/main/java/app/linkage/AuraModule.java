package app.linkage;

/**
 * The fight module of the full add-on, whose target the name tags mark. Its job is not part of
 * this project: nothing creates it here, so {@link ModuleManager#getModule(Class)} finds none.
 */
public abstract class AuraModule extends Module {
    protected AuraModule(String name, int color, ModuleCategory category) {
        super(name, color, category);
    }

    /** Whether the module fights the given entity now. */
    public abstract boolean isTarget(Entity2 entity);
}
