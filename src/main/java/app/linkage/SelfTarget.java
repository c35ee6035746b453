package app.linkage;

import java.awt.Color;
import java.util.Collections;

/** Marks thrown potions, each in the colour of its potion. */
public class SelfTarget extends HighlightBase {
    public SelfTarget() {
        super(Collections.singleton(Constants.POTION), new Color(255, 255, 255));
    }

    @Override
    public Color toColor(Object projectile) {
        return new Color(Potions.colorOf(projectile));
    }
}
