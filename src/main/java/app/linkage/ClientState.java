package app.linkage;

/** Stand-in for the state of the game client: in a world, busy with a screen, idle. There is no game here. */
public final class ClientState {
    private ClientState() {
    }

    public static boolean isIngame() {
        throw new IllegalStateException("no game is running");
    }

    public static boolean isBusy() {
        throw new IllegalStateException("no game is running");
    }

    public static boolean isActive() {
        throw new IllegalStateException("no game is running");
    }

    public static boolean isMovementEnabled() {
        throw new IllegalStateException("no game is running");
    }

    public static boolean isInactive() {
        return !isIngame();
    }
}
