/*
 * Draws a labelled box: a hover or availability outline, an optional glow outline, a centred label
 * and an optional second string to the left of the label. Two gradients drive the colours.
 * fillPaint runs from the background to the fill colour and feeds the hover outline and the
 * contrasting text colour. hoverPaint runs from baseColor to hoverColor and is used by getColor
 * while the node is highlighted. setActive reverses both gradients together so they stay in step.
 */
package app.linkage;

import java.awt.Color;

import org.jetbrains.annotations.Nullable;

public class ShapeNode extends TextLabel3 {
   /**
    * Rebuilt whenever baseColor or hoverColor changes, so it always spans the current pair.
    */
   private Gradient hoverPaint;
   /**
    * When null, the label stays exactly centred and nothing else is drawn.
    */
   @Nullable
   private String text2;
   public static final float UNIT_SCALE = 1.0F;
   private float borderWidth = 2.0F;
   private boolean useGradient = true;
   private Gradient fillPaint;
   public static final float DOUBLE_SCALE = 2.0F;
   private Color outlineColor = null;
   /**
    * Both colours start at the theme text colour, so hoverPaint shows no change until
    * setHoverColor is called.
    */
   private Color baseColor = ShapeNode.theme.textColor;
   private Color hoverColor = ShapeNode.theme.textColor;
   private float scale = 1.0F;
   private float textSize = 8.0F;
   private boolean highlighted = false;

   public ShapeNode(String text, double size, Color background, Color fillColor, Color outline, float borderWidth, float scale, double paddingX, double paddingY) {
      super(text, size);
      // A null background keeps the inherited one, which then becomes the start of fillPaint.
      if (background != null) {
         this.setBackground(background);
      }

      // fillPaint must exist before setOutline, because setOutline reads its end colour.
      this.fillPaint = new Gradient(0.0375D, this.getBackground(), fillColor);
      this.hoverPaint = new Gradient(0.0375D, this.baseColor, this.hoverColor);
      // The outline is applied only with a background, since setOutline uses that colour as the
      // new gradient start.
      if (outline != null && background != null) {
         this.setOutline(outline, background);
      }

      this.borderWidth = borderWidth;
      this.scale = scale;
      // Zero padding leaves the parent's padding untouched.
      if (paddingX != 0.0D) {
         this.setPaddingX(paddingX);
      }

      if (paddingY != 0.0D) {
         this.setPaddingY(paddingY);
      }

   }

   public ShapeNode(String text, double size, Color background, Color fillColor, Color outline, float borderWidth, float scale) {
      this(text, size, background, fillColor, outline, borderWidth, scale, 0.0D, 0.0D);
   }

   public ShapeNode(String text, double size, Color background, Color fillColor, double paddingX, double paddingY) {
      this(text, size, background, fillColor, null, 2.0F, 1.0F, paddingX, paddingY);
   }

   public ShapeNode(String text, double size, Color background, Color fillColor) {
      this(text, size, background, fillColor, null, 2.0F, 1.0F, 0.0D, 0.0D);
   }

   public ShapeNode(String text, Color background, Color fillColor) {
      this(text, 0.9D, background, fillColor);
   }

   public ShapeNode(String text, Color fillColor) {
      this(text, 0.9D, null, fillColor, null, 2.0F, 1.0F, 0.0D, 0.0D);
   }

   public ShapeNode(String text, double size, Color fillColor) {
      this(text, size, null, fillColor);
   }

