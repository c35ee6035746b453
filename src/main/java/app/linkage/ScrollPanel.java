package app.linkage;

import app.Bounds;
import java.awt.Color;
import java.util.List;

/**
 * A panel whose children are placed by its {@link ChildManager} and scrolled vertically when
 * they are taller than the panel. It has a header bar that a draggable panel is moved by.
 */
public abstract class ScrollPanel extends Component2 {
    private static final double HEADER_HEIGHT = 12.0;
    private static final double SCROLL_STEP = 10.0;

    protected boolean expanded;
    /** The area the panel took when it was last laid out. */
    protected Bounds bounds = new Rect2(0.0, 0.0, 0.0, 0.0);
    /** The height of the panel with all of its content shown. */
    protected double expandedHeight;
    private ChildManager childManager = new ChildManager(this);
    private double scrollOffset;
    private boolean autoScroll = true;
    private boolean grabbed;
    private boolean repositioned;
    private boolean opaque = true;
    private Runnable listener;
    private Anchor anchor = Anchor.TOP;
    private final Component2 scrollBar = new Component2() { };

    {
        setColor(Palette.BORDER);
    }

    /** The corners of the panel's box that are rounded, one bit each: all four. */
    public int getDepth() { return 1 | 2 | 4 | 8; }

    public ChildManager getChildManager() { return childManager; }
    public ChildManager getStyle() { return childManager; }
    public ChildManager getHeader() { return childManager; }
    public ChildManager getOptions() { return childManager; }
    public ChildManager getCaption() { return childManager; }
    public ChildManager getTitleLabel() { return childManager; }
    public void setCentered(boolean centered) { childManager.setCentered(centered); }
    public void setChildManager(ChildManager childManager) { this.childManager = childManager; }

    public List<Component2> getRoots() { return getComponents(); }

    public void setRoots(Component2... roots) {
        setChildren(roots);
        repaint();
    }

    public void addElement(Component2 child) {
        add(child);
    }

    public void add(Component2 child, Object... constraints) {
        addChild(child);
        repaint();
        if (listener != null) listener.run();
    }

    /** Run each time a child is added. */
    public void setListener(Runnable listener) { this.listener = listener; }

    public void addComponent(Component2 child, Object... constraints) {
        add(child, constraints);
    }

    public void removeAll() {
        clearChildren();
        scrollOffset = 0.0;
    }

    public void clear() { removeAll(); }
    public void clearRows() { removeAll(); }
    public void setRows(Component2... rows) { setRoots(rows); }
    public void setMinimumWidth(double width) { setMinWidth(width); }

    // scrolling
    public double getScrollOffset() { return scrollOffset; }

    /** Where the content starts: below the header, moved up by the scroll offset. */
    public double getContentY() {
        return getY() + getHeaderHeight() - scrollOffset;
    }

    private double getHeaderHeight() {
        return getScrollBar() == null ? 0.0 : HEADER_HEIGHT;
    }

    /** How far the content can scroll: what of it does not fit below the header. */
    public double getMaxScroll() {
        return Math.max(0.0, childManager.getContentHeight() - getViewHeight());
    }

    public double getViewHeight() {
        return getHeight() - getHeaderHeight();
    }

    /** Scrolls by the amount, kept between the top and the end of the content. */
    public void scrollBy(double amount) {
        scrollOffset = Math.max(0.0, Math.min(getMaxScroll(), scrollOffset + amount));
        repaint();
    }

    public void scrollTo(int offset) {
        scrollBy(offset - scrollOffset);
    }

