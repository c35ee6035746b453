/*
 * Palette overlay row drawn in the accent color and active only while the board's accent setting
 * is enabled.
 */
package app.linkage;

import java.awt.Color;

class AccentRow extends PaletteOverlay {
    final MainMenu board;

    @Override
    public boolean isActive() {
        return MainMenu.getConfig(board).accent.isEnabled();
    }

    @Override
    public Color getColor() {
        return Palette.accent;
    }

    AccentRow(MainMenu menu, HsbColorSetting setting) {
        super(setting);
        board = menu;
    }
}
