package app.linkage;

/** Enter in a toggle box names it, or clears it when it is already named. */
class ToggleHandler implements Runnable {
    private final ToggleBox box;

    ToggleHandler(ToggleBox box, GameStage stage) {
        this.box = box;
    }

    @Override
    public void run() {
        box.toggle();
    }
}
