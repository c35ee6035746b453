/*
 * A progress label for a boolean setting, drawn in a fixed palette colour and shown only while
 * `MainMenu.getConfig(owner).s.b()` is true.
 */
package app.linkage;

import java.awt.Color;

class StatusPanel3 extends ProgressLabel {
    final MainMenu owner;

    @Override
    public boolean isVisible() {
        return MainMenu.getConfig(this.owner).s.b();
    }

    @Override
    public Color getColor() {
        return Palette.e;
    }

    StatusPanel3(MainMenu menu, BooleanSetting property) {
        super(property);
        this.owner = menu;
    }
}
