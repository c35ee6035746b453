package app.linkage;

class ScreenOpener implements Task2 {

    final ToolbarPanel3 controller;
    final Module screen;

    ScreenOpener(ToolbarPanel3 controller, Module screen) {
        this.controller = controller;
        this.screen = screen;
    }

    @Override
    public void run() {
        ToolbarPanel3.getHost(controller).setLeftItem(this.screen);
        ToolbarPanel3.getHost(controller).setRightItem(this.screen).refresh();
        ToolbarPanel3.getHost(controller).relayout();
    }

}
