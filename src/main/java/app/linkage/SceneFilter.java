/*
 * Accepts a point inside the scene view's bounds but outside the region widget's bounds; any other
 * point goes to PointListener's default hitTest.
 */
package app.linkage;

import java.awt.Point;

class SceneFilter implements PointListener {
    final Bounds2 scene;
    final ProxyWidget region;

    @Override
    public boolean hitTest(Point point) {
        if (scene.getView().getBounds().contains(point)
                && !region.getBounds().contains(point)) return true;
        return PointListener.super.hitTest(point);
    }

    SceneFilter(Bounds2 $owner, ProxyWidget widget) {scene = $owner; region = widget; }
}
