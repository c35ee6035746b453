package app.linkage;

/** A click on a slot of a container, queued to be made on a later tick. */
public class ViewportRequest {
    private final int windowId;
    private final int slot;
    private final int button;
    private final int mode;

    public ViewportRequest(int windowId, int slot, int button, int mode) {
        this.windowId = windowId;
        this.slot = slot;
        this.button = button;
        this.mode = mode;
    }

    public int getWindowId() {
        return windowId;
    }

    public int getSlot() {
        return slot;
    }

    public int getButton() {
        return button;
    }

    public int getMode() {
        return mode;
    }

    /** Makes the click for the player. */
    public void execute() {
        Settings.getController().clickSlot(windowId, slot, button, mode, Settings.getPlayer());
    }

    public void applyViewport() {
        execute();
    }
}
