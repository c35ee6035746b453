/*
 * Extends TextBadge with a stored LayoutPanel and a width fixed at 330, in place of whatever width
 * TextBadge would report.
 */
package app.linkage;

class TitledItem extends TextBadge {

    final LayoutPanel itemData;

    TitledItem(LayoutPanel panel, DragNode node, String text, String detail) {
        super(node, text, detail);
        this.itemData = panel;
    }

    @Override
    public double getWidth() {
        return 330;
    }
}
