/*
 * Accepts a projectile when it is of any kind in the set, paints each accepted one in a single
 * fixed colour, and derives spacing and padding from fixed factors of 0.25.
 */
package app.linkage;

import java.awt.Color;
import java.util.Set;

/** Marks the projectiles of the given kinds in one colour. */
public class HighlightBase implements PaintStyle {
    private final Set<?> kinds;
    private final Color color;

    public HighlightBase(Set<?> kinds, Color color) {
        this.kinds = kinds;
        this.color = color;
    }

    public float getWidthFactor() {
        return 0.25f;
    }

    public float getHeightFactor() {
        return 0.25f;
    }

    /**
     * An empty kind set accepts nothing, and the loop stops at the first kind that matches.
     */
    @Override
    public boolean accepts(ValueHolder4 projectile) {
        for (Object kind : this.kinds) {
            if (projectile.isOfKind(kind)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Color toColor(Object projectile) {
        return this.color;
    }

    /**
     * Half the width factor, so 0.25 / 2 = 0.125.
     */
    @Override
    public float getSpacing() {
        return this.getWidthFactor() / 2.0f;
    }

    @Override
    public float getPadding() {
        return this.getHeightFactor();
    }
}
