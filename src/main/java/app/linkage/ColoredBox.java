/*
 * Paints a panel and then a filled rectangle of a stored size and color, centered inside the
 * panel's current bounds.
 */
package app.linkage;

import java.awt.Color;

public class ColoredBox
  extends ResizablePanel
{
  private Color fill;
  
  private double width;
  
  private double height;
  
  public ColoredBox(double panelWidth, double panelHeight, double boxWidth, double boxHeight, Color color)
  {
    super(panelWidth, panelHeight);
    fill = color;
    width = boxWidth;
    height = boxHeight;
  }
  
  public ColoredBox(double panelWidth, double panelHeight, Color color)
  {
    super(panelWidth, panelHeight);
    fill = color;
    // Without a separate box size, the rectangle takes the panel's starting size and keeps that
    // size if the bounds later change.
    width = panelWidth;
    height = panelHeight;
  }
  
  // Draws the box centered within the panel bounds.
  @Override
  public void paint()
  {
    super.paint();
    RenderUtils.drawFilledRectFloat(getX() + (getBoundsWidth() - width) / 2.0D, getY() + (getBoundsHeight() - height) / 2.0D, width, height, fill);
  }
}
