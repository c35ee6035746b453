/*
 * Stacks a ScrollPanel's visible children in one column and measures that column, and stores the
 * frame options set on the panel. layout reads the owner's content top, x and width, gives each
 * visible child the full panel width and its own layout height, and leaves a gap of spacing
 * between rows; hidden children take no space. getContentWidth and getContentHeight measure the
 * same visible set, and layout uses getContentHeight to centre the column when centered is set.
 * Most setters only store a flag or string; setEnabled and setShowBackground pass straight through
 * to the owner.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the children of a {@link ScrollPanel} and keeps the panel's frame options (header,
 * dragging, resizing, scrolling...). The base stacks the children top to bottom.
 */
public class ChildManager {
    /**
     * The panel whose roots are laid out; it also receives the layout-enabled and background
     * switches.
     */
    protected final ScrollPanel owner;
    /**
     * A list, not a set: each added class is appended, and a class added twice appears twice.
     */
    private final List<String> styleClasses = new ArrayList<>();
    private String name;
    private String title;
    private String caption;
    private String text;
    private String tooltip;
    private String style;
    private Object placement;
    /**
     * Fixed gap between rows. It counts once between each pair of visible children and never after
     * the last one.
     */
    private final double spacing = 2.0;
    private boolean draggable = true;
    private boolean resizable = true;
    private boolean scrollable = true;
    private boolean horizontalScroll;
    private boolean collapsible = true;
    private boolean closable = true;
    private boolean pinnable = true;
    private boolean collapsed;
    private boolean showHeader = true;
    private boolean showFooter = true;
    private boolean showScrollBar = true;
    private boolean showBorder = true;
    private boolean showShadow = true;
    private boolean selectable = true;
    private boolean focusable = true;
    private boolean clickable = true;
    private boolean visible = true;
    private boolean readOnly;
    private boolean highlighted;
    private boolean frozen;
    /**
     * Off by default, so the column starts at the top of the content area.
     */
    private boolean centered;

    public ChildManager(ScrollPanel owner) {
        this.owner = owner;
    }

    /** Places the visible children in a column from where the panel's content starts. */
    public void layout() {
        double y = owner.getContentY();
        // The offset is half the space left over, clamped at zero so that a column taller than the
        // view starts at the top rather than above it; for a view height of 100 and a content
        // height of 60, y moves down by 20.
        if (centered) y += Math.max(0.0, (owner.getViewHeight() - getContentHeight()) / 2.0);
        for (Component2 child : owner.getRoots()) {
            // Hidden children are skipped and do not advance y, which matches how getContentHeight
            // counts.
            if (!child.isVisible()) continue;
            child.setX(owner.getX());
            child.setY(y);
            child.setWidth(owner.getWidth());
            // The next row's y is this height plus spacing: heights of 10 and 20 put the rows at
            // y0 and y0 + 12.
            child.setHeight(child.getLayoutHeight());
            y += child.getHeight() + spacing;
        }
    }

    /** The width the children ask for: the widest preferred width. */
    public double getContentWidth() {
        // Starts at zero, so with no visible children the width is 0.
        double width = 0.0;
        for (Component2 child : owner.getRoots()) {
            if (child.isVisible()) width = Math.max(width, child.getLayoutWidth());
        }
        return width;
    }

    /** The height of the column: the preferred heights with the spacing between them. */
    public double getContentHeight() {
        double height = 0.0;
        int count = 0;
        for (Component2 child : owner.getRoots()) {
            if (!child.isVisible()) continue;
            height += child.getLayoutHeight();
            count++;
        }
        // n rows have n - 1 gaps: heights 10, 20 and 30 give 60 + 2 * 2 = 64. With zero rows the
        // result is 0 rather than -2.
        return count == 0 ? 0.0 : height + spacing * (count - 1);
    }

    /**
     * The four methods here are other names for the two measures: fit maps to width and limit maps
     * to height.
     */
    public double getWidth() { return getContentWidth(); }
    public double getHeight() { return getContentHeight(); }
    public double getFitValue() { return getContentWidth(); }
    public double getLimitValue() { return getContentHeight(); }

