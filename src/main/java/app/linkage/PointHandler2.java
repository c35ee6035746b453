package app.linkage;

import java.awt.Point;

/** Hands a click on a friend row's header to the row. */
class PointHandler2 implements PointListener {
    private final AccountPanel panel;

    PointHandler2(AccountPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onPointPressed(Point point, MouseButton button) {
        AccountPanel.dispatchClick(panel, button);
    }
}
