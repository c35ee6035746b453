package app.linkage;

/** A mode of {@link HeldItemRenderer} that clicks while the player holds a tool and no screen is open. */
public class SecondarySlot extends ModuleBase {
    public SecondarySlot(GameHost host, String name) {
        super(host, name);
    }

    @Override
    public boolean shouldClick() {
        return ((HeldItemRenderer) getParent()).isHoldingTool();
    }
}
