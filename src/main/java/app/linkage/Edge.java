package app.linkage;

import app.Bounds;

/** A side of a rectangle, giving that side's coordinate. */
public enum Edge {
    TOP, BOTTOM, LEFT, RIGHT;

    public double getPosition(Bounds bounds) {
        switch (this) {
            case TOP: return bounds.getY();
            case BOTTOM: return bounds.getY() + bounds.getHeight();
            case LEFT: return bounds.getX();
            default: return bounds.getX() + bounds.getWidth();
        }
    }

    public static Edge[] xEdges() {
        return new Edge[] {LEFT, RIGHT};
    }

    public static Edge[] yEdges() {
        return new Edge[] {TOP, BOTTOM};
    }
}