    public double getSpacing() { return spacing; }

    /**
     * Each of these four methods appends to the same list.
     */
    public void add(String styleClass) { styleClasses.add(styleClass); }
    public void addStyleClass(String styleClass) { styleClasses.add(styleClass); }
    public void register(String styleClass) { styleClasses.add(styleClass); }
    public void addClass(String styleClass) { styleClasses.add(styleClass); }

    public void setName(String name) { this.name = name; }
    public void setTitle(String title) { this.title = title; }
    public void setCaption(String caption) { this.caption = caption; }
    public void setText(String text) { this.text = text; }
    public void setTooltip(String tooltip) { this.tooltip = tooltip; }
    public void setStyle(String style) { this.style = style; }
    public void apply(String style) { setStyle(style); }
    public void setPlacement(Object placement) { this.placement = placement; }
    /**
     * The constraints string is stored as the placement object.
     */
    public void setConstraints(String constraints) { setPlacement(constraints); }
    /** Whether the owner lays its children out each frame. */
    public void setEnabled(boolean enabled) { owner.setLayoutEnabled(enabled); }
    /**
     * Stores one placement for the manager as a whole; the child argument is not read.
     */
    public void setPlacement(Component2 child, Object placement) { setPlacement(placement); }

    /**
     * setMovable and setOption1 write this same flag; setOption2 writes resizable;
     * setVerticalScroll and setOption3 write scrollable.
     */
    public void setDraggable(boolean draggable) { this.draggable = draggable; }
    public void setMovable(boolean movable) { this.draggable = movable; }
    public void setOption1(boolean draggable) { this.draggable = draggable; }
    public void setResizable(boolean resizable) { this.resizable = resizable; }
    public void setOption2(boolean resizable) { this.resizable = resizable; }
    public boolean isScrollable() { return scrollable; }
    public void setScrollable(boolean scrollable) { this.scrollable = scrollable; }
    public void setVerticalScroll(boolean scrollable) { this.scrollable = scrollable; }
    public void setOption3(boolean scrollable) { this.scrollable = scrollable; }
    public void setHorizontalScroll(boolean horizontalScroll) { this.horizontalScroll = horizontalScroll; }
    public void setCollapsible(boolean collapsible) { this.collapsible = collapsible; }
    public void setClosable(boolean closable) { this.closable = closable; }
    public boolean isCollapsed() { return collapsed; }
    public void setCollapsed(boolean collapsed) { this.collapsed = collapsed; }
    public boolean isShowHeader() { return showHeader; }
    public void setShowHeader(boolean showHeader) { this.showHeader = showHeader; }
    public void setShowFooter(boolean showFooter) { this.showFooter = showFooter; }
    public void setShowScrollBar(boolean showScrollBar) { this.showScrollBar = showScrollBar; }
    /**
     * Another spelling that delegates to setShowScrollBar.
     */
    public void setShowScrollbar(boolean showScrollBar) { setShowScrollBar(showScrollBar); }
    /**
     * Nothing is stored here; the value is passed to the owner.
     */
    public void setShowBackground(boolean showBackground) { owner.setBackgroundVisible(showBackground); }
    /**
     * Another spelling that delegates to setClosable.
     */
    public void setCloseable(boolean closable) { setClosable(closable); }
    public void setPinnable(boolean pinnable) { this.pinnable = pinnable; }
    public boolean isShowBorder() { return showBorder; }
    public void setShowBorder(boolean showBorder) { this.showBorder = showBorder; }
    public void setShowShadow(boolean showShadow) { this.showShadow = showShadow; }
    public void setSelectable(boolean selectable) { this.selectable = selectable; }
    public void setFocusable(boolean focusable) { this.focusable = focusable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
    public void setHighlighted(boolean highlighted) { this.highlighted = highlighted; }
    public void setFrozen(boolean frozen) { this.frozen = frozen; }
    /** Whether the column is placed in the middle of the panel's height rather than at its top. */
    public void setCentered(boolean centered) { this.centered = centered; }
}
