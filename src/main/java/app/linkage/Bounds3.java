package app.linkage;

/**
 * The area a {@link Listener4} is drawn in, with the input it reads.
 */
public class Bounds3 {
    private final int width;
    private final int height;
    private final InputState view;

    public Bounds3(int width, int height, InputState view) {
        this.width = width;
        this.height = height;
        this.view = view;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getExtent() {
        return Math.max(width, height);
    }

    public InputState getView() {
        return view;
    }
}
