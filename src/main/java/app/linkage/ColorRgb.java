package app.linkage;

/** Stand-in for a whole-number position of the game (its three coordinates). There is no game here to read them from. */
public class ColorRgb {
    protected final Object palette;

    public ColorRgb(Object palette) {
        this.palette = palette;
    }

    public Object getHandle() {
        return palette;
    }

    public int getRed() {
        throw new IllegalStateException("no game is running");
    }

    public int getGreen() {
        throw new IllegalStateException("no game is running");
    }

    public int getBlue() {
        throw new IllegalStateException("no game is running");
    }
}
