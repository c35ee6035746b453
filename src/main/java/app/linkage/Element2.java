package app.linkage;

/**
 * A labelled input row (sliders, bars): its text and description, the setting it edits, the
 * pointer state of a drag.
 */
public abstract class Element2 extends Component2 {
    /** True while a drag that began on this element is under way. */
    protected boolean visible;
    /** The pointer position where the drag began. */
    protected IntPair origin;
    private String text;
    private String description;
    private Object setting;

    public Element2(String text) {
        this.text = text;
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getLabel() { return text; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public void bind(Object setting) {
        this.setting = setting;
        super.bindModel(setting);
    }

    @Override
    public void bindModel(Object setting) { bind(setting); }

    public double getInset() { return 5.0; }
    public double getMargin() { return getInset(); }

    @Override
    public double getOffsetX() { return getX(); }

    @Override
    public double getOffsetY() { return getY(); }

    public double getDeltaX() { return getOffsetX(); }
    public double getDeltaY() { return getOffsetY(); }

    @Override
    public void update() {
        updateState();
        super.update();
    }

    public void updateState() {
        updateHover();
    }

    /** A square of half-size r centred on the point. */
    public Rect2 createBounds(double x, double y, double r) {
        return new Rect2(x - r, y - r, r * 2.0, r * 2.0);
    }

    /**
     * The value for a pointer position on a track from start to end: min at the start, max at the
     * end, clamped, and rounded to the step when the step is positive.
     */
    public double interpolate(double min, double max, double start, double end, double step, double position) {
        double share = end == start ? 0.0 : (position - start) / (end - start);
        double value = min + (max - min) * Math.max(0.0, Math.min(1.0, share));
        return step > 0.0 ? Math.round(value / step) * step : value;
    }

    /**
     * The value for a position from the track's start on a track of the given length, rounded to
     * the step, or to the granularity when the step is not positive.
     */
    public double quantize(double min, double max, double length, double step, double granularity, double position) {
        return interpolate(min, max, 0.0, length, step > 0.0 ? step : granularity, position);
    }

    public void layoutBounds() {
        layoutChildren();
    }
}
