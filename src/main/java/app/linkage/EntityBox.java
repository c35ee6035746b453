package app.linkage;

import java.awt.Color;

/** A block that a region scan matched, with the filter it matched and its distance to the player. */
public class EntityBox {
    public final int x;
    public final int y;
    public final int z;
    public final int blockId;
    public final SessionState filter;
    public final boolean visible;
    public final int segments;

    public EntityBox(int x, int y, int z, int blockId, SessionState filter, boolean visible, int segments) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.blockId = blockId;
        this.filter = filter;
        this.visible = visible;
        this.segments = segments;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public Color getColor() {
        return this.filter.getStore();
    }
}
