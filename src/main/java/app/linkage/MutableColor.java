/*
 * Extends java.awt.Color with red, green, blue and alpha fields that can change after
 * construction, so the getters report current values rather than the ones fixed in the superclass.
 * getRGB instead answers from a delegate Color, which syncDelegate rebuilds after each setter,
 * copyFrom or blend. Constructors that take an alpha, and setAlpha, turn an alpha of 0 into 1.
 * blend reads this color through getRGB, so it mixes from the delegate.
 */
package app.linkage;

import java.awt.Color;

public class MutableColor extends Color {

  //
  // --------------------------------------------------------------------------
  //
  // class MutableColor

  private Color delegate;
  /**
   * Current components returned by the getters; once a setter runs they can differ from the values
   * the superclass was built with.
   */
  private int red;
  private int green;
  private int blue;
  private int alpha;

  //
  // --------------------------------------------------------------------------
  //
  // Override

  @Override
  public int getRed() {
    return red;
  }

  @Override
  public int getGreen() {
    return green;
  }

  @Override
  public int getBlue() {
    return blue;
  }

  @Override
  public int getAlpha() {
    return alpha;
  }

  @Override
  public int getRGB() {
    return delegate.getRGB();
  }

  //
  // --------------------------------------------------------------------------
  //
  // Instance

  public MutableColor(final int argb) {
    // Color(int) ignores the top byte and is opaque, so alpha is set to 255 to match.
    super(argb);
    delegate = new Color(argb);
    red = super.getRed();
    green = super.getGreen();
    blue = super.getBlue();
    alpha = 255;
  }

  public MutableColor(final int argb, final int alpha) {
    // The superclass still ignores the top byte here; only the alpha field takes the parameter,
    // with 0 raised to 1.
    super(argb);
    delegate = new Color(argb);
    red = super.getRed();
    green = super.getGreen();
    blue = super.getBlue();
    this.alpha = alpha;
    if (this.alpha == 0) {
      this.alpha = 1;
    }
  }

  public MutableColor(final int red, final int green, final int blue, final int alpha) {
    super(red, green, blue, alpha);
    // Rebuilding from the packed value with hasAlpha true keeps the alpha given to the superclass.
    delegate = new Color(super.getRGB(), true);
    this.red = super.getRed();
    this.green = super.getGreen();
    this.blue = super.getBlue();
    this.alpha = super.getAlpha();
    if (this.alpha == 0) {
      this.alpha = 1;
    }
  }

  public MutableColor(final Color color) {
    // Passing true keeps the source color's alpha instead of forcing it opaque.
    super(color.getRGB(), true);
    delegate = new Color(color.getRGB(), true);
    this.red = super.getRed();
    this.green = super.getGreen();
    this.blue = super.getBlue();
    this.alpha = super.getAlpha();
    if (this.alpha == 0) {
      this.alpha = 1;
    }
  }

  /**
   * Copies all four components as they are, without raising an alpha of 0 to 1.
   */
  public void copyFrom(final Color that) {
    red = that.getRed();
    green = that.getGreen();
    blue = that.getBlue();
    alpha = that.getAlpha();
    syncDelegate();
  }

  public void setRed(final int value) {
    red = value;
    syncDelegate();
  }

  public void setGreen(final int value) {
    green = value;
    syncDelegate();
  }

  public void setBlue(final int value) {
    blue = value;
    syncDelegate();
  }

  public MutableColor setAlpha(int value) {
    // An alpha of 0 is stored as 1; returning this allows calls to be chained.
    if (value == 0) {
      value = 1;
    }
    alpha = value;
    syncDelegate();
    return this;
  }

  /**
   * Build the associated ARGB color
   *
   * @return Encoded color
   */
  public int toArgb() {
    // Each field is masked to 8 bits before shifting, so red 255, green 128, blue 0 and alpha 255
    // pack to 0xFFFF8000.
    return (alpha & 0xFF) << 24 |
           (red   & 0xFF) << 16 |
           (green & 0xFF) << 8  |
           (blue  & 0xFF) << 0;
  }

