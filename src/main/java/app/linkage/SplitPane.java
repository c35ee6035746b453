package app.linkage;

/** A panel split in two panes side by side: the first on the left, the ones added after it to its right. */
public class SplitPane extends ShadowPainter {
    private final ShadowPainter firstPane;
    private final ShadowPainter secondPane;

    public SplitPane(double width, double height, ShadowPainter firstPane, ShadowPainter secondPane) {
        super(width, height);
        this.firstPane = firstPane;
        this.secondPane = secondPane;
        add(firstPane);
    }

    public ShadowPainter getFirstPane() {
        return firstPane;
    }

    public ShadowPainter getSecondPane() {
        return secondPane;
    }

    /** The pane that holds the panel's own rows: the first one. */
    public ShadowPainter getContainer() {
        return firstPane;
    }

    public void addPane(ShadowPainter pane, Object... constraints) {
        add(pane, constraints);
    }

    /** Places the visible panes in a row from the left, each at its own width and the panel's height. */
    @Override
    public void layoutChildren() {
        double x = getX();
        for (Component2 pane : getRoots()) {
            if (!pane.isVisible()) continue;
            pane.setX(x);
            pane.setY(getContentY());
            x += pane.getWidth() + getChildManager().getSpacing();
        }
    }
}
