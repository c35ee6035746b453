/*
 * Integer rectangle with public final position and size fields and no behaviour of its own.
 */
package app.linkage;

public class Rect3 {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public Rect3(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
