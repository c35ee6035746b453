package app.linkage;

/** A spacer of a given size; filled, it is drawn as a box in its colour. */
public class ResizablePanel extends Component2 {
    private boolean filled;

    public ResizablePanel(double width, double height) {
        setWidth(width);
        setHeight(height);
    }

    /** The spacer's extent along the column it stands in, its height. */
    public void setLength(double length) {
        setHeight(length);
    }

    public ResizablePanel setFilled(boolean filled) {
        this.filled = filled;
        return this;
    }

    @Override
    public void paint() {
        super.paint();
        if (filled) {
            RenderUtils.drawFilledRectFloat(getX(), getY(), getWidth(), getHeight(), getColor());
        }
    }
}
