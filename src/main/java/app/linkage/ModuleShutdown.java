/*
 * Disables the indicator's holder each time a point is pressed; neither the point nor the button
 * is looked at.
 */
package app.linkage;

import java.awt.Point;

class ModuleShutdown implements PointListener {
    private final StatusIndicator2 indicator;

    ModuleShutdown(StatusIndicator2 indicator) {
        this.indicator = indicator;
    }

    @Override
    public void onPointPressed(Point point, MouseButton button) {
        indicator.getHolder().setEnabled(false);
    }
}
