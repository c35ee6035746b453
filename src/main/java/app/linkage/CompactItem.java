/*
 * Extends TextBadge with a stored TooltipLayout and fixed sizing: the minimum height is always 13,
 * while the reported height is always 0.
 */
package app.linkage;

class CompactItem extends TextBadge {
    
    final TooltipLayout itemData;
    
    
    CompactItem(TooltipLayout layout, DragNode node, String text, String detail, double size) {
        super(node, text, detail, size);
        this.itemData = layout;
    }
    
    @Override
    public double getMinHeight() {
        return 13;
    }
    
    @Override
    public double getHeight() {
        return 0;
    }
}
