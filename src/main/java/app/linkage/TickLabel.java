/*
 * Centred text label with a segmented underline, sized from its measured text. Draw always uses
 * the regular font at the current size, ignoring bold and uppercase. It centres the text in the
 * widget and brightens the colour when the widget is available. It then lays a row of 0.25-wide,
 * 1-high rectangles beneath the text. The preferred width follows the cached text width, capped by
 * the maximum width.
 */
package app.linkage;

import java.awt.Color;

public class TickLabel extends TextLabel3
{
  private Color secondaryColor = Palette.TEXT;
  private double maxWidth = Double.MAX_VALUE;
  private int duration;
  
  public TickLabel(String text, double size, Color color, Color secondaryColor)
  {
    super(text, size);
    setColor(color);
    this.secondaryColor = secondaryColor;
  }
  
  public TickLabel(String text, double size)
  {
    super(text, size);
  }
  
  public TickLabel(String text, double size, Color color)
  {
    super(text, size);
    setColor(color);
    this.secondaryColor = color;
  }
  
  public TickLabel(String text)
  {
    super(text);
  }
  
  @Override
  public void draw()
  {
    TextRenderer fontRenderer = getFont(this.size);
    double textHeight = fontRenderer.getStringWidth(this.text);
    // One unit wider than the cached text width, so the underline runs slightly past the text.
    double lineWidth = fontRenderer.getCachedStringWidth(this.text) + 1.0D;
    double centerX = getX() + getWidth() / 2.0D;
    double textY = getY() + getHeight() / 2.0D - textHeight / 2.0D;
    Color color;
    try
    {
      if (isAvailable()) {
        color = getColor().brighter();
      } else {
        color = getColor();
      }
    }
    catch (HookException exception)
    {
      throw exception;
    }
    fontRenderer.drawCenteredString(this.text, centerX, textY, color);
    int i = 0;
    try
    {
      // underline drawn from small segments below the text
      while (i < lineWidth)
      {
        // Segments start one unit right of the line's truncated left edge and step one unit at a
        // time. Example: a lineWidth of 20 at a centreX of 50 puts segments at x 41 through 60.
        RenderUtils.drawFilledRect((int)(centerX - lineWidth / 2.0D) + i + 1, (int)(textY + textHeight), 0.25D, 1.0D, color);
        i++;
      }
    }
    catch (HookException exception)
    {
      throw exception;
    }
  }
  
  @Override
  public double getPreferredWidth()
  {
    // Unlike the parent, preferred size comes from measured text, kept within the maximum width.
    return Math.min(this.maxWidth, getFont(this.size).getCachedStringWidth(this.text));
  }

  /**
   * Caps only getPreferredWidth. Drawing still uses the full text width.
   */
  public void setMaxWidth(double maxWidth)
  {
    this.maxWidth = maxWidth;
  }

  public void setDuration(int duration)
  {
    this.duration = duration;
  }
  
  @Override
  public double getPreferredHeight()
  {
    // Uses the same measurement that draw uses for the text height.
    return getFont(this.size).getStringWidth(this.text);
  }
  
  public Color getSecondaryColor()
  {
    return this.secondaryColor;
  }
}
