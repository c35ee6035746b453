/*
 * Lays out an ItemPanel's items in one horizontal row inside a ScalePanel, each vertically
 * centered, with 2 units between items and a header offset that grows with their total width.
 * Events reach the panel first and then the item panel, and a panel without children calls
 * fireLast on the item panel.
 */
package app.linkage;

import java.util.List;

class Stack2 extends ScalePanel {
    final ItemPanel items;

    @Override
    protected void layoutChildren() {
        double currentX = 0.0;
        double centerY = getY() + getHeight() / 2.0;
        for (Component2 child : (List<Component2>) ItemPanel.itemsOf(this.items)) {
            try {
                // The base offset is used here, not the override below, which already counts the
                // children's widths.
                child.setX(getX() + super.getHeaderOffset() + currentX);
                child.setY(centerY - child.getHeight() / 2.0);
                if (!child.getChildren().isEmpty()) {
                    child.relayout();
                }
            } catch (HookException e) {
                throw unwrap(e);
            }

            child.pack();

            // Advance uses the width after pack, plus the 2-unit gap.
            currentX += child.getWidth() + 2.0;
        }
    }

    private static HookException unwrap(HookException e) {
        return e;
    }

    @Override
    public void updateLayout() {
        try {
            if (getChildren().isEmpty()) {
                this.items.fireLast();
            }
        } catch (HookException e) {
            throw unwrap(e);
        }
    }

    Stack2(ItemPanel items, String id, boolean preferredMove, boolean allowOverlap) {
        super(id, preferredMove, allowOverlap);
        this.items = items;
    }

    @Override
    public float getHeaderOffset() {
        float totalWidth = 0.0F;
        for (Component2 child : (List<Component2>) ItemPanel.itemsOf(this.items)) {
            totalWidth += (float) child.getWidth() + 2.0F;
        }
        // Two children of width 10 give (10 + 2) + (10 + 2) = 24, plus a final 2, so 26 over the
        // base offset.
        return super.getHeaderOffset() + (totalWidth + 2.0F);
    }

    @Override
    public void onEvent(Event item) {
        super.onEvent(item);
        this.items.onEvent(item);
    }
}
