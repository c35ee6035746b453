package app.linkage;

/** Stand-in for the vertical motion of the game's player. There is no game here to move. */
public final class PlayerMotion {
    private PlayerMotion() {
    }

    public static double getY() {
        throw new IllegalStateException("no game is running");
    }

    public static void setY(double y) {
        throw new IllegalStateException("no game is running");
    }
}
