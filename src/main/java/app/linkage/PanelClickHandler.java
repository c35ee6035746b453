package app.linkage;

import java.awt.Point;
import java.util.concurrent.atomic.AtomicBoolean;

/** A click on one of the stack's items removes it; clicks are dropped while a removal is pending. */
class PanelClickHandler implements PointListener {
    final StackPanel owner;
    final AtomicBoolean busy;

    PanelClickHandler(StackPanel owner, AtomicBoolean busy) {
        this.owner = owner;
        this.busy = busy;
    }

    @Override
    public void onPointPressed(Point point, MouseButton button) {
        for (LabeledBar item : owner.getItems()) {
            if (!item.isHovered()) {
                continue;
            }
            if (busy.getAndSet(true)) {
                return;
            }
            ModuleManager2.taskExecutor.execute(() -> {
                try {
                    owner.removeItem(item);
                } finally {
                    busy.set(false);
                }
            });
            return;
        }
    }
}
