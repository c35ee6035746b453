package app.linkage;

/** Stand-in for the game's drawing of an atlas icon on screen. There is no game here to draw with. */
public final class Particles {
    private Particles() {
    }

    public static void draw(StackHandle stack, int x, int y, int z, int width, int height, ItemHolder icon) {
        throw new IllegalStateException("no game is running");
    }
}
