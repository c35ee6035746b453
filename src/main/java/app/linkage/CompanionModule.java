package app.linkage;

/**
 * A module of the full add-on that draws the players itself while it is active. Its job is not
 * part of this project: nothing creates it here, so {@link ModuleManager#getModule(Class)} finds
 * none.
 */
public abstract class CompanionModule extends Module {
    protected CompanionModule(String name, int color, ModuleCategory category) {
        super(name, color, category);
    }

    public abstract boolean isActive();
}
