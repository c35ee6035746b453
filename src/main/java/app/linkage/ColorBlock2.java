/*
 * Outline-drawing component coloured from Palette.base, plus a class-wide component array that the
 * static initializer sets up with three slots.
 */
package app.linkage;

import java.awt.Color;

public class ColorBlock2 extends Component2 {
    private Color color;
    private static Component2[] blocks;

    static {
        // At class initialisation the array is still null, so this allocates it; later setBlocks
        // calls replace it.
        if (getBlocks() == null) {
            setBlocks(new Component2[3]);
        }
    }

    {
        color = Palette.base;
    }

    @Override
    public void paint() {
        RenderUtils.drawRectOutline(getX() + 1.0, getY(), getRight() - 2.0, getBottom(), getColor(), 1.0f);
    }

    public static Component2[] getBlocks() {
        return blocks;
    }

    public ColorBlock2(int width, int height) {
        setWidth(width);
        setHeight((double) height);
        // color already holds Palette.base here, because the instance initializer runs before this
        // constructor body.
        setColor(color);
    }

    public static void setBlocks(Component2[] newBlocks) {
        blocks = newBlocks;
    }
}
