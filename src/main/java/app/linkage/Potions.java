package app.linkage;

/** Stand-in for the game's potion effects. There is no game here. */
public final class Potions {
    private Potions() {
    }

    public static Object resistance() {
        throw new IllegalStateException("no game is running");
    }

    public static Object strength() {
        throw new IllegalStateException("no game is running");
    }

    /** The colour of the potion in a thrown potion. */
    public static int colorOf(Object projectile) {
        throw new IllegalStateException("no game is running");
    }
}
