/*
 * A text label with a filled mark centred behind its text, coloured by a Gradient that starts at
 * color1 and moves toward color2. The two-argument constructor starts from a fully transparent
 * colour and the palette indicator colour. reset always reverses the gradient, while refresh
 * reverses it only when the widget is not available.
 */
package app.linkage;

import java.awt.Color;

public class DotWidget extends TextLabel2 {

  private final Gradient fill;

  public DotWidget(String str, double width) {
    this(str, width, new Color(0, 0, 0, 0), Palette.indicator, 8, 8);
  }

  public DotWidget(String text, double size, Color color1, Color color2, double d, double e) {
    super(text, size, d, e);
    // The fill is built after super so its colours come straight from the constructor arguments;
    // the one- and two-argument forms pass a transparent black and Palette.indicator.
    fill = new Gradient(0.1, color1, color2);
  }

  public DotWidget(String str) {
    this(str, 1);
  }

  public void setChangeListener(Runnable listener) {
    setOnClick(listener);
  }

  @Override
  public void reset() {
    fill.reverse();
    super.reset();
  }

  @Override
  public void refresh() {
    // The fill flips only while the widget is unavailable, so refreshing an available widget
    // leaves its colour direction alone.
    if (!this.isAvailable())
      fill.reverse();
    super.refresh();
  }

  @Override
  public void paint() {

    // The mark's extent is width times scale, and subtracting half of it from the widget's
    // midpoint centres it on both axes.
    float d = (float)(getWidth() * (float)getScale());
    RenderUtils.drawFilledRect(getX() + getWidth() / 2d - d / 2f, getY() + getHeight() / 2d - d / 2f, d, 1d, fill.getColor());

    super.paint();
  }
}
