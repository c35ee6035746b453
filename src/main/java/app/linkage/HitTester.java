/*
 * Point listener that treats any point outside its owner's content bounds as consumed and tells
 * the owner's outside handler about it.
 */
package app.linkage;

import java.awt.Point;

class HitTester implements PointListener {
    private static RenderException unwrap(RenderException m) { return m; }

    HitTester(Bounds2 bounds) {
        owner = bounds;
    }

    final Bounds2 owner;

    @Override
    public boolean hitTest(Point point) {
        try {
            // Outside points report handled; inside points fall through to PointListener's
            // default.
            if (!Bounds2.content(owner).bounds().contains(point)) {
                Bounds2.handleOutside(owner);
                return true;
            }
        } catch (RenderException m) { throw unwrap(m); }
        return PointListener.super.hitTest(point);
    }
}
