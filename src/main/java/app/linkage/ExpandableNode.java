package app.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * A row that a click opens or shuts; a pop-out placed beside it shows while it is open. Its
 * update hooks run every frame, and it is ready once it has been drawn in a panel.
 */
public abstract class ExpandableNode extends ClickableWidget {
    private final List<Runnable> updates = new ArrayList<>();
    private boolean expanded;
    private boolean ready;

    protected ExpandableNode() {
        addListener(() -> setExpanded(!expanded));
    }

    public void registerUpdate(Runnable update) {
        updates.add(update);
    }

    @Override
    public void update() {
        for (Runnable update : new ArrayList<>(updates)) {
            update.run();
        }
        super.update();
    }

    @Override
    public void render() {
        ready = true;
        super.render();
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isReady() {
        return ready;
    }

    /** The panel that holds this row. */
    public ScrollPanel getPanel() {
        return getScrollPanel();
    }

    public double getPosX() {
        return getX();
    }

    public double getPosY() {
        return getY();
    }
}
