/*
 * When the widget is available, paints a faint translucent white 11-by-1 bar near the top-left
 * corner, then draws the text the way the parent does.
 */
package app.linkage;

import java.awt.Color;

class HighlightLabel extends TextLabel2
{
  HighlightLabel(HudPanel panel, String text, double size)
  {
    super(text, size);
  }
  
  @Override
  public void draw()
  {
    try
    {
      if (isAvailable()) {
        RenderUtils.drawFilledRect(getX() + 1.5D, getY() + 4.0D, 11.0D, 1.0D, new Color(255, 255, 255, 15));
      }
    }
    catch (HookException exception)
    {
      throw exception;
    }
    super.draw();
  }
}
