package app.linkage;

import java.awt.Color;

/**
 * A text label with background and foreground colors, an optional
 * fill color for the text and an optional glow outline around it.
 */
@Deprecated
public class TextLabel2 extends ClickableWidget
{
	// -1 means the text size is taken from size instead of the measured text
	private double scale = -1;
	private String text; 
	protected double size; //the size of the text
	
	private Color fillColor; // the color to fill the text with
	
	// The color of the glow outline drawn around the label
	private Color shadowColor = null;

	// The text color while the pointer is over the label
	private Color hoverColor = Palette.TEXT_HOVER;
	
	private static String[] defaults;
	
	public TextLabel2(String text, double size, Color background,
			Color foreground, double width, double height)
	{
		this(text, size, width, height, background, foreground, null); 
	}

	public TextLabel2(String text, double size, double width, double height, 
			Color background, Color foreground, Color shadowColor) {
		this.text = text;
		this.size = size;
		setWidth(width);
		setHeight(height);
		if(background == null)
			background = Palette.primary;
		setBackground(background);
		
		if(foreground == null)
			foreground = Palette.secondary;
		setForeground(foreground);
		
		this.shadowColor = shadowColor; 
	}
	
	public TextLabel2(String text) {
		this(text, 1, 13, 13, null, null, null);
	}
	
	public TextLabel2(String text, double size, double width, double height) { 
		this(text, size, width, height, null, null, null);
	}
	
	public TextLabel2(String text, double size) {
		this(text, size, 13, 13, null, null, null);
	}
	
	public TextLabel2(String text, double size, Color shadowColor) {
		this(text, size, 13, 13, null, null, shadowColor);
	}
	
	public void setScale(double d){
		scale = d;
	}

	public double getScale() {
		return scale;
	}

	public void setLineHeight(double height) {
		setHeight(height);
	}

	public void setSecondaryColor(Color color) {
		setForeground(color);
	}

	public Color getHoverColor() {
		return hoverColor;
	}

	public void setHoverColor(Color hoverColor) {
		this.hoverColor = hoverColor;
	}
	
	@Override
	public void paint() {
		double size;
		double offset;
		if(scale != -1) {
			size = (float)Notifications.getHeight(text)/scale;
			offset = (float)Notifications.getWidth(text)/scale;
		} else { 
			size = 8 * (float) this.size; 
			offset = size;
		}
		if(fillColor != null) { 
			RenderUtils.drawTextDouble(text, getX() + getWidth()/2.0, getY() + getHeight()/2.0, size, offset, fillColor);
		} else {
			RenderUtils.drawTextDouble(text, getX() + getWidth()/2.0, getY() + getHeight()/2.0, size, offset, 
					isHovered() ? getHoverColor() : getColor());
		}
		if (shadowColor == null) return;
		RenderUtils.drawRoundedRectGlow(getX(), getY(), getWidth(), getHeight(),  isHovered() ? shadowColor.brighter() : shadowColor, 2f, 0.8f, 1f);
	}
	
	public static String[] getDefaults() { 
		return defaults; 
	}

	/**
	 * Set text
	 */
	public void setText(String text)
	{
		this.text = text;
	}
	
	/**
	 * Get text
	 */
	public String getText()
	{
		return text;
	}
	
	/**
	 * Set size
	 */
	public void setSize(double size)
	{
		this.size = size;
	}
	
	/**
	 * Get size
	 */
	public double getSize()
	{
		return size;
	}

	@Override
	public double getPreferredWidth() {
		return 0; 
	}
	
	@Override
	public double getPreferredHeight() {
		return 0; 
	}

	
	public static void setDefaults(String[] defs) { 
		defaults = defs; 
	}
	
	public void setFillColor(Color color) { 
		this.fillColor = color; 
	}
	
	public Color getFillColor() { 
		return fillColor; 
	}
	
	 /**
	  * @param shadowColor the shadowColor to set
	  */
	 public void setShadowColor(Color shadowColor) { 
		 this.shadowColor = shadowColor; 
	 }
	 
	static { 
		if (TextLabel2.getDefaults() != null) { 
			TextLabel2.setDefaults(new String[4]); 
		}
	}
}
