package app.linkage;

/** A mode of a {@link GameHost} module that decides when to click. */
public abstract class ModuleBase extends EventFilter<GameHost> {
    protected ModuleBase(GameHost host, String name) {
        super(host, name);
    }

    public abstract boolean shouldClick();
}
