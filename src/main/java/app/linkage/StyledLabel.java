/*
 * A swatch item that draws one line of text centred in its bounds, using the bold or the regular
 * font depending on emphasized. The text colour comes from a Gradient that reverses whenever the
 * highlight state actually changes.
 */
package app.linkage;

import java.awt.Color;

public class StyledLabel extends SwatchItem {

  protected String label;
  protected double size;
  protected boolean emphasized;

  /**
   * Starts at Palette.primary and moves toward Palette.highlight; setStyle replaces it, and the
   * replacement then receives the reversals from setHighlighted.
   */
  protected Gradient style = new Gradient(0.15, Palette.primary, Palette.highlight);

  public Gradient getStyle() {
    return style;
  }


  public StyledLabel(String text, double fontSize, boolean emphasized, double width, double height, Color color, double y) {
    super(width, height, color, y);
    this.label = text;
    this.size = fontSize;
    this.emphasized = emphasized;
  }
  public StyledLabel(String text, double fontSize, boolean emphasized, double width, double height, Color color) {
    super(width, height, color);
    this.label = text;
    this.size = fontSize;
    this.emphasized = emphasized;
  }

  public void setStyle(Gradient gradient) {
    this.style = gradient;
  }

  @Override
  public void paint() {
    super.paint();

    TextRenderer fontRenderer;

    if (emphasized)
      fontRenderer = getBoldFont(size);
    else
      fontRenderer = getFont(size);

    // The plain string width is used for the vertical offset, while the cached width centres the
    // text horizontally.
    double stringWidth = fontRenderer.getStringWidth(label);
    // The vertical midpoint; the text is drawn half a string width above it, e.g. height 20 and
    // width 30 give getY() + 10 - 15.
    double y = getY()
      + getHeight() / 2d;

    double x = getX() + getWidth() / 2d;
    double textWidth =
      fontRenderer.getCachedStringWidth(label);

    fontRenderer.drawStringPacked(label,
      x - textWidth / 2d,
      y - stringWidth / 2d,
      style.getColor());

  }

  @Override
  public void setHighlighted(boolean highlighted) {
    // This compares against the old value before super stores the new one, so repeated calls with
    // the same value never flip the colour back and forth.
    if (this.highlighted != highlighted) {
      style.reverse();
    }
    super.setHighlighted(highlighted);
  }
}
