/*
 * A shaded painter that draws its border with a drop shadow, in the accent color while active and
 * otherwise in its shadow gradient's color, and skips the border when not enabled. It also keeps
 * stroke, scale and border color settings and can search its subtree for the first visible,
 * in-viewport clickable widget or action button.
 */
package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShapeNode2 extends ShadowPainter {

	private Gradient shadow;
	private Color borderColor = null;
	private float strokeWidth = 2;
	/**
	 * Flipped by toggleActive; selects the accent color in drawBorder.
	 */
	private boolean active;
	private float scale2 = 1;

	public void setScale2(float scale2) {
		this.scale2 = scale2;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onAttach() {
		super.onAttach();
	}

	public Gradient getShadow() {
		return shadow;
	}

	public void setShadow(Gradient shadow) {
		this.shadow = shadow;
	}

	@Override
	public void onLayout(Event event) {
		super.onLayout(event);
	}

	public ShapeNode2(double width, double height, Color fillColor, Color shadowColor) {
		super(width, height);
		setColor(fillColor);
		// The gradient runs from the fill color just set to the shadow color, with 0.15 as its
		// first argument.
		shadow = new Gradient(0.15, getColor(), shadowColor);

	}

	public Color getBorderColor() {
		return borderColor;
	}

	@Override
	public void draw() {
		boolean b = isVisible();
		super.draw();
	}

	public ShapeNode2(double width, double height) {
		super(width, height);
		setColor(Palette.panel);
		shadow = new Gradient(0.15, getColor(), new Color(36, 35, 36));
	}

	/** Adds the children of every box from the given index on, so the list ends with all descendants. */
	private static List<Component2> getDeepChildList(List<Component2> boxes, int from) {
		// The list grows while it is walked and its size is read each pass, so appended children
		// are visited too, giving breadth-first order; a child reachable twice is added twice.
		for (int i = from; i < boxes.size(); i++) {
			boxes.addAll(boxes.get(i).getChildren());
		}
		return boxes;
	}

	private Component2 firstShape(Component2 target) {
		// The target itself comes first, then its descendants level by level, so the shallowest
		// match wins; null when none qualifies.
		for(Component2 child : getDeepChildList(new ArrayList<Component2>(Arrays.asList(target)), 0)) {
			if(!child.isInViewport() || !child.isVisible()) {
				// Вне вьюпорта или невидим
			}
			else if(child instanceof ClickableWidget || child instanceof ActionButton) {
				return child;
			}
		}

		return null;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public float getScale2() {
		return scale2;
	}

	@Override
	public void onUpdate() {
		super.onUpdate();
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	@Override
	public void drawBorder(boolean inverted) {
		if(!isEnabled2()) {
			return;
		}

		double x = getX();
		double y = getY();
		double width = getWidth();
		// Inverted drawing uses expandedHeight instead of the current height.
		double height = inverted ? this.expandedHeight : getHeight();
		Color color;

		if(active) {
			color = Palette.accent;
		}
		else {
			color = shadow.getColor();
		}

		RenderUtils.drawRectWithShadow(x, y, width, height, color, getParent() != null, 2, 1);
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public void toggleActive() {
		active = !active;
	}

	public void retainState() {
		setLayoutEnabled(true);
	}
}
