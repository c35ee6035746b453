package app.linkage;

/** Stand-in for a screen of the game that shows a container, and for the textures of the game's screens. There is no game here. */
public class ViewState {
    private final Object handle;

    public ViewState(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    /** The container that the screen shows. */
    public Chest getContainer() {
        throw new IllegalStateException("no game is running");
    }

    public Chest getChest() {
        return getContainer();
    }

    public Chest container() {
        return getContainer();
    }

    public static Object inventoryTexture() {
        throw new IllegalStateException("no game is running");
    }

    public Chest getTexture() {
        throw new IllegalStateException("no game is running");
    }

    public String getName() {
        throw new IllegalStateException("no game is running");
    }

    public Chest getOwner() {
        return getContainer();
    }
}
