package app.linkage;

import java.awt.Color;

/** How one kind of projectile is marked: which projectiles, in what colour, with what box. */
public interface PaintStyle {
    boolean accepts(ValueHolder4 projectile);

    Color toColor(Object projectile);

    /** Half the width of the box drawn where the projectile lands. */
    float getSpacing();

    /** The height of that box. */
    float getPadding();
}
