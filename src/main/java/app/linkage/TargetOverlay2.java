package app.linkage;

/**
 * The module of the full add-on that tracks targets to fight. Its job is not part of this
 * project: nothing creates it here, so {@link ModuleManager#getModule(Class)} finds none.
 */
public abstract class TargetOverlay2 extends Module {
    protected TargetOverlay2(String name, int color, ModuleCategory category) {
        super(name, color, category);
    }

    public abstract boolean isReady();

    /** Whether there are targets in reach that it tracks. */
    public abstract boolean hasTrackableTargets();
}
