/*
 * A box shape that also keeps a reference to its owning container and, once the box is drawn, adds
 * a short divider line at its left side.
 */
package app.linkage;

import java.awt.Color;

class BarWidget extends BoxShape {

  final Container owner;


  BarWidget(Container container, String str, double xPos, double yPos,
            double width, double length, Color displayStringColor, Color topColor, Color bottomColor) {
    super(str, xPos, yPos, width, length, displayStringColor, topColor, bottomColor);

    this.owner = container;

  }

  @Override
  public void draw() {
    super.draw();

    // Drawn after super.draw() so the box does not paint over it; the line's x is 6 units left of
    // the box's x.
    RenderUtils.drawVerticalLine(
      getX() - 6,
      getY(),
      6d,
      1.f,
      Palette.divider);

  }
}
