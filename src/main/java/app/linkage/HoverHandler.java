package app.linkage;

/** The panel's button was clicked: the panel closes. */
class HoverHandler implements Runnable {
    final MenuPanel panel;

    HoverHandler(MenuPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.setVisible(false);
    }
}
