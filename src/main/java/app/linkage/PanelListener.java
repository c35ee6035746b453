package app.linkage;

/** The click on a panel's header label: folds a colour wheel open or shut, or switches a movable node on or off. */
class PanelListener implements WidgetListener {
    private final ColorWheelPanel wheel;
    private final DragNode node;

    PanelListener(ColorWheelPanel wheel) {
        this.wheel = wheel;
        this.node = null;
    }

    PanelListener(DragNode node) {
        this.wheel = null;
        this.node = node;
    }

    @Override
    public void onClick(ClickableWidget widget) {
        if (wheel != null) {
            ColorWheelPanel.setActive(wheel, !ColorWheelPanel.isActive(wheel));
        } else {
            node.setEnabled(!node.isEnabled());
        }
    }
}
