package app.linkage;

/** A click on a toggle box's side button switches the box as Enter does. */
class TaskRunner implements Runnable {
    private final ToggleBox box;

    TaskRunner(ToggleBox box, GameStage stage) {
        this.box = box;
    }

    @Override
    public void run() {
        box.toggle();
    }
}
