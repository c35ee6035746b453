/*
 * A text tag drawn as a glowing rounded rectangle, filled from a Gradient that by default runs
 * from a base colour to its brighter shade, with bold or regular text centred on top. setColor and
 * getColor work on a local colour field instead of the superclass's, and paint draws the text in
 * that colour. The tag reports zero preferred width and height.
 */
package app.linkage;

import java.awt.Color;

public class TagWidget extends TextLabel3 {

  private float strokeWidth = 1f;
  private Gradient fillStyle;
  /**
   * Holds what setColor sets and getColor returns, so it is the colour paint uses for the text; it
   * defaults to Palette.foreground.
   */
  private Color outlineColor = Palette.foreground;

  @Override
  public double preferredWidth() {
    return 0;
  }

  @Override
  public double preferredHeight() {
    return 0;
  }

  public void setStrokeWidth(float strokeWidth) {
    this.strokeWidth = strokeWidth;
  }

  @Override
  public void paint() {
    // The fill takes the gradient's current colour, and strokeWidth, set through setStrokeWidth,
    // is passed along with the other fixed values.
    RenderUtils.drawRoundedRectGlow(getX(),
      getY(),
      getWidth(),
      getHeight(),
      fillStyle.getColor(),
      2f,
      strokeWidth,
      1f);

    TextRenderer fontRenderer = getBold() ?
      getBoldFont(size) :
      getFont(size);

    double width = fontRenderer.getStringWidth(text);
    double y = getY()
      + getHeight() / 2d;

    double x = getX() + getWidth() / 2d;

    // As in the other labels, the vertical position is the midpoint minus half the string width,
    // not half the text height.
    fontRenderer.drawCenteredString(text, x, y - width / 2d, getColor());
  }

  public TagWidget(String text, Color color) {
    super(text);

    fillStyle = new Gradient(0.15, color, color.brighter());
  }

  @Override
  public void setActive(boolean active) {
    // isAvailable() is read before super updates the state, so the fill reverses only on a real
    // change of the active flag.
    if (isAvailable() != active) {
      fillStyle.reverse();
    }
    super.setActive(active);
  }

  @Override
  public void setColor(Color color) {
    this.outlineColor = color;
  }

  public Component2 setFillColors(Color color, Color color2) {
    // A new Gradient discards any earlier reversal and starts at the first colour again; that
    // colour is also passed to super.setFillColor, and this is returned so calls can be chained.
    fillStyle = new Gradient(0.15, color, color2);

    super.setFillColor(color);
    return this;
  }

  @Override
  public Color getColor() {
    return outlineColor;
  }
}
