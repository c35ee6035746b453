package app.linkage;

/** A mode of a {@link GameHost} module that decides when to click. */
public abstract class ModuleBase extends EventFilter<GameHost> {
    protected ModuleBase(GameHost host, String name) {
        super(host, name);
    }

    public abstract boolean shouldClick();

    public boolean canActivate() {
        return shouldClick();
    }

    public String getSuffix() {
        return describe();
    }

    protected ClientContext context() {
        return ClientContext.instance;
    }
}
