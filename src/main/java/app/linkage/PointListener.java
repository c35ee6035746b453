/*
 * Lets point-driven components opt into hit testing and press and release callbacks, all
 * defaulting to no-ops.
 */
package app.linkage;

import java.awt.Point;

public interface PointListener {
    public default boolean hitTest(Point point) {
        return false;
    }

    public default void onPointPressed(Point point, MouseButton mouseEvent) {
    }

    public default void onPointReleased(Point point) {
    }
}
