package app.linkage;

import java.util.List;

class Stack2 extends ScalePanel {
    final ItemPanel items;

    @Override
    protected void layoutChildren() {
        double currentX = 0.0;
        double centerY = getOriginY() + getSpan() / 2.0;
        for (Component2 child : (List<Component2>) ItemPanel.itemsOf(this.items)) {
            try {
                child.setMainOffset(getOriginX() + super.getHeaderOffset() + currentX);
                child.setCrossOffset(centerY - child.getHeight() / 2.0);
                if (child.hasSubItems()) {
                    child.layoutSubItems();
                }
            } catch (HookException e) {
                throw unwrap(e);
            }

            child.finish();

            currentX += child.getWidth() + 2.0;
        }
    }

    private static HookException unwrap(HookException e) {
        return e;
    }

    @Override
    public void finishLayout() {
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
        return super.getHeaderOffset() + (totalWidth + 2.0F);
    }

    @Override
    public void applyStyle(Event item) {
        super.applyStyle(item);
        this.items.applyStyle(item);
    }
}
