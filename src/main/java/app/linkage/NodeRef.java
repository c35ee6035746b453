package app.linkage;

/** Stand-in for one potion kind of the game, found by its id. There is no game here to look in. */
public class NodeRef {
    private final Object handle;

    public NodeRef(Object handle) {
        this.handle = handle;
    }

    public static NodeRef getAt(int id) {
        throw new IllegalStateException("no game is running");
    }

    public Object getHandle() {
        return handle;
    }

    public int getIndex() {
        throw new IllegalStateException("no game is running");
    }

    public boolean hasIcon() {
        throw new IllegalStateException("no game is running");
    }

    public int getIconIndex() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isBeneficial() {
        throw new IllegalStateException("no game is running");
    }
}
