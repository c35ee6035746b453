package app.linkage;

/** A message was added to the panel: it scrolls to the newest one at the bottom. */
class Listener8 implements Runnable {
    final MainPanel panel;

    Listener8(MainPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.scrollTo((int) Math.ceil(panel.getMaxScroll()));
    }
}
