/*
 * Keeps a tree of widgets, each a box with position, size, style fields and an ordered child list
 * whose order is drawing order. Each frame render updates a box, optionally restacks its children,
 * draws it and then recurses. Input arrives through mouseMoved, mouseClicked, mouseScrolled,
 * keyTyped and fireEvent, each walking the tree downward. Most hooks are chains of one-line
 * forwards ending in an empty method: a subclass may override any link, and the links after it run
 * only if it calls super. Text renderers come from one static factory that setFonts must fill
 * before any widget asks for a font.
 */
package app.linkage;

import app.Bounds;
import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Base of every on-screen widget: a box with a position and a size, children drawn and
 * hit-tested inside it, and the per-frame, input and lifecycle hooks that subclasses override.
 * Each hook is known under several names across the widgets; the first name of a group calls
 * the next, so the one a subclass overrides is reached.
 */
public abstract class Component2 {
    /**
     * Top-left corner, in the same space as the pointer coordinates that isInside and mouseMoved
     * receive.
     */
    private double x;
    private double y;
    private double width;
    private double height;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean active;
    private boolean hovered;
    /**
     * NaN until the first mouseMoved; isInside is false for NaN, so updateHover leaves the box
     * unhovered until the pointer has moved.
     */
    private double mouseX = Double.NaN;
    private double mouseY = Double.NaN;
    /**
     * When true, render restacks the children every frame through layoutChildren.
     */
    private boolean layoutEnabled;
    private double alpha = 1.0;
    /**
     * Only this padding feeds layoutChildren and the inner size; the X, Y, left and right paddings
     * below are only stored and returned here.
     */
    private double padding;
    private double paddingX;
    private double paddingY;
    private double paddingLeft;
    private double paddingRight;
    private double margin;
    private boolean hoverEffect;
    private boolean shadowVisible = true;
    private float cornerRadius;
    private Object node;
    private String description;
    private boolean selected;
    private double minWidth;
    private double minHeight;
    /**
     * Upper bound in getLayoutHeight; the default lets any preferred height through.
     */
    private double maxHeight = Double.MAX_VALUE;
    /**
     * NaN means no fixed height; any other value replaces the preferred height in getLayoutHeight
     * unless the box has a fixed size.
     */
    private double fixedHeight = Double.NaN;
    private boolean fixedSize;
    private Color color = Color.WHITE;
    /**
     * Null means no fill: drawBackground draws nothing and isBackgroundVisible is false.
     */
    private Color background;
    /**
     * Null makes getForeground fall back to color.
     */
    private Color foreground;
    private double spacing;
    private double delay;
    private Component2 parent;
    private Component2 tooltip;
    /**
     * Later children are drawn over earlier ones, so findAt, mouseClicked and mouseScrolled walk
     * this list from the end to reach the topmost first.
     */
    private final List<Component2> children = new ArrayList<>();
    /**
     * Consulted by mouseClicked before the box or its children see the event.
     */
    private final List<PointListener> pointListeners = new ArrayList<>();
    private final List<CharListener> charListeners = new ArrayList<>();
    /**
     * When false, updateHover always clears the hovered flag.
     */
    private boolean hoverEnabled = true;

    public double getX() { return x; }
    public double getY() { return y; }
    public double getWidth() { return width; }
    public double getHeight() { return height; }
    public void setX(double x) { this.x = x; }
    public void setY(double y) { this.y = y; }
    public void setWidth(double width) { this.width = width; }
    public void setHeight(double height) { this.height = height; }

    public void setPosition(double x, double y) {
        setX(x);
        setY(y);
    }

    /**
     * These three forward to setPosition, setWidth and setHeight; nothing is centred.
     */
    public void setCenter(double x, double y) { setPosition(x, y); }
    public void setCenterX(double width) { setWidth(width); }
    public void setCenterY(double height) { setHeight(height); }

    public void resize(double width) {
        setWidth(width);
    }

    public void setSize(double width, double height) {
        setWidth(width);
        setHeight(height);
    }

