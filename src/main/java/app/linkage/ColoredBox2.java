package app.linkage;

import java.awt.Color;

/** A block box that also gets an outline when its highlight is positive. */
public class ColoredBox2 extends BoundingBox2 {
    private final float highlight;

    public ColoredBox2(int x, int y, int z, int data, Color color, float highlight) {
        super(x, y, z, data, color);
        this.highlight = highlight;
    }

    public float getHighlight() {
        return highlight;
    }
}
