package app.linkage;

/** A row of the stage that shows one loaded configuration by its name. */
public class ToolPanel extends TextLabel2 {
    private final GameStage stage;
    private final ConfigNode scene;

    public ToolPanel(GameStage stage, ConfigNode scene) {
        super(scene.getNodeName(), 0.8);
        this.stage = stage;
        this.scene = scene;
    }

    public ConfigNode getScene() {
        return scene;
    }

    public GameStage getStage() {
        return stage;
    }

    public boolean isOpen() {
        return isVisible();
    }

    public double getSize() {
        return getHeight();
    }
}
