/*
 * Draws a text label, then a rounded ring as wide as the label and centered on it, colored by a
 * Gradient between the given color and its brighter shade; activating while unhovered, or reset,
 * resets that gradient.
 */
package app.linkage;

import java.awt.Color;

public class GlowLabel extends TextLabel2
{
	private final Gradient glow;
	
	public GlowLabel(String s, Color color, double pSize, double pL, double pHeight)
	{
		super(s, pSize, pL, pHeight);
		
		glow = new Gradient(0.1, color, color.brighter());
	}
	
	@Override
	public void activate()
	{
		if(!isHovered())
			glow.reset();
		
		super.activate();
	}
	
	@Override
	public void paint()
	{
		
		super.paint();
		float size = (float) getWidth();
		RenderUtils.drawRoundedRectCircle((float) (getX() + getWidth() / 2 - (size / 2)), (float) (getY() + getHeight() / 2 - (size / 2)), size, 1.5f, 1f, glow.getColor());
	}
	
	@Override
	public void reset()
	{
		glow.reset();
	}
}
