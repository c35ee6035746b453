package app.linkage;

/** Stand-in for a tab of the game's item list, which lists the kinds of an item. There is no game here. */
public class Anchor2 {
    private final Object handle;

    public Anchor2(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public static Anchor2 current() {
        throw new IllegalStateException("no game is running");
    }

    public Object getList() {
        throw new IllegalStateException("no game is running");
    }
}
