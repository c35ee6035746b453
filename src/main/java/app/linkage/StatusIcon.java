/*
 * A fixed 32-by-32 clickable tile showing a label for state. Its outline and gradient glow change
 * with whether state's value is selected, and when it is not selected, three dots are drawn along
 * the bottom.
 */
package app.linkage;

import java.awt.Color;

class StatusIcon extends BaseModule {
  private final ItemLabel textLabel;
  private final IndexedRef state;
  private final Project parent;
  /**
   * fill colours the glow, while shadow only colours the dots.
   */
  private final Gradient fill = new Gradient(0.15, new Color(0,0,0,0), Palette.ACCENT);
  private final Gradient shadow = new Gradient(0.15, new Color(0,0,0,0), Palette.INDICATOR);
final OverlayPanel group;
StatusIcon(OverlayPanel group, Project parent, IndexedRef state){
    this.group = group;
    this.parent = parent;
    this.state = state;
    this.textLabel = new ItemLabel(state);
    this.textLabel.setActive(true);
    update(); setClickable(true);
    addChildren(new Component2[]{textLabel});
  }
  @Override
  public void drawBody(){
    boolean isSuccess = state.getValue().isSelected();
    // A selected value gets a half-transparent black outline, otherwise the palette border colour,
    // inset by one unit on each side.
    RenderUtils.drawRectOutline(getX() + 1, getY() + 1, getBoundsWidth() - 2, getBoundsHeight() - 2, isSuccess ? new Color(0,0,0,0x7f) : Palette.BORDER, 2f);
    RenderUtils.drawRoundedRectGlow(getX(), getY(), getBoundsWidth(), getBoundsHeight(), fill.getColor(), 4f, 1.0f, 1.0f);
    // The label receives this tile's x, y, width and height through these setters on every draw.
    textLabel.setScale(getX());
    textLabel.setHeight(getY());
    textLabel.setWidth(getBoundsWidth());
    textLabel.setR(getBoundsHeight());
    if (!isSuccess) {
      // three small dots centred along the bottom edge
      double dotSize = 1.5;
      RenderUtils.drawFilledRect(getX() + getBoundsWidth() / 2 - dotSize / 2, getY() + getBoundsHeight() - 4, dotSize, 1, shadow.getColor());
      RenderUtils.drawFilledRect(getX() + getBoundsWidth() / 2 - dotSize / 2 - 3, getY() + getBoundsHeight() - 4, dotSize, 1, shadow.getColor());
      RenderUtils.drawFilledRect(getX() + getBoundsWidth() / 2 - dotSize / 2 + 3, getY() + getBoundsHeight() - 4, dotSize, 1, shadow.getColor());
    }
  }
  @Override
  public void updateLayout(){
    // Gradients restart only while the pointer is away; resetFills restarts them whatever the
    // hover state.
    if(!isHovered()) {
      fill.reset();
      shadow.reset();
    }
  }
  @Override
  public void resetFills() {
    fill.reset();
    shadow.reset();
  }
  @Override
  public void update() {
    // Colours are chosen here from the current selection, and the constructor calls this once.
    fill.setBaseColor(state.getValue().isSelected() ? Palette.HIGHLIGHT : Palette.ACCENT);
    fill.setHoverColor(state.getValue().isSelected() ? Palette.ACCENT : Palette.SECONDARY);
  }
  @Override
  public double getWidth() {
    return 32;
  }
  @Override
  public double getHeight() {
    return 32;
  }
}