    public void setAutoScroll(boolean autoScroll) { this.autoScroll = autoScroll; }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, int amount) {
        if (super.mouseScrolled(mouseX, mouseY, amount)) return true;
        if (!childManager.isScrollable() || getMaxScroll() <= 0.0) return false;
        scrollBy(amount > 0 ? -SCROLL_STEP : SCROLL_STEP);
        return true;
    }

    // layout
    public void repaint() {
        if (autoScroll) scrollOffset = Math.max(0.0, Math.min(getMaxScroll(), scrollOffset));
        layoutComponents();
        expandedHeight = getReach() + getHeaderHeight();
        bounds = computeBounds();
    }

    public double getExpandedHeight() { return expandedHeight; }

    /** Places the children; a panel that adds parts of its own places them after its children. */
    public void layoutComponents() { childManager.layout(); }

    /** The header bar, as tall as the header is: no height when the header is hidden. */
    public Component2 getScrollState() {
        scrollBar.setBounds(getX(), getY(), getWidth(), getHeaderHeight());
        return scrollBar;
    }

    /** The area the panel takes: its box, or its full content height when expanded. */
    public Bounds computeBounds() {
        return new Rect2(getX(), getY(), getWidth(), expanded ? getExpandedHeight() : getHeight());
    }

    @Override
    public boolean isInside(double px, double py) {
        return computeBounds().contains(px, py);
    }

    public void relayout() { repaint(); }
    public void refreshChildren() { updateChildren(); }
    public void updateChildren() { repaint(); }

    public void moveChildren(double deltaX, double deltaY) {
        for (Component2 child : getRoots()) {
            child.setX(child.getX() + deltaX);
            child.setY(child.getY() + deltaY);
            if (child instanceof ScrollPanel) ((ScrollPanel) child).moveChildren(deltaX, deltaY);
        }
    }

    @Override
    public void layoutChildren() {
        repaint();
    }

    /** Each frame the content is updated, then placed, then the panel's own layout hook runs. */
    @Override
    public void layout() {
        updateContent();
        repaint();
        super.layout();
    }

    public void updateContent() { updateLayout(); }

    /** The panel's content is laid out once a frame, by updateContent. */
    @Override
    public void onLayout() { }

    @Override
    public void draw() {
        if (opaque) drawBorder(expanded);
        super.draw();
    }

    public void drawBorder(boolean expanded) {
        if (childManager.isShowBorder()) {
            RenderUtils.drawRectOutlineDefault(getX(), getY(), getWidth(), getHeight(), getColor());
        }
    }

    @Override
    public double getMinWidth() { return computeValue(); }

    @Override
    public double getMinHeight() { return measure(); }

    /** The height the panel needs for its content. */
    public double measure() { return computeClamped(); }

    /** How far the content reaches down from the top of the content area. */
    public double getReach() { return childManager.getContentHeight(); }

    /** Takes the whole width of the box that holds the panel. */
    public void maximizeWidth() {
        if (getParent() != null) setWidth(getParent().getWidth());
    }

    public double computeValue() { return childManager.getContentWidth(); }
    public double computeClamped() { return childManager.getContentHeight(); }

    /** The header bar the panel is dragged by, or null when the header is hidden. */
    public Component2 getScrollBar() {
        if (!childManager.isShowHeader()) return null;
        scrollBar.setBounds(getX(), getY(), getWidth(), HEADER_HEIGHT);
        return scrollBar;
    }

    public void setGrabbed(boolean grabbed) { this.grabbed = grabbed; }
    public void setRepositioned(boolean repositioned) { this.repositioned = repositioned; }
    public void setOpaque(boolean opaque) { this.opaque = opaque; }
    public boolean isOpaque() { return opaque; }
    public void setBordered(boolean bordered) { childManager.setShowBorder(bordered); }
    public void setHighlighted(boolean highlighted) { childManager.setHighlighted(highlighted); }
    public void setAnchor(Anchor anchor) { this.anchor = anchor; }
    @Override
    public boolean isExpanded() { return !childManager.isCollapsed(); }
    public void setExpanded(boolean expanded) { childManager.setCollapsed(!expanded); }

    public void setBackgroundColor(Color color) { setBackground(color); }
    public void setPalette(Color color) { setBackground(color); }
    public void setBackgroundVisible(boolean visible) { opaque = visible; }
    public boolean isBackgroundVisible() { return opaque; }
    public void setBackgroundEnabled(boolean enabled) { opaque = enabled; }
    public void setResizable(boolean resizable) { childManager.setResizable(resizable); }
    /** A locked panel can be neither dragged nor resized. */
    public void setLocked(boolean locked) {
        childManager.setDraggable(!locked);
        childManager.setResizable(!locked);
    }
    public void setDraggable(boolean draggable) { childManager.setDraggable(draggable); }
    public void setScrollable(boolean scrollable) { childManager.setScrollable(scrollable); }
    /** A panel that takes the size of its content has nothing to scroll. */
    public void setAutoSize(boolean autoSize) { childManager.setScrollable(!autoSize); }
    public void setShowShadow(boolean showShadow) { childManager.setShowShadow(showShadow); }
    public void setFocusable(boolean focusable) { childManager.setFocusable(focusable); }
    public void setShadowEnabled(boolean showShadow) { setShowShadow(showShadow); }
}
