/*
 * A clickable row for one module. paint draws a 12-unit header with the module name, in accent
 * colour when the module is enabled. While the slot is active, paint also draws one indented line
 * per collected setting, as label: value. The height it asks for grows by one row per setting
 * while active. Package-level static setters let other code switch activity and drive reordering.
 * Settings appear only after rebuildItems, since items starts empty.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class ToolbarSlot extends ClickableWidget {

    private static final double ROW_HEIGHT = 12.0;

    private final DragNode host;
    private final Module model;
    private final List<ConfigItem<?, ?>> items = new ArrayList<>();
    private boolean active;
    private boolean reordering;
    private double lastY;
    private double targetY;

    public ToolbarSlot(DragNode host, Module model) {
        this.host = host;
        this.model = model;
        setHeight(ROW_HEIGHT);
    }

    public Module getModel() {
        return model;
    }

    public Module getTarget() {
        return model;
    }

    public DragNode getHost() {
        return host;
    }

    static boolean isActiveOf(ToolbarSlot slot) {
        return slot.active;
    }

    static void setActive(ToolbarSlot slot, boolean active) {
        slot.active = active;
    }

    static void setLastY(ToolbarSlot slot, double lastY) {
        slot.lastY = lastY;
    }

    static void setTargetY(ToolbarSlot slot, double targetY) {
        slot.targetY = targetY;
    }

    static void setReordering(ToolbarSlot slot, boolean reordering) {
        slot.reordering = reordering;
    }

    public double getBaseY() {
        // Because lastY + (targetY - lastY) equals targetY, the base is the target position while
        // reordering and the laid-out y otherwise.
        return reordering ? lastY + (targetY - lastY) : getY();
    }

    public void rebuildItems() {
        // Clearing first keeps repeated rebuilds from listing a setting twice.
        items.clear();
        items.addAll(model.getSettings());
    }

    public void activateItems() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    @Override
    public double getPreferredHeight() {
        // For example, an active slot with 3 settings asks for 12 + 3*12 = 48.
        return ROW_HEIGHT + (active ? items.size() * ROW_HEIGHT : 0.0);
    }

    @Override
    public void paint() {
        super.paint();
        RenderUtils.drawFilledRectFloat(getX(), getY(), getWidth(), ROW_HEIGHT, isHovered() ? Palette.HOVER_FILL : Palette.SURFACE);
        TextRenderer renderer = getFont(0.8);
        renderer.drawString(model.getName(), getX() + 4.0, getY() + 2.0, model.isEnabled() ? Palette.ACCENT : Palette.TEXT);
        if (active) {
            TextRenderer small = getFont(0.7);
            // Setting lines start just below the header row, one row apart.
            double y = getY() + ROW_HEIGHT;
            for (ConfigItem<?, ?> item : items) {
                small.drawString(item.getLabel() + ": " + item.valueText(), getX() + 8.0, y + 2.0, Palette.MUTED_TEXT);
                y += ROW_HEIGHT;
            }
        }
    }
}
