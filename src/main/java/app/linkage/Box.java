/*
 * Keeps a size and draws it as a blurred rounded rectangle at the position it is given. render and
 * setBounds both just draw.
 */
package app.linkage;

/** A blurred, rounded backdrop; its size is given at twice the drawing scale. */
public class Box {
    private int width;
    private int height;

    public Box(int width, int height) {
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void draw(int x, int y, float cornerRadius, float spread) {
        // Width and height are halved here, so a Box sized 200 by 100 draws a backdrop of 100 by
        // 50.
        RenderUtils.drawRoundedRectBlur(x, y, width / 2.0, height / 2.0, cornerRadius, spread);
    }

    public void render(int x, int y, float cornerRadius, float spread) {
        draw(x, y, cornerRadius, spread);
    }

    public void setBounds(int x, int y, float cornerRadius, float spread) {
        draw(x, y, cornerRadius, spread);
    }
}
