/*
 * Draws an outlined box holding two centred WrappedLabel children, an upper one at text scale 0.9
 * and a lower one at 0.65, whose values are set through setUpperValue and setLowerValue. Paint
 * places the labels around the vertical midpoint, stretches every child to the box's width and
 * paints it, and only then updates each label's limit from its width. The event, show, hide and
 * reset hooks do nothing.
 */
package app.linkage;

public class DualBar extends Component2 {
    private final WrappedLabel upperBar;
    private final WrappedLabel lowerBar;

    public void setLowerValue(double value) {
        lowerBar.setValue(value);
    }

    public void setUpperValue(double value) {
        upperBar.setValue(value);
    }

    @Override
    public void onEvent(Event e) {

    }

    @Override
    public void paint() {
        double margin = 5.0;

        RenderUtils.drawRectOutlineDefault(getX(), getY(), getWidth(), getHeight(), getColor());

        double half = getHeight() / 2.0;
        // The lower label sits half its text height below the midpoint and the upper one 7 above
        // it; at y 100 and height 40 the midpoint is 120, so the upper label is placed at 113.
        lowerBar.setY(getY() + half + lowerBar.getTextHeight() / 2.0);
        upperBar.setY(getY() + half - 7);

        for (Component2 child : getChildren()){
            child.setX(getX());
            child.setWidth(getWidth());
            child.paint();
        }

        lowerBar.setLimit(lowerBar.getWidth() - margin);
        upperBar.setLimit(upperBar.getWidth()- margin);

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void reset() {

    }

    public double getMinimum() {
        return 0;
    }

    public double getValue() {
        return 0;
    }

    public DualBar(String lowerText, String upperText){
        setBackground(Palette.background);

        upperBar= new WrappedLabel(upperText, 0.9);
        upperBar.setCentered(true);
        upperBar.setColor(Palette.neutralColor);
        upperBar.setPadding(4.0);
        upperBar.setVisible(true);
        setChildren(new Component2[]{upperBar});

        lowerBar= new WrappedLabel(lowerText, 0.65);
        lowerBar.setCentered(true);
        lowerBar.setColor(Palette.accentColor);
        lowerBar.setPadding(4.0);
        lowerBar.setVisible(true);
        setChildren(new Component2[]{lowerBar});
    }
}
