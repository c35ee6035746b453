package app.linkage;

/** A row that folds open and shut; opening it runs its tracker. */
public class LinePanel extends Component2 {
    private final Task2 tracker;
    private boolean expanded;

    public LinePanel(Task2 tracker) {
        this.tracker = tracker;
    }

    static Task2 getTracker(LinePanel panel) {
        return panel.tracker;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
