package app.linkage;

/** The size of the game's screen in scaled units. */
public class Resolution {
    private final double width;
    private final double height;

    public Resolution(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() { return width; }
    public double getHeight() { return height; }
}
