package app.linkage;

/** A panel of the heads-up display with a meter along its bottom. */
public class HudPanel extends Component2 {
    private final Component2 bottomMeter;

    public HudPanel(Component2 bottomMeter) {
        this.bottomMeter = bottomMeter;
        addChild(bottomMeter);
    }

    public Component2 getBottomMeter() {
        return bottomMeter;
    }
}
