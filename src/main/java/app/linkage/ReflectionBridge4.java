package app.linkage;

/** The key bind of a module: when its keys are pressed together the module is switched. */
public class ReflectionBridge4 extends ItemSet {
    protected final GameHost module;

    public ReflectionBridge4(GameHost module) {
        this.module = module;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void onUpdated() {
        module.toggle();
    }

    @Override
    public String describe() {
        return toText();
    }
}