  /**
   * Mix with another color
   *
   * @param that      Other color
   * @param proximity Proximity of the other color, from 0 to 1
   */
  public void blend(final Color that, float proximity) {
    // Normalize proximity
    if (proximity > 1.0f) {
      // Clamping keeps both weights between 0 and 1, so a mixed channel cannot leave the range of
      // its two inputs.
      proximity = 1.0f;
    } else if (proximity < 0.0f) {
      proximity = 0.0f;
    }
    float proximityInverse = 1.0f - proximity;

    // Extract both colors into individual parts
    int componentsThis = this.getRGB();
    int componentsThat = that.getRGB();
    // Shift binds tighter than the mask, and the mask drops the sign bits that an arithmetic shift
    // copies in.
    int thisAlpha = componentsThis >> 24 & 0xFF;
    int thisRed   = (componentsThis & 0x00FF0000) >> 16;
    int thisGreen = (componentsThis & 0x0000FF00) >> 8;
    int thisBlue =  (componentsThis & 0x000000FF);
    int thatAlpha = componentsThat >> 24 & 0xFF;
    int thatRed   = (componentsThat & 0x00FF0000) >> 16;
    int thatGreen = (componentsThat & 0x0000FF00) >> 8;
    int thatBlue =  (componentsThat & 0x000000FF);

    // Mix value
    int mixAlpha = (int) ((thisAlpha * proximityInverse) + (thatAlpha * proximity));
    int mixRed   = (int) ((thisRed   * proximityInverse) + (thatRed   * proximity));
    int mixGreen = (int) ((thisGreen * proximityInverse) + (thatGreen * proximity));
    int mixBlue  = (int) ((thisBlue  * proximityInverse) + (thatBlue  * proximity));

    // Export changes
    setRed(mixRed);
    setGreen(mixGreen);
    setBlue(mixBlue);
    // Each setter rebuilds the delegate, and a mixed alpha of 0 is stored as 1.
    setAlpha(mixAlpha);
  }

  /**
   * Brighten color value
   *
   * @param percent Brighten percentage
   * @return This
   */
  public MutableColor brighten(final float percent) {
    int red = getRed();
    int green = getGreen();
    int blue = getBlue();
    int alpha = getAlpha();
    // With percent 0.7, limit is (int) (1 / 0.3) = 3, so pure black becomes (3, 3, 3).
    int limit = (int) (1.0 / (1.0 - percent));
    if (red == 0 && green == 0 && blue == 0) {
      this.red = limit;
      this.green = limit;
      this.blue = limit;
      this.alpha = alpha;
    } else {
      // Nonzero components below the limit are raised to it so that dividing by percent still
      // moves them; zero components stay zero.
      if (red > 0 && red < limit) {
        red = limit;
      }
      if (green > 0 && green < limit) {
        green = limit;
      }
      if (blue > 0 && blue < limit) {
        blue = limit;
      }
      // Dividing by a percent below 1 raises the value, for example red 100 with 0.7 gives 142,
      // capped at 255.
      this.red = Math.min((int) (red / percent), 255);
      this.green = Math.min((int) (green / percent), 255);
      this.blue = Math.min((int) (blue / percent), 255);
      this.alpha = alpha;
    }
    return this;
  }

  /**
   * Scale the color brightness, in percentage. This method won't set alpha channel
   * value, just its fill color
   *
   * @param percent Percent scale
   * @return This
   */
  public MutableColor scale(final float percent) {
    // The floor at 0 only matters for a negative percent; nothing caps the result at 255.
    red = Math.max((int) (getRed() * percent), 0);
    green = Math.max((int) (getGreen() * percent), 0);
    blue = Math.max((int) (getBlue() * percent), 0);
    return this;
  }

  private void syncDelegate() {
    // An alpha above 255 falls back to the opaque three-argument constructor; any component
    // outside 0 to 255 otherwise makes Color throw IllegalArgumentException.
    if (alpha > 255) {
      delegate = new Color(red, green, blue);
      return;
    }
    delegate = new Color(red, green, blue, alpha);
  }

}
