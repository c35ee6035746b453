package app.linkage;

/** A click on a module list's badge: the list leaves the selected module and shows all again. */
class ItemSelectListener implements Runnable {

    final ToolbarPanel3 controller;
    final Module item;

    ItemSelectListener(ToolbarPanel3 controller, Module item) {
        this.controller = controller;
        this.item = item;
    }

    @Override
    public void run() {
        ToolbarPanel3.getHost(controller).setLeftItem(null).setRightItem(null);
        ToolbarPanel3.getHost(controller).relayout();
    }
}
