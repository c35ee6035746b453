package app.linkage;

import java.awt.Color;

/**
 * Marks the players around: as boxes ({@link HitboxRenderer}) or as outlines
 * ({@link EntityOutlineModule}), in one colour, with filters on which players are marked.
 */
public class ThemedPanel2 extends Module {
    public final BooleanSetting enableToggle = BooleanSetting.create(this, "Skip hidden", true);
    public final BooleanSetting dragToggle = BooleanSetting.create(this, "Filter", false);
    public final BooleanSetting focusToggle = BooleanSetting.create(this, "Own team only", false);
    public final BooleanSetting expandToggle = BooleanSetting.create(this, "Expanded box", false);
    public final BooleanSetting itemToggle = BooleanSetting.create(this, "Inner box", false);
    public final HsbColorSetting colorScheme = HsbColorSetting.fromColor(this, "Color", new Color(255, 40, 40, 120));
    public final ValueHolder2<HitboxRenderer> listBinding = new HitboxRenderer(this, "Box").build();
    private final ValueHolder2<EntityOutlineModule> outline = new EntityOutlineModule(this, "Outline").build();
    public final ChoiceGroup graph = ChoiceGroup.create(this, "Mode", this.listBinding, this.listBinding, this.outline);

    public ThemedPanel2() {
        super("Players", 0xFF28C8FF, ModuleCategory.RENDER, "");
        this.graph.propagate(this.listBinding, this.expandToggle, this.itemToggle);
        this.addSettings(this.graph, this.enableToggle, this.dragToggle, this.focusToggle, this.expandToggle,
                this.itemToggle, this.colorScheme);
    }

    /** The colour to mark the entity with as seen by the viewer, or null when it is not marked. */
    public MutableColor resolveColor(Object viewer, Object entity) {
        Entity2 target = entity instanceof Entity2 ? (Entity2) entity : new Entity2(entity);
        if (target.equals(viewer) || !target.matchesKind(Constants.TARGET_KIND)) {
            return null;
        }
        return new MutableColor(this.colorScheme.getColor());
    }
}
