/*
 * A widget that fills its whole box with one fixed colour, drawn over whatever background the base
 * paint lays down.
 */
package app.linkage;

import java.awt.Color;

public class ColorBlock extends Component2 {

    private final Color color;

    public ColorBlock(Color color) {
        this.color = color;
    }

    /**
     * Height comes before width here.
     */
    public ColorBlock(Color color, double height, double width) {
        this(color);
        setSize(width, height);
    }

    @Override
    public void paint() {
        super.paint();
        RenderUtils.drawFilledRectFloat(getX(), getY(), getWidth(), getHeight(), color);
    }
}
