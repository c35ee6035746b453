/*
 * Draws a labelled horizontal slider for one channel of an HsbColorSetting, and lets the left
 * mouse button drag it. A press inside the track, seen by onEvent, sets the visible flag. Each
 * draw then calls followPointer first: while the button is held, it writes the interpolated value
 * into the channel and pushes the setting. After that, draw repaints the label, the gradient track
 * and the marker from the channel's current value. The track rectangle is rebuilt on every draw,
 * so a press is tested against where the track was last drawn.
 */
package app.linkage;

import java.awt.Color;

/**
 * A slider over one channel of a colour setting: hue, saturation, brightness or alpha. The label
 * sits on the left and the track shows the colours the channel runs through; dragging sets the
 * channel and rebuilds the colour.
 */
public class ValueBar extends Element2 {
    /**
     * Scale of the label's text renderer, used for measuring in getLabelWidth and for drawing in
     * draw, so the two agree.
     */
    private static final double LABEL_SCALE = 0.75;
    /**
     * The hue track is drawn as this many two-colour gradients, because a single gradient from hue
     * 0 to hue 1 would run from red to red; with 6, the joins fall on hues 0, 1/6, 2/6 and so on
     * up to 1.
     */
    private static final int HUE_STEPS = 6;

    private final ColorMode mode;
    private final HsbColorSetting setting;
    /**
     * The one channel this bar edits, fixed by the mode in the constructor.
     */
    private final DecimalValue channel;
    /**
     * Passed to interpolate, together with the channel's bounds, when a drag sets a value.
     */
    private final double step;
    /**
     * Null unless setTint is called; draw then uses the bar's own alpha.
     */
    private Component2 tint;
    private Color color = Palette.ACCENT;
    private Color palette = Palette.TEXT;
    /**
     * Zero-sized until the first draw; onEvent tests presses against it.
     */
    private Rect2 track = new Rect2(0.0, 0.0, 0.0, 0.0);

    public ValueBar(ColorMode mode, HsbColorSetting setting) {
        // No label, so getLabelWidth is 0 and the track starts one inset from the left edge; the
        // step is 1.0.
        this(mode, setting, "", 1.0);
    }

    public ValueBar(ColorMode mode, HsbColorSetting setting, String label, double step) {
        super(label);
        this.mode = mode;
        this.setting = setting;
        this.step = step;
        // RAINBOW, SATURATION and VIBRANCE pick hue, saturation and brightness; any other mode
        // falls through to the alpha channel.
        switch (mode) {
            case RAINBOW:
                channel = setting.getHueSetting();
                break;
            case SATURATION:
                channel = setting.getSaturationSetting();
                break;
            case VIBRANCE:
                channel = setting.getBrightnessSetting();
                break;
            default:
                channel = setting.getAlphaSetting();
        }
        bind(channel);
    }

    /** The hue slider of a colour wheel: it edits the hue of the wheel's colour. */
    public ValueBar(ColorStopSlider wheel) {
        this(ColorMode.RAINBOW, wheel.getColorModel());
    }

    /** The panel whose alpha the slider is drawn with. */
    public void setTint(Component2 owner) {
        this.tint = owner;
    }

    /** The colour of the marker. */
    public void setColor(Color color) {
        this.color = color;
    }

    /** The colour of the label. */
    public void setPalette(Color palette) {
        this.palette = palette;
    }

    public double getLabelWidth() {
        // Empty text gives 0 without measuring; draw then skips both the label and the inset gap
        // after it.
        return getText().isEmpty() ? 0.0 : getTextRenderer(LABEL_SCALE).getCachedStringWidth(getText());
    }

    /** The track's length. */
    public double getSize() {
        // Width less the label and two insets, never below 0; for example width 110, label 30 and
        // inset 2 give 76.
        return Math.max(0.0, getWidth() - getLabelWidth() - 2.0 * getInset());
    }

    @Override
    public double getPreferredWidth() {
        return 110.0;
    }

    @Override
    public double getPreferredHeight() {
        return 20.0;
    }

    @Override
    public void onEvent(CallSiteLinker event) {
        // The press is hit-tested with event.getSlot() and event.getIndex() against the track from
        // the last draw; presses elsewhere are ignored.
        if (track.contains(event.getSlot(), event.getIndex())) {
            // origin keeps the GLColor.getScreenSize() value at the press, and visible marks a
            // drag in progress for followPointer.
            this.origin = GLColor.getScreenSize();
            this.visible = true;
        }
    }

