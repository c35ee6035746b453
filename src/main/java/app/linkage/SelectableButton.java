/*
 * Draws an option button that, after the base drawing, shows white text on accent fills while the
 * Check module's current mode is the owner mode, and muted text on surface fills otherwise.
 */
package app.linkage;

import java.awt.Color;

class SelectableButton extends ShapeNode {

    /**
     * Compared by identity with the module's mode on every draw.
     */
    final Mode owner;
    final OptionsMenu parent;

    SelectableButton(final OptionsMenu parent, final String s, final double n, final Color color, final Color color2, final Mode owner) {
        super(s, n, color, color2);
        this.parent = parent;
        this.owner = owner;
    }

    @Override
    public void draw() {
        super.draw();
        // Looked up again on every draw, so a mode change shows on the next frame.
        final Check module = AppContext2.getModule(Check.class);
        try {
            if (module.getMode() == owner) {
                this.setColor(Color.WHITE);
                this.setFillColors(Palette.accent, Palette.accentAlt);
                // Returning here skips the muted colors below.
                return;
            }
        }
        catch (HookException e) {
            throw unwrapException(e);
        }
        this.setColor(Palette.mutedText);
        this.setFillColors(Palette.surface, Palette.surfaceAlt);
    }

    private static HookException unwrapException(final HookException e) {
        return e;
    }
}
