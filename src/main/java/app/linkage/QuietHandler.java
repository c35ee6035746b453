package app.linkage;

/** A key bind of the add-on's input options; it applies while the add-on is switched on. */
class QuietHandler extends ItemSet {
    private final InputHandler owner;

    QuietHandler(InputHandler owner) {
        this.owner = owner;
    }

    @Override
    public boolean isAvailable() {
        return owner.getEnabledOption().getCurrent();
    }

    @Override
    public void onUpdated() {
    }

    @Override
    public String describe() {
        return toText();
    }
}
