package app.linkage;

import java.awt.Point;

/** Keeps a press on the list, outside its open pop-up, from reaching the widgets under the pop-up. */
class DialogListener implements PointListener {
    final ListPanel owner;
    final Callout overlay;

    DialogListener(ListPanel owner, Callout overlay) {
        this.owner = owner;
        this.overlay = overlay;
    }

    @Override
    public boolean hitTest(Point point) {
        if (owner.getBounds().contains(point) && !overlay.getBounds().contains(point)) {
            return true;
        }
        return PointListener.super.hitTest(point);
    }
}
