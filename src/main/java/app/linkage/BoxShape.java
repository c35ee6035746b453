/*
 * Draws a labelled box widget with an optional animated gradient fill, a label placed in a content
 * area, and an optional glowing outline. On each draw the gradient is stepped up or down depending
 * on whether the widget is available, so its colour changes across successive frames instead of
 * switching in a single frame. The label starts at the widget origin. It may be centred by
 * comparing the content size with the widget size, and is then shifted by the offsets. Setters
 * only store values for the next draw, and null colours passed to the constructor fall back to the
 * palette.
 */
package app.linkage;

import java.awt.Color;

import org.jetbrains.annotations.Nullable;

public class BoxShape extends ClickableWidget {
	private String label;
	/**
	 * Null means no fill is drawn. setGradient builds it, and setGradient with a null end or
	 * setFilled(false) clears it.
	 */
	private Gradient gradient = null;
	private float borderWidth = 2;
	private float opacity = 0.8f;
	/**
	 * Size of the area the label is centred in. It is separate from the widget's own width and
	 * height.
	 */
	private double contentWidth;
	private double contentHeight;
	private double offsetX;
	private double offsetY;
	private boolean centeredHorizontally = false;
	private boolean centeredVertically = false;
	/**
	 * Outline colour. When it is null, draw stops after the label and no glow is drawn.
	 */
	@Nullable
	private Color highlightColor;

	public BoxShape(String label, double contentWidth, double contentHeight, double width, double height,
			@Nullable Color backgroundColor, @Nullable Color fontColor, @Nullable Color highlightColor) {
		this.label = label;

		setWidth(width);
		setHeight(height);

		this.contentWidth = contentWidth;
		this.contentHeight = contentHeight;

		if (backgroundColor == null)
			backgroundColor = Palette.BACKGROUND;
		setBackground(backgroundColor);

		if (fontColor == null)
			fontColor = Palette.FOREGROUND;
		setForeground(fontColor);

		this.highlightColor = highlightColor;
	}

	@Override
	public double getPreferredWidth() {
		return 0;
	}

	@Override
	public double getPreferredHeight() {
		return 0;
	}

	@Override
	public void draw() {
		double x = getX();
		double y = getY();

		// Example: a width of 100 and a content width of 40 shift x by 50 - 20 = 30, which puts
		// the 40-wide content area in the middle.
		if (centeredHorizontally)
			x += (getWidth() / 2f - this.contentWidth / 2f);

		x += this.offsetX;

		if (centeredVertically)
			y += (getHeight() / 2f - this.contentHeight / 2f);

		y += this.offsetY;

		try {
			// The gradient is stepped on every frame, up while available and down otherwise, so
			// the colour change is spread over many draws.
			if (gradient != null) {
				if (isAvailable()) {
					this.gradient.stepUp();
				} else {
					this.gradient.stepDown();
				}
				// The fill uses the raw widget bounds, not the centred and offset label position.
				RenderUtils.drawRectWithShadow(this.getX(), this.getY(), this.getWidth(), this.getHeight(),
						this.gradient.getColor(), false, borderWidth, 1);
			}
		} catch (HookException exception) {
			throw exception;
		}

		Color textColor;
		try {
			// When the widget is not available, the label is drawn in the background colour.
			if (isAvailable()) {
				textColor = this.getForeground();
			} else {
				textColor = this.getBackground();
			}
		} catch (HookException exception) {
			throw exception;
		}

		Notifications.drawTextCentered(textColor, (int) x, (int) y,
				label, (float) this.contentWidth, (float) this.contentHeight, false);

		if (this.highlightColor == null)
			return;

		double boxX = this.getX();
		double boxY = this.getY();
		double boxWidth = this.getWidth();
		double boxHeight = this.getHeight();

		Color outlineColor;

		try {
			if (isAvailable()) {
				outlineColor = this.highlightColor.brighter();
			} else {
				outlineColor = this.highlightColor;
			}
		} catch (HookException exception) {
			throw exception;
		}

		RenderUtils.drawRoundedRectGlow(boxX, boxY, boxWidth, boxHeight, outlineColor, borderWidth, this.opacity, 1);
	}

	/**
	 * Same as setGradient.
	 */
	public void setColors(Color start, Color end) {
		setGradient(start, end);
	}

	/** Without a fill the box has no gradient. */
	public void setFilled(boolean filled) {
		// Passing true leaves the current gradient as it is. It does not create one.
		if (!filled)
			this.gradient = null;
	}

	public void setGradient(Color start, Color end) {
		// A null end colour removes the fill. Otherwise a new gradient object replaces any
		// previous one on each call.
		if (end == null)
			this.gradient = null;
		else
			this.gradient = new Gradient(0.15D, start, end);
	}

	public void setBorderWidth(float width) {
		this.borderWidth = width;
	}

	public void setContentWidth(double width) {
		this.contentWidth = width;
	}

	public void setContentHeight(double height) {
		this.contentHeight = height;
	}

	public void setOffsetX(double offsetX) {
		this.offsetX = offsetX;
	}

	public void setOffsetY(double offsetY) {
		this.offsetY = offsetY;
	}

	public void setCenteredHorizontally(boolean centeredHorizontally) {
		this.centeredHorizontally = centeredHorizontally;
	}

	public void setCenteredVertically(boolean centeredVertically) {
		this.centeredVertically = centeredVertically;
	}

	public void setHighlightColor(@Nullable Color color) {
		this.highlightColor = color;
	}

	public float getBorderWidth() {
		return borderWidth;
	}

	public void setOpacity(float value) {
		opacity = value;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Returns the same value as getLabel.
	 */
	public String getText() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
