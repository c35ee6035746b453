/*
 * Shows a view component as a pop-up tied to a source component, placed by a point and sized by a
 * dimension. show walks up from an owner to the nearest DragNode ancestor and adds the given
 * widget to its children once. onClose walks up from the source instead, removes this widget from
 * that node, then runs the optional close callback before the base close. Listeners passed to
 * setPointFilter or setSelectionHandler are added, not replaced. Selection is decided by
 * ModuleManager2, while focus and dragging are local flags.
 */
package app.linkage;

public class ProxyWidget extends Component2 {

    private final Component2 source;
    private final Component2 view;
    private Object clickAction;
    private Runnable onClose;
    private boolean draggable = true;
    private boolean focused;

    public ProxyWidget(Component2 source, Component2 view) {
        this.source = source;
        this.view = view;
    }

    /** Puts the pop-up at the given point. */
    public void setAnchor(java.awt.Point anchor) {
        setPosition(anchor.x, anchor.y);
    }

    /** Gives the pop-up the given size. */
    public void setExtent(java.awt.Dimension extent) {
        setSize(extent.width, extent.height);
    }

    public Component2 getSource() {
        return source;
    }

    public Component2 getView() {
        return view;
    }

    public Component2 getContent() {
        return view;
    }

    /**
     * Follows parent links from the source to its topmost ancestor; a source with no parent is
     * returned itself.
     */
    public Component2 getContainer() {
        Component2 root = source;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root;
    }

    public Component2 getTarget7() {
        return getContainer();
    }

    /**
     * The widget argument is added, not this; nothing happens when the owner has no DragNode
     * ancestor, and a widget already among the children is not added again.
     */
    public void show(Component2 owner, ProxyWidget widget) {
        Component2 node = owner;
        while (node != null && !(node instanceof DragNode)) {
            node = node.getParent();
        }
        if (node != null && !((DragNode) node).getChildren().contains(widget)) {
            ((DragNode) node).getChildren().add(widget);
        }
    }

    public void place(Component2 owner, ProxyWidget widget) {
        show(owner, widget);
    }

    public void attach(Component2 owner, ProxyWidget widget) {
        show(owner, widget);
    }

    @Override
    public void onClose() {
        Component2 node = source;
        while (node != null && !(node instanceof DragNode)) {
            node = node.getParent();
        }
        if (node != null) {
            ((DragNode) node).getChildren().remove(this);
        }
        if (onClose != null) {
            onClose.run();
        }
        super.onClose();
    }

    public void setPointFilter(PointListener pointFilter) {
        addListener(pointFilter);
    }

    public void setSelectionHandler(PointListener selectionHandler) {
        addListener(selectionHandler);
    }

    public void setClickAction(Object clickAction) {
        this.clickAction = clickAction;
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isSelected() {
        return ModuleManager2.isSelected(this);
    }

    public boolean isFocused() {
        return focused;
    }
}
