package app.linkage;

/** Stand-in for a rotation of the game's drawing, which the matrix stack multiplies by. There is no game here. */
public class ItemMatrix {
    private final Object handle;

    public ItemMatrix(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public static ItemMatrix rotation(float x, float y, float z, boolean degrees) {
        throw new IllegalStateException("no game is running");
    }
}
