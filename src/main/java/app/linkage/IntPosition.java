package app.linkage;

/** A position whose three coordinates the add-on holds itself, where older versions give them one by one. */
public class IntPosition extends ColorRgb {
    private final int red;
    private final int green;
    private final int blue;

    public IntPosition(int red, int green, int blue) {
        super(null);
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public int getRed() {
        return red;
    }

    @Override
    public int getGreen() {
        return green;
    }

    @Override
    public int getBlue() {
        return blue;
    }
}