    /**
     * Copies the four values; later changes to the Bounds object do not move the box.
     */
    public void setBounds(Bounds bounds) { setBounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()); }
    public void setBounds(double x, double y, double width, double height) {
        setPosition(x, y);
        setSize(width, height);
    }

    public double getLeft() { return getX(); }
    public double getTop() { return getY(); }
    public void setLeft(double x) { setX(x); }
    public void setTop(double y) { setY(y); }
    public double getCurrentWidth() { return getWidth(); }

    public Bounds getBounds() {
        // A new Rect2 on each call, holding the values of that moment.
        return new Rect2(getX(), getY(), getWidth(), getHeight());
    }
    public double getBoundsWidth() { return getWidth(); }
    public double getBoundsHeight() { return getHeight(); }
    public void setBoundsWidth(double width) { setWidth(width); }
    public void setBoundsHeight(double height) { setHeight(height); }
    public double getWidth2() { return getWidth(); }
    public double getActualWidth() { return getWidth(); }
    public double getActualHeight() { return getHeight(); }
    public double getBoxWidth() { return getWidth(); }
    public double getBoxHeight() { return getHeight(); }
    public void setBoxWidth(double width) { setWidth(width); }
    public void setBoxHeight(double height) { setHeight(height); }
    public double getFrameWidth() { return getWidth(); }
    public double getFrameHeight() { return getHeight(); }
    public void setFrameWidth(double width) { setWidth(width); }
    public void setFrameHeight(double height) { setHeight(height); }

    public double getRight() { return getX() + getWidth(); }
    /**
     * Goes below zero when twice the padding exceeds the size; the same holds for the inner
     * height.
     */
    public double getInnerWidth() { return getWidth() - getPadding() * 2; }
    public double getInnerHeight() { return getHeight() - getPadding() * 2; }
    public double getBottom() { return getY() + getHeight(); }
    /** Whether part of the box lies inside its parent's box; a box with no parent always does. */
    public boolean isInViewport() {
        // Overlap is strict, so a child whose left edge lies exactly on the parent's right edge is
        // outside. Only the direct parent is checked, not further ancestors.
        return parent == null || getX() < parent.getRight() && getRight() > parent.getX()
                && getY() < parent.getBottom() && getBottom() > parent.getY();
    }

    public boolean isInside(double px, double py) {
        // Both edges are inclusive: a box at x 10 with width 20 takes points from 10 to 30.
        return px >= getX() && px <= getX() + getWidth() && py >= getY() && py <= getY() + getHeight();
    }

    public boolean isHovered() { return hovered; }
    public boolean isAvailable() { return isHovered(); }
    public boolean isMouseOver() { return isHovered(); }
    public boolean isHighlighted() { return isHovered(); }

    /** Sets whether the pointer is over this box, calling the enter or leave hooks on a change. */
    public void setHovered(boolean hovered) {
        // Repeating the same value fires no hook, so enter and leave calls alternate.
        if (this.hovered == hovered) return;
        this.hovered = hovered;
        if (hovered) {
            onMouseEnter();
        } else {
            onMouseLeave();
        }
    }

    /** Checks again whether the pointer is over this box, which may have moved since the pointer did. */
    public void updateHover() {
        // A hidden box, or one with hover turned off, becomes unhovered, which fires the leave
        // hook if it was hovered.
        setHovered(hoverEnabled && isVisible() && isInside(mouseX, mouseY));
    }

    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public boolean isVisible() { return visible; }
    public boolean isShown() { return isVisible(); }
    public boolean isHidden() { return !isVisible(); }
    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isLayoutEnabled() { return layoutEnabled; }
    public void setLayoutEnabled(boolean layoutEnabled) { this.layoutEnabled = layoutEnabled; }

    public double getAlpha() { return alpha; }
    public void setAlpha(double alpha) { this.alpha = alpha; }
    public double getPadding() { return padding; }
    public void setPadding(double padding) { this.padding = padding; }
    public double getPaddingX() { return paddingX; }
    public void setPaddingX(double paddingX) { this.paddingX = paddingX; }
    public double getPaddingY() { return paddingY; }
    public void setPaddingY(double paddingY) { this.paddingY = paddingY; }
    public double getPaddingLeft() { return paddingLeft; }
    public void setPaddingLeft(double paddingLeft) { this.paddingLeft = paddingLeft; }
    public double getPaddingRight() { return paddingRight; }
    public void setPaddingRight(double paddingRight) { this.paddingRight = paddingRight; }
    public void setMargin(double margin) { this.margin = margin; }
    public boolean hasHoverEffect() { return hoverEffect; }
    public void setHoverEffect(boolean hoverEffect) { this.hoverEffect = hoverEffect; }
    public boolean isShadowVisible() { return shadowVisible; }
    public void setShadowVisible(boolean shadowVisible) { this.shadowVisible = shadowVisible; }
    public float getCornerRadius() { return cornerRadius; }
    public void setCornerRadius(float cornerRadius) { this.cornerRadius = cornerRadius; }

    /** The setting or other model object that this box shows, or null. */
    public Object getNode() { return node; }
    public void bindModel(Object node) { this.node = node; }

    public Color getColor() { return color; }
    /** The colour the box is drawn in: its own colour unless a widget picks another. */
    public Color getHighlightColor() { return getColor(); }
    public void setColor(Color color) { this.color = color; }
    public Color getForeground() { return foreground != null ? foreground : getColor(); }
    public void setForeground(Color foreground) { this.foreground = foreground; }
    public Color getBackground() { return background; }
    /**
     * Returns this so calls can be chained.
     */
    public Component2 setBackground(Color background) {
        this.background = background;
        return this;
    }
    public Color getBackgroundColor() { return getBackground(); }
    public boolean isBackgroundVisible() { return getBackground() != null; }
    public Color getFillColor() { return getBackground(); }
    public void setFillColor(Color color) { setBackground(color); }

    public Component2 getParent() { return parent; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    /**
     * Base answers: always expanded, never vertical, never satisfied; setExpanded ignores its
     * argument.
     */
    public boolean isExpanded() { return true; }
    public boolean isVertical() { return false; }
    public void setExpanded(boolean expanded) { }
    /** Lays out the box's own children again, for a box whose content is shown. */
    public void expand() { layoutChildren(); }
    public boolean isSatisfied() { return false; }
    public void onHidden() { }
    public void setParent(Component2 parent) { this.parent = parent; }

    /** The nearest panel holding this box, or null. */
    public ScrollPanel getScrollPanel() {
        // Starts at the parent, so a ScrollPanel does not return itself.
        for (Component2 node = getParent(); node != null; node = node.getParent()) {
            if (node instanceof ScrollPanel) return (ScrollPanel) node;
        }
        return null;
    }

    public ScrollPanel getParentPanel() { return getScrollPanel(); }

    public Component2 getRoot() {
        Component2 root = this;
        while (root.getParent() != null) root = root.getParent();
        return root;
    }

    /**
     * The live list, not a copy; adding through it skips setParent.
     */
    public List<? extends Component2> getChildren() { return children; }

    /** The children in drawing order. */
    public List<Component2> getComponents() { return children; }

    public void setChildren(Component2... components) {
        // Old children lose their parent link before the list is cleared; a component passed again
        // is simply linked back.
        for (Component2 child : children) {
            child.setParent(null);
        }
        children.clear();
        addChildren(components);
    }

    public void addChildren(Component2... components) {
        for (Component2 child : components) {
            addChild(child);
        }
    }

    public void addParts(Component2... components) {
        addChildren(components);
    }

    public void addComponents(Component2... components) {
        addChildren(components);
    }

    public void addChild(Component2 child, Object... constraints) {
        // Null is skipped and the constraints are ignored. Duplicates are not checked, and a child
        // still listed under another parent stays in that list; only its parent link moves.
        if (child == null) return;
        child.setParent(this);
        children.add(child);
    }

    public void removeChild(Component2 child) {
        // Removes the first occurrence only, and clears the parent link only when the child was
        // listed.
        if (children.remove(child)) child.setParent(null);
    }

    public void clearChildren() {
        setChildren();
    }

    public void clearLayout() { clearChildren(); }

    /** The deepest visible child under the point, or this box, or null when the point is outside. */
    public Component2 findAt(double px, double py) {
        // The test stops here when the point lies outside this box, so a child drawn beyond its
        // parent's box is never found.
        if (!isVisible() || !isInside(px, py)) return null;
        // Reverse order returns the topmost child first; the first hit wins even if a lower
        // sibling also contains the point.
        for (int i = children.size() - 1; i >= 0; i--) {
            Component2 hit = children.get(i).findAt(px, py);
            if (hit != null) return hit;
        }
        return this;
    }

    /** The text renderers by scale and boldness, set by the controller once its monitor is made. */
    private static BiFunction<Double, Boolean, TextRenderer> fonts;

    public static void setFonts(BiFunction<Double, Boolean, TextRenderer> fonts) {
        Component2.fonts = fonts;
    }

    /** The text renderer at the given scale. */
    public TextRenderer getTextRenderer(double scale) {
        // Before setFonts has run, fonts is null and this throws NullPointerException; every font
        // getter here ends in this method or getBoldFont.
        return fonts.apply(scale, false);
    }

    public TextRenderer getBoldFont(double scale) {
        return fonts.apply(scale, true);
    }

    public TextRenderer getTextRenderer() { return getTextRenderer(1.0); }
    public TextRenderer getAltRenderer(double scale) { return getBoldFont(scale); }
    public TextRenderer getFontSize(double scale) { return getTextRenderer(scale); }
    public TextRenderer getCompactFont(double scale) { return getTextRenderer(scale); }
    public TextRenderer getRotatedRenderer(double scale) { return getTextRenderer(scale); }
    public TextRenderer getBoldFontRenderer(double scale) { return getBoldFont(scale); }
    public TextRenderer getRenderer(double scale) { return getTextRenderer(scale); }
    public TextRenderer getFontRenderer(double scale) { return getTextRenderer(scale); }
    public TextRenderer getFont(double scale) { return getTextRenderer(scale); }
    public TextRenderer textRendererFor(double scale) { return getTextRenderer(scale); }
    public TextRenderer smallTextRendererFor(double scale) { return getTextRenderer(scale); }

    public double getOffsetX() { return 0.0; }
    public double getOffsetY() { return 0.0; }
    public double getOffset() { return 0.0; }
    public double getIndent() { return 0.0; }
    public double getMarginX() { return 0.0; }
    public double getMarginY() { return 0.0; }
    public double getExtraWidth() { return 0.0; }

    // preferred size
    public double getPreferredWidth() { return preferredWidth(); }
    /**
     * Default chain: the preferred width ends at getMinWidth, which returns the current width, not
     * the minWidth field.
     */
    public double preferredWidth() { return getCenterX(); }
    /** The width the box asks for; a box that spans a set width, such as the screen, gives it here. */
    public double getCenterX() { return measureHeight(); }
    /** The width the box's content needs; text widgets measure their text here. */
    public double measureHeight() { return getMinWidth(); }
    public double getMinWidth() { return getWidth(); }
    public double getPreferredHeight() { return preferredHeight(); }
    /**
     * Same for height: the default preferred height is the current height unless a subclass
     * overrides a link.
     */
    public double preferredHeight() { return getCenterY(); }
    /** The height the box asks for; a box that spans a set height gives it here. */
    public double getCenterY() { return measurePaddedWidth(); }
    /** The height the box's content needs, padding included; text widgets measure their lines here. */
    public double measurePaddedWidth() { return totalWeight(); }
    public double totalWeight() { return getMinHeight(); }
    public double getMinHeight() { return getHeight(); }
    public double getSpacing() { return spacing; }
    public void setSpacing(double spacing) { this.spacing = spacing; }
    public double getDelay() { return delay; }
    public void setDelay(double delay) { this.delay = delay; }
    public void onRemoved() { }

    public void setMinWidth(double minWidth) { this.minWidth = minWidth; }
    public void setMinHeight(double minHeight) { this.minHeight = minHeight; }
    public void setMaxHeight(double maxHeight) { this.maxHeight = maxHeight; }
    public void setFixedHeight(double fixedHeight) { this.fixedHeight = fixedHeight; }
    public void setPreferredHeight(double height) { setFixedHeight(height); }
    public void setPreferredWidth(double width) { setMinWidth(width); }
    public void setNeedsLayout(boolean needsLayout) { setLayoutEnabled(needsLayout); }
    public void invalidate() { relayout(); }
    public void setScale(double scale) { }
    public void setInteractive(boolean interactive) { setEnabled(interactive); }
    public void setTextColor(Color color) { setForeground(color); }
    public void setHoverEnabled(boolean hoverEnabled) { this.hoverEnabled = hoverEnabled; }
    /** The listeners that get the keys typed while this box has the keyboard. */
    public List<CharListener> getCharListeners() { return charListeners; }

    /** A box of fixed size keeps the size it was given when a layout places it. */
    public void setFixedSize(boolean fixedSize) { this.fixedSize = fixedSize; }

    /** The width a layout gives this box: the preferred width, at least the minimum. */
    public double getLayoutWidth() {
        // Example: minWidth 50 on a box 30 wide with default hooks gives 50. A fixed-size box
        // returns its width unchanged.
        if (fixedSize) return getWidth();
        return Math.max(minWidth, getPreferredWidth());
    }

    /** The height a layout gives this box: the fixed height, or the preferred one within the minimum and maximum. */
    public double getLayoutHeight() {
        if (fixedSize) return getHeight();
        if (!Double.isNaN(fixedHeight)) return fixedHeight;
        // Example: preferred 120 with minHeight 20 and maxHeight 100 gives 100. If minHeight
        // exceeds maxHeight, the minimum wins.
        return Math.max(minHeight, Math.min(maxHeight, getPreferredHeight()));
    }

    public void pack() {
        // With default hooks this only grows the box up to its minimums or sets its fixed height.
        setSize(getLayoutWidth(), getLayoutHeight());
    }

    public void updateBounds() { pack(); }

    // per frame: update, lay out, draw self, then the children
    public void render() {
        // A hidden box returns before update, so neither it nor any child updates, lays out or
        // draws.
        if (!isVisible()) return;
        update();
        // Children are stacked before the layout hook and before drawing, so both see the frame's
        // positions.
        if (layoutEnabled) layoutChildren();
        layout();
        draw();
        renderChildren();
    }

    public void renderChildren() {
        // Walks a copy, so a child may add or remove siblings during its render.
        for (Component2 child : new ArrayList<>(children)) {
            child.render();
        }
        if (tooltip != null && isHovered()) {
            // The tooltip is placed at the pointer and drawn after the children, so it lands on
            // top, and only while this box is hovered.
            tooltip.setPosition(mouseX, mouseY);
            tooltip.render();
        }
    }

    /** A box drawn at the pointer while the pointer is over this one. */
    public void setTooltip(Component2 tooltip) { this.tooltip = tooltip; }
    public void setTooltip(String text) { setTooltip(new TooltipBox(this, text)); }
    public Bounds getArea() { return getBounds(); }

    public void update() { onUpdate(); }
    public void update(double timeStep) { update(); }
    public void onUpdate() { refresh(); }
    public void refresh() { onRefresh(); }
    public void onRefresh() { }

    public void layout() { onLayout(); }
    public void relayout() { layoutChildren(); }
    public void onLayout() { updateLayout(); }
    public void updateLayout() { }

    /** Default layout: children stacked top to bottom, each as wide as this box. */
    protected void layoutChildren() {
        // Example: y 0, padding 4, spacing 2 and two visible children 10 and 20 high put them at y
        // 4 and y 16.
        double cy = getY() + getPadding();
        for (Component2 child : children) {
            // Hidden children keep their old bounds and take no space.
            if (!child.isVisible()) continue;
            child.setX(getX() + getPadding());
            child.setY(cy);
            child.setWidth(getWidth() - getPadding() * 2);
            // Width is forced to the inner width while height comes from getLayoutHeight, so
            // minWidth and fixedSize do not change a child's width here.
            child.setHeight(child.getLayoutHeight());
            cy += child.getHeight() + getSpacing();
        }
    }

    public void draw() { paint(); }
    /**
     * By default painting only fills the background; subclasses add their drawing after calling
     * super.
     */
    public void paint() { drawBackground(); }

    public void drawBackground() {
        if (background != null) {
            RenderUtils.drawFilledRectFloat(getX(), getY(), getWidth(), getHeight(), background);
        }
    }

    public void tick() {
        // No visibility check: hidden boxes and their children still get onTick.
        onTick();
        for (Component2 child : new ArrayList<>(children)) {
            child.tick();
        }
    }

    public void onTick() { }

    // input: the mouse event goes to the hook under each of its names, then to the children under the pointer
    public void onEvent(CallSiteLinker event) {
        // Starts a chain of one-line forwards ending in attach; overriding a link stops the links
        // after it unless it calls super.
        handleEvent(event);
    }

    public void handleEvent(CallSiteLinker event) { handleInput(event); }
    public void handleInput(CallSiteLinker event) { dispatchEvent(event); }
    public void dispatchEvent(CallSiteLinker event) { onMouseEvent(event); }
    public void onMouseEvent(CallSiteLinker event) { onAnimate(event); }
    public void onAnimate(CallSiteLinker event) { onEnter(event); }
    public void onEnter(CallSiteLinker event) { prepare(event); }
    public void prepare(CallSiteLinker event) { handlePress(event); }
    public void handlePress(CallSiteLinker event) { onPointerMove(event); }
    public void onPointerMove(CallSiteLinker event) { onPointer(event); }
    public void onPointer(CallSiteLinker event) { handle(event); }
    public void handle(CallSiteLinker event) { attach(event); }
    public void attach(CallSiteLinker event) {
        // The event must be an instance of all four types cast here; otherwise the first failing
        // cast throws ClassCastException and the remaining hooks are skipped.
        handleInput((InputEvent) event);
        onEvent((UiEvent) event);
        handleEvent((PanelEvent) event);
        onEvent((OverlayEvent) event);
    }

    public void handleInput(InputEvent event) { onInput(event); }
    public void onInput(InputEvent event) { }
    public void onEvent(UiEvent event) { handleEvent(event); }
    public void handleEvent(UiEvent event) { }
    public void handleEvent(PanelEvent event) { }
    public void onEvent(OverlayEvent event) { }

    /** Sends an event to this box under each name of its event hook, then to the visible children. */
    public void fireEvent(Event event) {
        // A hidden box and its whole subtree are skipped; children get the event after their
        // parent.
        if (!isVisible()) return;
        onEvent(event);
        for (Component2 child : new ArrayList<>(children)) {
            child.fireEvent(event);
        }
    }

    /**
     * Chain of forwards ending in the empty draw(Event).
     */
    public void onEvent(Event event) { handleEvent(event); }
    public void handleEvent(Event event) { onInput(event); }
    public void onInput(Event event) { onMouseEvent(event); }
    public void onMouseEvent(Event event) { onPointer(event); }
    public void onPointer(Event event) { onFrame(event); }
    public void onFrame(Event event) { onMessage(event); }
    public void onMessage(Event event) { onLayout(event); }
    public void onLayout(Event event) { paint(event); }
    public void paint(Event event) { draw(event); }
    public void draw(Event event) { }

    public void addListener(PointListener listener) { pointListeners.add(listener); }
    public void removeListener(PointListener listener) { pointListeners.remove(listener); }

    /**
     * Sends a mouse event to this box, then to its topmost visible child under the pointer, and so
     * down. The box's pointer listeners see it first; one whose hit test takes the point stops it.
     */
    public void mouseClicked(CallSiteLinker event) {
        if (!isVisible()) return;
        Point point = new Point(event.getX(), event.getY());
        for (PointListener listener : new ArrayList<>(pointListeners)) {
            // When a listener's hit test takes the point, no listener gets onPointPressed, and
            // neither the box nor its children see the event.
            if (listener.hitTest(point)) return;
        }
        for (PointListener listener : new ArrayList<>(pointListeners)) {
            // Both loops walk copies, so a listener may remove itself during the call.
            listener.onPointPressed(point, event.getHandler());
        }
        // Resolves to the CallSiteLinker overload, so the event runs down the chain to attach.
        onEvent(event);
        for (int i = children.size() - 1; i >= 0; i--) {
            Component2 child = children.get(i);
            // The child is picked by testing getSlot and getIndex against its box, and only the
            // topmost child containing them gets the event.
            if (child.isVisible() && child.isInside(event.getSlot(), event.getIndex())) {
                child.mouseClicked(event);
                return;
            }
        }
    }

    public void mouseMoved(double mouseX, double mouseY) {
        // Stores the pointer for updateHover and the tooltip, then passes it to every child,
        // hidden ones included; updateHover itself clears hover on hidden boxes.
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        updateHover();
        for (Component2 child : new ArrayList<>(children)) {
            child.mouseMoved(mouseX, mouseY);
        }
    }

    public void keyTyped(char character, int key) {
        for (Component2 child : new ArrayList<>(children)) {
            // Every visible child receives the key; this method does not consult the
            // charListeners.
            if (child.isVisible()) child.keyTyped(character, key);
        }
    }

    public boolean mouseScrolled(double mouseX, double mouseY, int amount) {
        for (int i = children.size() - 1; i >= 0; i--) {
            Component2 child = children.get(i);
            // Stops at the first child that returns true; a child under the pointer that returns
            // false lets lower siblings try. The base method returns false when no child consumes
            // the scroll.
            if (child.isVisible() && child.isInside(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, amount)) {
                return true;
            }
        }
        return false;
    }

    // the pointer enters
    public void onMouseEnter() { onHover(); }
    public void onHover() { startAnimation(); }
    public void startAnimation() { beginDrag(); }
    public void beginDrag() { press(); }
    public void press() { activate(); }
    public void activate() { onPress(); }
    public void onPress() { onEnter(); }
    public void onEnter() { }

    // the pointer leaves
    public void onMouseLeave() { stopAnimation(); }
    public void stopAnimation() { endDrag(); }
    public void endDrag() { release(); }
    public void release() { deactivate(); }
    public void deactivate() { onPointerExit(); }
    public void onPointerExit() { onExit(); }
    public void onExit() { }

    // lifecycle: shown, hidden, reset
    public void show() {
        // The box runs its own chain before its children, so a parent is shown before anything
        // inside it; children are walked on a copy.
        onShow();
        for (Component2 child : new ArrayList<>(children)) child.show();
    }

    public void onShow() { onOpen(); }
    public void onOpen() { onStart(); }
    public void onStart() { start(); }
    public void start() { init(); }
    public void init() { onInit(); }
    public void onInit() { onAttach(); }
    public void onAttach() { onLoad(); }
    public void onLoad() { onEnable(); }
    public void onEnable() { onResume(); }
    public void onResume() { register(); }
    public void register() { prepare(); }
    public void prepare() { }

    public void hide() {
        // Same order as show: the parent's chain runs first, ending in the empty detach, then each
        // child's.
        onHide();
        for (Component2 child : new ArrayList<>(children)) child.hide();
    }

    public void onHide() { onStop(); }
    public void onStop() { stop(); }
    public void stop() { close(); }
    public void close() { dispose(); }
    public void dispose() { onDetach(); }
    public void onDetach() { onDestroy(); }
    public void onDestroy() { onDispose(); }
    public void onDispose() { onClose(); }
    public void onClose() { onRemove(); }
    public void onRemove() { onUnload(); }
    public void onUnload() { onDisable(); }
    public void onDisable() { releaseResources(); }
    public void releaseResources() { onRelease(); }
    public void onRelease() { onDismiss(); }
    public void onDismiss() { detach(); }
    public void detach() { }

    /**
     * Not passed to children; the chain ends in the empty flush.
     */
    public void reset() { onReset(); }
    public void onReset() { onResize(); }
    public void onResize() { flush(); }
    public void flush() { }
}