    private void followPointer() {
        if (!this.visible) {
            return;
        }
        // Releasing the left button ends the drag, so later frames stop writing the channel.
        if (!SettingsFacade.isMouseDown(MouseButton.LEFT_CLICK.ordinal())) {
            this.visible = false;
            return;
        }
        // Maps the first value of GLColor.getScreenSize(), taken between the track's left and
        // right edges, onto the channel's floor-to-ceiling range using step.
        double value = interpolate(channel.getFloor(), channel.getCeiling(), track.getX(), track.getX() + track.getWidth(),
                step, GLColor.getScreenSize().first);
        channel.setValues(value);
        // The setting is pushed after the channel is set, so its colour follows the new channel
        // value.
        setting.pushValues();
    }

    /** The colour at a share of the track, from 0 at its start to 1 at its end. */
    private Color colorAt(double share) {
        // The RGB is converted to hue, saturation and brightness, so the other two channels can
        // stay fixed while one varies along the track.
        Color current = setting.getColor();
        float[] hsb = Color.RGBtoHSB(current.getRed(), current.getGreen(), current.getBlue(), null);
        switch (mode) {
            case RAINBOW:
                // The hue track ignores the current colour and always shows full saturation and
                // brightness.
                return Color.getHSBColor((float) share, 1.0F, 1.0F);
            case SATURATION:
                return Color.getHSBColor(hsb[0], (float) share, hsb[2]);
            case VIBRANCE:
                return Color.getHSBColor(hsb[0], hsb[1], (float) share);
            default:
                // The alpha track keeps the RGB and scales only the alpha; for example share 0.5
                // gives round(127.5) = 128.
                return new Color(current.getRed(), current.getGreen(), current.getBlue(), (int) Math.round(share * 255.0));
        }
    }

    @Override
    public void draw() {
        // Called first, so the marker below shows the value written this frame.
        followPointer();
        // A tint owner's alpha takes precedence, so the bar fades together with that panel.
        double alpha = tint != null ? tint.getAlpha() : getAlpha();
        double labelWidth = getLabelWidth();
        double centerY = getY() + getHeight() / 2.0;
        if (labelWidth > 0.0) {
            TextRenderer renderer = getTextRenderer(LABEL_SCALE);
            renderer.drawStringPacked(getText(), getX() + getInset(), centerY - renderer.getStringHeight(getText()) / 2.0,
                    ColorUtil.withAlpha(palette, (int) (alpha * 255.0)));
        }
        // Example: x 0, inset 2 and label 30 give left 34; with width 110, the length is 110 - 2 -
        // 34 = 74.
        double left = getX() + getInset() + (labelWidth > 0.0 ? labelWidth + getInset() : 0.0);
        double length = getX() + getWidth() - getInset() - left;
        // The hit area is 6 tall around the centre line, while the gradient drawn below is only 2
        // tall, so presses within 3 of the line count.
        track = new Rect2(left, centerY - 3.0, length, 6.0);
        // The other modes vary linearly in one channel, so a single gradient covers them.
        int segments = mode == ColorMode.RAINBOW ? HUE_STEPS : 1;
        for (int i = 0; i < segments; i++) {
            double x1 = left + length * i / segments;
            double x2 = left + length * (i + 1) / segments;
            // Each end's alpha is the colour's own alpha times the panel alpha, so the alpha track
            // runs from clear upward and the whole bar fades with the panel.
            Color from = ColorUtil.withAlpha(colorAt((double) i / segments), (int) (alpha * colorAt((double) i / segments).getAlpha()));
            Color to = ColorUtil.withAlpha(colorAt((double) (i + 1) / segments), (int) (alpha * colorAt((double) (i + 1) / segments).getAlpha()));
            GLColor.drawGradientQuad(to, from, x1, centerY - 1.0, x1, centerY + 1.0, x2, centerY + 1.0, x2, centerY - 1.0);
        }
        double range = channel.getCeiling() - channel.getFloor();
        // Equal floor and ceiling would divide by zero, so the marker then sits at the start; for
        // example floor 0, ceiling 360 and current 90 give share 0.25.
        double share = range == 0.0 ? 0.0 : (channel.getCurrent() - channel.getFloor()) / range;
        // Placed at left + length * share, shifted 3 to the left of that point.
        RenderUtils.drawRoundedRectTwoColor((float) (left + length * share - 3.0), (float) (centerY - 3.0), 6.0F, 1.0F,
                ColorUtil.withAlpha(color, (int) (alpha * 255.0)), 0.0, null);
    }
}
