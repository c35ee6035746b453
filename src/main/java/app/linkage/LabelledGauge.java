/*
 * A movable panel that paints a fill, its name on the left and its measurement right-aligned. It
 * keeps a small toggle label pinned to its right edge, and that toggle's listener is an UpdateTask
 * built from this gauge and the given item.
 */
package app.linkage;

public class LabelledGauge extends MovableEntity {

    private final String name;
    private final String measurement;
    /**
     * Multiplies both font sizes; the three-argument constructor passes 1.0.
     */
    private final double scale;
    private final TextLabel2 toggle = new TextLabel2("", 0.7);
    private boolean darkMode;

    public LabelledGauge(DragNode item, String name, String measurement) {
        this(item, name, measurement, 1.0);
    }

    public LabelledGauge(DragNode item, String name, String measurement, double scale) {
        super(item);
        this.name = name;
        this.measurement = measurement;
        this.scale = scale;
        toggle.addListener(new UpdateTask(this, item));
        attach(toggle);
    }

    public String getTitle() {
        return name;
    }

    public String getMeasurement() {
        return measurement;
    }

    /**
     * Static and package-private, so other code sets the flag. It chooses BACKGROUND instead of
     * SURFACE as the fill.
     */
    static void setDarkMode(LabelledGauge gauge, boolean darkMode) {
        gauge.darkMode = darkMode;
    }

    @Override
    public void paint() {
        super.paint();
        RenderUtils.drawFilledRectFloat(getX(), getY(), getWidth(), getHeight(), darkMode ? Palette.BACKGROUND : Palette.SURFACE);
        TextRenderer renderer = getFont(0.9 * scale);
        renderer.drawString(name, getX() + 5.0, getY() + getHeight() / 2.0 - 4.0, Palette.TEXT);
        TextRenderer small = getFont(0.7 * scale);
        // The measurement ends 20 before the right edge. That clears the 10-wide toggle, which
        // spans from 14 to 4 in from the edge.
        small.drawString(measurement, getX() + getWidth() - 20.0 - small.getStringWidth(measurement), getY() + getHeight() / 2.0 - 3.0,
                Palette.MUTED_TEXT);
        // The toggle's bounds are set again on every paint, so it follows the gauge after a move
        // or resize and always spans its full height.
        toggle.setX(getX() + getWidth() - 14.0);
        toggle.setY(getY());
        toggle.setWidth(10.0);
        toggle.setHeight(getHeight());
    }
}
