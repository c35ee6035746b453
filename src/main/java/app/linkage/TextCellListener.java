package app.linkage;

import java.awt.Point;

/** A press on the cell's text counts as a click on the cell. */
class TextCellListener implements PointListener {
    final TextCell cell;
    final WidgetListener listener;

    TextCellListener(TextCell cell, WidgetListener listener) {
        this.cell = cell;
        this.listener = listener;
    }

    @Override
    public void onPointPressed(Point point, MouseButton button) {
        listener.onClick(cell);
    }
}
