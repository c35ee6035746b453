package app.linkage;

import java.awt.Point;

/** A click on a condition of the list takes it out of the rule group and off the list. */
class ItemClickHandler implements PointListener {
    final ListPanel owner;
    final StatusIndicator item;

    ItemClickHandler(ListPanel owner, StatusIndicator item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onPointPressed(Point point, MouseButton button) {
        ModuleManager2.taskExecutor.execute(() -> owner.removeItem(item));
    }
}
