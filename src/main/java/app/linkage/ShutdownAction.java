package app.linkage;

/** Run by the close button of the kit editor's title: the editor and its item page are switched off. */
class ShutdownAction implements Task2 {
    final LayoutPanel panel;

    ShutdownAction(LayoutPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.applyEnabled(false, false);
    }
}
