package app.linkage;

import java.awt.Color;

/** A block-sized box at a block position, drawn in one colour. */
public class BoundingBox2 {
    public final int x;
    public final int y;
    public final int z;
    public final int data;
    public final Color color;

    public BoundingBox2(int x, int y, int z, int data, Color color) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = data;
        this.color = color;
    }
}
