package app.linkage;

/** A mode of {@link HeldItemRenderer} that clicks while an entity is in reach in front of the player. */
public class DamageBoostModule extends ModuleBase {
    public DamageBoostModule(GameHost host, String name) {
        super(host, name);
    }

    @Override
    public boolean shouldClick() {
        return ((HeldItemRenderer) getParent()).findTarget() != null;
    }
}
