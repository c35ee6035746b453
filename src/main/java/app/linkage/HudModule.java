package app.linkage;

/** The module that shows the on-screen elements. */
public class HudModule extends Module {
    public HudModule() {
        super("HUD", -1, ModuleCategory.RENDER);
    }
}
