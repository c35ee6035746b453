package app.linkage;

/** Stand-in for the game's player controller, which clicks the slots of containers for the player. There is no game here. */
public class PlayerController {
    private final Object handle;

    public PlayerController(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public void clickSlot(int windowId, int slot, int button, int mode, TextField2 player) {
        throw new IllegalStateException("no game is running");
    }

    public void clickWindow(int windowId, int slot, int button, int mode, TextField2 player) {
        clickSlot(windowId, slot, button, mode, player);
    }

    public boolean isReady() {
        throw new IllegalStateException("no game is running");
    }

    public Entity2 getTargetEntity() {
        throw new IllegalStateException("no game is running");
    }

    public double getReach() {
        throw new IllegalStateException("no game is running");
    }
}
