package app.linkage;

/** Stand-in for the state the game is in (loading a world, in a menu, playing). There is no game here. */
public final class GameState {
    private GameState() {
    }

    public static int current() {
        throw new IllegalStateException("no game is running");
    }

    public static boolean isLoading() {
        throw new IllegalStateException("no game is running");
    }

    public static boolean isInMenu() {
        throw new IllegalStateException("no game is running");
    }
}
