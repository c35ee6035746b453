package app.linkage;

/** Stand-in for the game's property of a block that holds the way it faces. There is no game here. */
public final class ListFactory {
    private ListFactory() {
    }

    public static KeyHolder key() {
        throw new IllegalStateException("no game is running");
    }
}
