/*
 * Panel tied to one TreeItem: refresh copies the panel's own enabled state onto that item's five
 * cells and its root, then repaints the holder.
 */
package app.linkage;

class ValueCommitter extends ThemedPanel {
    final TreeItem item;

    @Override
    public void refresh() {
        TreeItem.getCellD(this.item).setEnabled(this.isEnabled());
        TreeItem.getCellI(this.item).setEnabled(this.isEnabled());
        TreeItem.getCellH(this.item).setEnabled(this.isEnabled());
        TreeItem.getCellC(this.item).setEnabled(this.isEnabled());
        TreeItem.getCellE(this.item).setEnabled(this.isEnabled());
        TreeItem.getRoot(this.item).setEnabled(this.isEnabled());
        this.getHolder().repaint();
    }

    ValueCommitter(TreeItem treeItem, DragNode node, String s, String s2) {
        super(node, s, s2);
        item = treeItem;
    }
}
