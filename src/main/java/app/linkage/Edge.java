/*
 * Maps each edge to a coordinate of a Bounds: LEFT, RIGHT and MIDDLE_HORIZONTAL give x values, the
 * others y values, and xEdges and yEdges group them by axis.
 */
package app.linkage;

import app.Bounds;

/** A side or a middle line of a rectangle, giving its coordinate. */
public enum Edge {
    TOP, BOTTOM, LEFT, RIGHT, MIDDLE_HORIZONTAL, MIDDLE_VERTICAL;

    public double getPosition(Bounds bounds) {
        switch (this) {
            case TOP: return bounds.getY();
            case BOTTOM: return bounds.getY() + bounds.getHeight();
            case LEFT: return bounds.getX();
            case RIGHT: return bounds.getX() + bounds.getWidth();
            case MIDDLE_HORIZONTAL: return bounds.getX() + bounds.getWidth() / 2.0;
            // Only MIDDLE_VERTICAL reaches here, giving the y midpoint; y 10 with height 30 gives
            // 25.
            default: return bounds.getY() + bounds.getHeight() / 2.0;
        }
    }

    /**
     * Builds a fresh array on each call, so a caller may change it freely.
     */
    public static Edge[] xEdges() {
        return new Edge[] {LEFT, RIGHT, MIDDLE_HORIZONTAL};
    }

    public static Edge[] yEdges() {
        return new Edge[] {TOP, BOTTOM, MIDDLE_VERTICAL};
    }
}
