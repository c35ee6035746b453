package app.linkage;

import java.awt.Color;

/** A rounded box filled with its colour, brighter while highlighted or active. */
public class SwatchItem extends Component2 {
    protected boolean highlighted;
    protected boolean active;
    private final Color color;
    private final double radius;

    public SwatchItem(double width, double height, Color color) {
        this(width, height, color, 2.0);
    }

    public SwatchItem(double width, double height, Color color, double radius) {
        this.color = color;
        this.radius = radius;
        setSize(width, height);
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void paint() {
        Color fill = highlighted || active ? color.brighter() : color;
        RenderUtils.drawRectWithShadow(getX(), getY(), getWidth(), getHeight(), fill, false, (float) radius, 1.0F);
    }
}
