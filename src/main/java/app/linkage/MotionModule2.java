package app.linkage;

/**
 * A movement module of the full add-on that other movement code gives way to while it is on. Its
 * job is not part of this project: nothing creates it here, so it is never found enabled.
 */
public abstract class MotionModule2 extends Module {
    protected MotionModule2(String name, int color, ModuleCategory category) {
        super(name, color, category);
    }
}
