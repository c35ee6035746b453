package app.linkage;

/**
 * Lays the children of a panel out in rows, left to right, wrapping when a row is full; the
 * threshold is the height above which the panel scrolls.
 */
public class FlowLayout extends ChildManager {
    private double threshold;

    public FlowLayout(ScrollPanel owner) {
        super(owner);
    }

    public double getThreshold() { return threshold; }
    public void setThreshold(double threshold) { this.threshold = threshold; }

    @Override
    public void layout() {
        double x = owner.getX();
        double y = owner.getContentY();
        double rowHeight = 0.0;
        for (Component2 child : owner.getRoots()) {
            if (!child.isVisible()) continue;
            double width = child.getLayoutWidth();
            if (x > owner.getX() && x + width > owner.getX() + owner.getWidth()) {
                x = owner.getX();
                y += rowHeight + getSpacing();
                rowHeight = 0.0;
            }
            child.setBounds(x, y, width, child.getLayoutHeight());
            x += width + getSpacing();
            rowHeight = Math.max(rowHeight, child.getHeight());
        }
    }

    /** The height of the rows when laid out at the panel's width. */
    @Override
    public double getContentHeight() {
        double x = 0.0;
        double height = 0.0;
        double rowHeight = 0.0;
        boolean any = false;
        for (Component2 child : owner.getRoots()) {
            if (!child.isVisible()) continue;
            double width = child.getLayoutWidth();
            if (x > 0.0 && x + width > owner.getWidth()) {
                height += rowHeight + getSpacing();
                x = 0.0;
                rowHeight = 0.0;
            }
            x += width + getSpacing();
            rowHeight = Math.max(rowHeight, child.getLayoutHeight());
            any = true;
        }
        return any ? height + rowHeight : 0.0;
    }
}
