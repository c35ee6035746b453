/*
 * Draws a labelled horizontal slider whose value the pointer can drag. A press in the marker's row
 * starts a drag. Each draw then runs updateSelection, which maps the pointer onto [min, max],
 * rounds the result and stores it in the bound DecimalValue. That model's hook glides the marker
 * through the motion spring. A second spring sets the marker's size and reverses as hover
 * animations start and stop.
 */
package app.linkage;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class Slider extends Element2 {

    private double min;
    private double max;
    private double zoom;
    private double step;

    private DecimalValue model;

    private double barRatio = 0.75D;

    private NumericReadout marker;
    /**
     * Set to 10 when zoom is 0.01 or less.
     */
    private int decimals = 1;

    // Maps the model's value onto the track, with the progress clamped to [0, 1].
    private double positionFor(double position) {
        // For example, progress 0.5, position 100, spring end 8 and inset 2 give 92 * 0.5 + 2 + 4
        // = 52, which keeps half a marker clear at each end; with no model, progress is 0.
        double progress = this.model == null ? 0.0D :
            (this.model.getValue() - this.min) / (this.max - this.min);
        if (progress > 1.0D)
            progress = 1.0D;
        else if (progress < 0.0D)
            progress = 0.0D;
        return (position - this.spring.getEnd()) * progress + getInset() + this.spring.getEnd() / 2.0D;
    }

    private Spring motion = new Spring(0.0D, 0.0D, 0.0D);

    /**
     * Starts from motion's current value, so a change in mid-glide stays smooth; with instant, the
     * spring finishes at once and the marker snaps.
     */
    private void animateTo(boolean instant) {
        double target = positionFor(getWidth() - (
            getInset() + 5.0D));
        double value = this.motion.getValue();
        this.motion = new Spring(0.05D, value, target);
        this.motion.start();
        if (instant)
            this.motion.finish();
    }

    /**
     * Marker box from the last draw, all zero before the first; onEvent reads its y and height.
     */
    private Rect2 bounds = new Rect2(0.0D, 0.0D, 0.0D, 0.0D);
    public String getLabel() {
        return label;
    }

    private String label = "";
    public double getMax() {
        return this.max;
    }

    private Color color;

    public double getZoom() {
        return this.zoom;
    }

    @Override
    public void onEvent(CallSiteLinker callSiteLinker) {
        // The hit area spans the full width but only the marker's rows.
        Rect2 rect2 = new Rect2(this.getX(), this.bounds.getY(), this.getWidth(), this.bounds.getHeight());
        if (rect2.contains(callSiteLinker.getSlot(), callSiteLinker.getIndex())) {
            this.origin = GLColor.getScreenSize();
            this.visible = true;
        }
    }



    public double getMin() {
        return this.min;
    }

    @Override
    public double getPreferredWidth() {
        return 110.0D;
    }

    @Override
    public void setWidth(double x) {
        // Unchanged widths return early; a real resize snaps the marker rather than gliding it.
        if (getWidth() == x)
            return;
        super.setWidth(x);
        animateTo(true);
    }

    public void setMax(double max) {
        this.max = max;
    }

    public void setMin(double min) {
        this.min = min;
    }

    private void updateSelection() {
        // A drag ends when the left button is released.
        if (!this.visible) return;
        if (!SettingsFacade.isMouseDown(MouseButton.LEFT_CLICK.ordinal())) {
            this.visible = false;
            return;
        }
        double mouseX = this.origin.first - getX() + getOffsetX() - getInset() - this.bounds.getWidth() / 2.0D;
        double padding = 5.0D;
        double startX = getX() + getInset() + this.bounds.getWidth() / 2.0D;
        double endX = getX() + getWidth() - padding - this.bounds.getWidth() / 2.0D;
        double draggedValue = interpolate(this.min, this.max, startX, endX, this.zoom, mouseX);
        // Rounds HALF_UP at the set number of decimals, so 0.35 at one place becomes 0.4.
        draggedValue = new BigDecimal("" + draggedValue).setScale(this.decimals, RoundingMode.HALF_UP).doubleValue();

        if (this.model == null) return;
        // A value equal to the sentinel is left untouched by dragging.
        if (this.model.getValue().equals(this.sentinel)) return;
        this.model.storeValue(draggedValue);
    }

    public Slider(DecimalValue model) {
        // The model is assigned only after this chained call, which runs without it.
        this(model.getName(), model.getFloor(), model.getCeiling(), model.getStep());
        this.label = model.getSuffix();
        this.model = model;
        if (model.getDescription() != null) {
            setDescription(model.getDescription());
        }
        bind(model);
        // Later changes glide the marker; the call below places it without motion.
        model.addHook(changed -> animateTo(false));
        animateTo(true);
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public Slider(String text, double min, double max, double zoom) {
        super(text);
        this.color = Palette.TEXT;
        this.min = min;
        this.max = max;
        this.zoom = zoom;
        // Truncates to hundredths first: min 0 and max 10 give (1000 - 0) / 10000 = 0.1.
        this.step = ((int) (max * 100.0D) - (int) (min * 100.0D)) / 10000.0D;
        this.marker = new NumericReadout(this);
        addChildren(new Component2[]{this.marker});
        if (zoom <= 0.01D)
            this.decimals = 10;
    }

    @Override
    public double getPreferredHeight() {
        return 25.0D;
    }

    @Override
    public void draw() {
        // Applies the drag first, so this frame draws any new target.
        updateSelection();
        updateState();
        TextRenderer fontRenderer = getFont(this.barRatio);
        double labelWidth = fontRenderer.getStringWidth(
            getText());
        double markerSize = this.spring.getValue();
        double barY = getY() + 10.0D + 2.5D + labelWidth;
        double markerX = getX() + this.motion.getValue();
        double padding = 5.0D;
        fontRenderer.drawStringPacked(getText(), getX() + getInset(),
            getY() + padding, this.color);
        this.marker.setX(getX() + getWidth() - padding -
            this.marker.getWidth());
        this.marker.setY(getY() + padding);
        this.bounds = createBounds(markerX, barY + 0.5D, this.spring
            .getEnd() / 2.0D);
        // Each track segment is drawn only when its gap is positive: the accent colour on the
        // left, and the track colour on the right starting 9.5 past the box.
        double gapLeft = this.bounds.getX() - getX() - getInset();
        double gapRight = getX() + getWidth() - this.bounds.getX() - padding;
        if (gapLeft > 0.0D)
            RenderUtils.drawRectWithShadow(getX() + getInset(), barY + 0.5D, gapLeft - 1.5D, 0.5D, Palette.getAccent(), false, 0.5F, 1.0F);
        if (gapRight > 0.0D)
            RenderUtils.drawRectWithShadow(this.bounds.getX() + 9.5D, barY + 0.5D, gapRight - 9.5D, 0.5D, Palette.TRACK, false, 0.5F, 1.0F);
        RenderUtils.drawRoundedRectTwoColor((float)(markerX - markerSize / 2.0D), (float)(barY + 0.5D - markerSize / 2.0D), (float)markerSize, 1.0F, Palette.getAccent(), 0.0D, null);
    }

    @Override
    public void stopAnimation() {
        // The size spring stays unreversed while the pointer hovers.
        if (!this.animating) return;
        if (isHovered()) return;
        this.spring.reverse();
        this.animating = false;
    }

    @Override
    public void startAnimation() {
        // Only the first start reverses the spring, so repeated calls don't flip it back.
        if (!this.animating)
            this.spring.reverse();
        this.animating = true;
    }

    private Spring spring = new Spring(0.15D, 7.0D, 8.0D);
    /**
     * Matched with equals, so only exactly -1.0 counts.
     */
    private Double sentinel = Double.valueOf(-1.0D);

    private boolean animating;

    public DecimalFormat getFormat() {
        // Needs a model, which only the DecimalValue constructor sets.
        return this.model.getValueFormat();
    }

    public DecimalValue getModel() {
        return this.model;
    }
}
