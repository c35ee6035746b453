/*
 * Lays out a fixed 110 by 20 row with a title drawn at the left and a TextWidget2 child, built
 * from an ItemSet and an optional color, repositioned at the right edge on each update.
 */
package app.linkage;

import java.awt.Color;

public class Button2
  extends Component2
{
  private boolean selected;
  
  private TextWidget2 widget;
  
  private String text;
  
  @Override
  public void start() {}
  
  @Override
  public void stop() {}
  
  public Button2(String title, ItemSet items)
  {
    this(title, items, null);
  }
  
  public Button2(Presenter2 presenter)
  {
    this(presenter.getName(), presenter.getItemSet());
  }
  
  @Override
  public void update()
  {
    drawBackground();
    TextRenderer renderer = getTextRenderer(0.9D);
    double textSize = renderer.getStringWidth(text);
    renderer.drawStringPacked(text, getX() + 5.0D, getY() + getBoundsHeight() / 2.0D - textSize / 2.0D, Palette.TEXT);
    // The child's label is capped 12.5 below the row width, and the child is right-aligned with a
    // 5 margin; for a 110-wide row and a 40-wide child its x is getX() + 65.
    widget.label.setMaxWidth(getBoundsWidth() - 12.5D);
    widget.setX(getX() + getBoundsWidth() - 5.0D - widget.getBoundsWidth());
    widget.setY(getY() + 5.0D);
  }
  
  @Override
  public void reset() {}
  
  public TextWidget2 getFace()
  {
    return widget;
  }
  
  @Override
  public double getHeight()
  {
    return 20.0D;
  }
  
  public Button2(String title, ItemSet items, Color color)
  {
    text = title;
    widget = new TextWidget2(items, color);
    addChildren(new Component2[] { widget });
  }
  
  @Override
  public double getWidth()
  {
    return 110.0D;
  }
  
  @Override
  public void draw(Event event) {}
}
