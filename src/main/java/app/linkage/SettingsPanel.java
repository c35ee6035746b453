package app.linkage;

/** The social screen's row for the player's own settings. */
public class SettingsPanel extends ShadowPainter {
    public SettingsPanel(double width, double height) {
        super(width, height);
    }
}
