package app.linkage;

import java.awt.Point;

/** A left click on a toggle row switches its setting. */
class ProgressListener implements PointListener {
    private final ProgressLabel label;

    ProgressListener(ProgressLabel label) {
        this.label = label;
    }

    @Override
    public void onPointPressed(Point point, MouseButton button) {
        if (button == MouseButton.LEFT_CLICK) {
            label.refreshIfNeeded();
        }
    }
}
