package app.linkage;

/** A click on the header badge of an on-screen element's panel switches the element off. */
class BadgeHandler implements Task2 {
    private final InfoOverlay host;

    BadgeHandler(ReflectiveLinker6 panel, InfoOverlay host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.setEnabled(false);
    }
}