   @Override
   public void paint() {
      // Hovered nodes are outlined in the current fill colour, available nodes in a faint grey,
      // and other nodes get no outline.
      if (this.isHovered()) {
         RenderUtils.drawRectOutline(this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.fillPaint.getColor(), this.borderWidth);
      } else if (this.isAvailable()) {
         RenderUtils.drawRectOutline(this.getX(), this.getY(), this.getWidth(), this.getHeight(), new Color(100, 100, 100, 10), this.borderWidth);
      }

      if (this.outlineColor != null) {
         RenderUtils.drawRoundedRectGlow(this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.outlineColor, this.borderWidth, this.scale, 1.0F);
      }

      TextRenderer font = this.getBold() ? getBoldFont(this.size) : getFont(this.size);
      double textHeight = font.getStringHeight(this.text);
      // Centred label, shifted right to leave room for the icon when one is set
      double textX = this.getX() + this.getWidth() / 2.0D + (this.text2 != null ? this.textSize / 2.0F : 0.0F);
      // With x 0, width 100, textSize 8 and text2 set, textX is 50 + 4 = 54.
      double textY = this.getY() + this.getHeight() / 2.0D - textHeight / 2.0D + 0.5D;
      // In gradient mode the text colour is derived from the current fill colour so that it
      // contrasts with it; otherwise getColor applies, which follows highlighted.
      Color textColor = this.useGradient ? ColorUtil.contrast(this.fillPaint.getColor(), 70, 240) : this.getColor();
      font.drawCenteredString(this.text, textX, textY, textColor);
      if (this.text2 != null) {
         float iconSize = this.textSize;
         // With x 0, width 100, a label 40 wide and iconSize 8, iconX is 50 - 20 - 4 = 26, just
         // left of the label.
         double iconX = this.getX() + this.getWidth() / 2.0D - font.getStringWidth(this.text) / 2.0D - iconSize / 2.0F;
         RenderUtils.drawTextDouble(this.text2, iconX, this.getY() + this.getHeight() / 2.0D, iconSize, iconSize, textColor);
      }

   }

   @Override
   public void setColor(Color color) {
      // The colour is stored locally rather than passed to the parent, and it drives getColor and
      // the hover gradient.
      this.baseColor = color;
      this.hoverPaint = new Gradient(0.0375D, this.baseColor, this.hoverColor);
   }

   public void setText2(String text2) {
      this.text2 = text2;
   }

   @Override
   public double getOffsetX() {
      return 0.0D;
   }

   @Override
   public double getOffsetY() {
      return 0.0D;
   }

   @Override
   public Color getColor() {
      return this.highlighted ? this.hoverPaint.getColor() : this.baseColor;
   }

   public Component2 setFillColors(Color from, Color to) {
      this.fillPaint = new Gradient(0.0375D, from, to);
      // The parent's background is also set to the gradient's start, and its return value is
      // passed back.
      return super.setBackground(from);
   }

   public ShapeNode setOutline(Color outline, Color fillStart) {
      this.outlineColor = outline;
      // Only the gradient's start changes; the existing fill end colour is kept.
      this.fillPaint = new Gradient(0.0375D, fillStart, this.fillPaint.getEndColor());
      return this;
   }

   public ShapeNode setTransparentFill(Color outline) {
      this.outlineColor = outline;
      // The gradient starts fully transparent, so only the outline and the end colour show.
      this.fillPaint = new Gradient(0.0375D, new Color(0, 0, 0, 0), this.fillPaint.getEndColor());
      return this;
   }

   public void setGradient(boolean useGradient) {
      this.useGradient = useGradient;
   }

   /**
    * This only toggles the text-colour mode; it does not change what gets filled.
    */
   public void setFilled(boolean filled) {
      setGradient(filled);
   }

   public void setHoverColor(Color hoverColor) {
      this.hoverColor = hoverColor;
      this.hoverPaint = new Gradient(0.0375D, this.baseColor, this.hoverColor);
   }

   public Gradient getFillPaint() {
      return this.fillPaint;
   }

   public void setBorderWidth(float borderWidth) {
      this.borderWidth = borderWidth;
   }

   public void setScale(double scale) {
      this.scale = (float)scale;
   }

   public void setHighlighted(boolean highlighted) {
      this.highlighted = highlighted;
   }

   @Override
   public void setActive(boolean active) {
      // Both gradients are reversed only when the state actually changes, which keeps them in step
      // with each other.
      if (this.isAvailable() != active) {
         this.fillPaint.reverse();
         this.hoverPaint.reverse();
      }

      super.setActive(active);
   }

   public void setTextSize(float textSize) {
      this.textSize = textSize;
   }
}
