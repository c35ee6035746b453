package app.linkage;

import java.awt.Color;

import org.jetbrains.annotations.Nullable;

/**
 * <p> 颜色块2 </p>
 */
public class ColorSwatch2 extends Component2 {

  private float radius;

  private boolean highlighted;

  private@Nullable Color color;

  private GlTexture listener;

  @Override
  public void refresh() {
    listener.bind();

    if (highlighted) {
      double highLightSize = 4.0;
      RenderUtils.drawFilledRect((float) getX() + radius - highLightSize / 2.0, (float) getY() + radius - highLightSize / 2.0, ((float) getWidth() - radius + highLightSize), 1.0, Palette.highlightColor);
    }
    RenderUtils.drawTexturedQuad((float) getX() + radius, (float) getY() + radius, (float) getWidth() - radius, 1.0F, Color.WHITE);
  }

  @Override
  public double getWidth() {
    return 8;
  }

  @Override
  public double getHeight() {
    return 8;
  }

  @Nullable
  public Color getColor() {
    return color;
  }
  public void setListener(GlTexture listener) {
    this.listener = listener;
  }
  public void setRadius(float radius) {
    this.radius = radius;
  }
  public void setColor(@Nullable Color color) {
    this.color = color;
  }
  public float getRadius() {
    return radius;
  }
  public GlTexture getListener() {
    return listener;
  }
  public void setHighlighted(boolean highlight) {
    this.highlighted = highlight;
  }

}
