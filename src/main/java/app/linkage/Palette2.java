package app.linkage;

/** An empty gap between two panels. */
public class Palette2 extends ResizablePanel {
    public Palette2(double width, double height) {
        super(width, height);
    }
}
