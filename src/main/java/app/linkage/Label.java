/*
 * A text element with a fixed box: render draws its text centered in that box through
 * Notifications.drawTextCentered, and the same width and height serve as its preferred size.
 * Lifecycle and event methods do nothing.
 */
package app.linkage;

import java.awt.Color;

public class Label extends Component2 {

	private float width,height;
	private String text;
	private Color color;
	
	@Override
	public void render() {
		// Half the box size added to the position gives the centre point passed to the drawing
		// call.
		float centerX = (float) getWidth()/2,centerY = (float) getHeight()/2;
		Notifications.drawTextCentered(color, (float) getX()+centerX, (float) getY()+centerY, text, width, height, false);
	}

	@Override public void init() {}
	@Override public void tick() {}

	@Override public void close() {}
	@Override public void onEvent(CallSiteLinker e) {}

	@Override public double getPreferredWidth() {
		return width;
	}

	@Override public double getPreferredHeight() {
		return height;
	}

	public Label(String text, float width, float height, Color color) {
		this.text = text;
		this.width = width;
		this.height = height;
		this.color = color;
	}

	public void setColor(Color color) {this.color = color;}
	public void setWidth(float width) {this.width = width;}
	public void setText(String text) {this.text = text;}
	public void setHeight(float height) {this.height = height;}
	public String getText() {return text;}
	public Color getColor() {return color;}
	public double getHeight() {return height;}

	public Label(String text, float width, float height) {
		// Draws in white when no color is given.
		this(text, width, height, Color.white);
	}

	public double getWidth() {return width;}
}
