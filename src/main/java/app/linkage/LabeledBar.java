/*
 * Shows one text label inside an outlined box, laying out its WrappedLabel child to fill the bar
 * on every paint. The label's text serves as both label and caption, and the preferred width
 * follows the text width.
 */
package app.linkage;

public class LabeledBar extends Component2 {
    private final WrappedLabel bar;

    public String getLabel() {
        return bar.getText();
    }

    @Override
    public double getPreferredWidth() {
        // Adds 9 units of padding to the text width, so 40 becomes 49.
        return bar.getTextWidth() + 5.0 + 4.0;
    }

    @Override
    public double getPreferredHeight() {
        return 12;
    }

    public LabeledBar(String text) {
        setVisible(true);
        // Creates the label at scale 0.7 and registers it as the only child.
        bar = new WrappedLabel(text, .7);
        bar.setTextColor(Palette.TEXT);
        addChildren(new Component2[]{bar});
    }

    @Override
    public void paint() {
        // The child's bounds are refreshed on each paint, so changes to the bar's size take effect
        // without a separate layout pass.
        bar.setX(getX());
        bar.setY(getY() + (getHeight() / 2.) - (bar.getHeight() / 2.));
        bar.setWidth(getWidth());
        bar.setHeight(getHeight());
        RenderUtils.drawRectOutlineDefault(getX(), getY(), getWidth(), getHeight(), Palette.OUTLINE);
    }

    @Override
    public void onEvent(CallSiteLinker linker) {
    }

    @Override
    public void onAttach() {

    }

    @Override
    public void onDetach() {

    }

    @Override
    public void onRelease() {

    }

    public void setLabel(String s) {
        bar.setText(s);
    }

    /** Shown in place of the label, e.g. the count of the items a collapsed header stands for. */
    public void setCaption(String caption) {
        bar.setText(caption);
    }

    public double getRowHeight() {
        return getHeight();
    }
}
