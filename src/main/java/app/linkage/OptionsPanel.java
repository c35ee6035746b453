/*
 * A progress label for a boolean setting, drawn in a fixed palette colour and shown only while
 * `MainMenu.getConfig(owner).G.b()` is true.
 */
package app.linkage;

import java.awt.Color;

class OptionsPanel extends ProgressLabel {
    final MainMenu owner;

    @Override
    public Color getColor() {
        return Palette.e;
    }

    @Override
    public boolean isVisible() {
        return MainMenu.getConfig(this.owner).G.b();
    }

    OptionsPanel(MainMenu menu, BooleanSetting property) {
        super(property);
        this.owner = menu;
    }
}
