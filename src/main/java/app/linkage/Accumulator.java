/*
 * A non-scrolling panel whose height, value and maximum are all the content height of its
 * children, and whose minimum is the width it was built with; locking stops later width changes.
 */
package app.linkage;

public class Accumulator extends ScrollPanel {

    private final double width;
    private boolean locked;

    public Accumulator(double width) {
        this.width = width;
        // locked is still false here, so the overridden setWidth passes the width on to the panel.
        setWidth(width);
        setScrollable(false);
    }

    public double sum() {
        return getChildManager().getContentHeight();
    }

    public double getValue() {
        return sum();
    }

    public double getMin() {
        return width;
    }

    public double getMax() {
        return sum();
    }

    public double getExtent() {
        return getHeight();
    }

    public boolean isExpanded() {
        // A visible panel whose children have no height counts as collapsed.
        return isVisible() && sum() > 0.0;
    }

    public void attach(Component2 child, Object... constraints) {
        add(child, constraints);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public double getHeight() {
        return sum();
    }

    @Override
    public void setWidth(double width) {
        if (!locked) {
            super.setWidth(width);
        }
    }
}
