/*
 * Sets the layout panel's scale to a fixed index, then lays out the owner's children again to show
 * the change.
 */
package app.linkage;

class SelectHandler implements Task2 {

    final ListPanel2 owner;
    final LayoutPanel area;
    final int index;

    SelectHandler(ListPanel2 owner, LayoutPanel area, int index) {
        this.owner = owner;
        this.area = area;
        this.index = index;
    }

    @Override
    public void run() {
        area.setScale(index);
        owner.layoutChildren();
    }
}
