/*
 * Draws a clickable row of an icon followed by a text label, with an accent outline while hovered
 * and an optional glowing rounded border. The constructor fills in default colors and records
 * whether they match the accent. updateLayout sizes the width from the label text once, and draw
 * lays the icon and label out left to right from the widget's x position. Hover and the visible
 * flag choose between highlight, accent and base colors.
 */
package app.linkage;

import java.awt.Color;

public class ColoredLabel extends ClickableWidget
{
   private boolean uppercase, bold;
   private String label;
   private double scale, size;
   private Color color;
   private boolean visible;
   private Color borderColor, highlightColor;
   /**
    * Starts from fully transparent black and is reset on stop, and on release when the pointer is
    * no longer over the label.
    */
   private Animation<Color> fade = new ColorAnimation(0.15, new Color(0, 0, 0, 0));
   private double offset;
   /**
    * Both accent flags are fixed in the constructor, so a later accent change in Palette does not
    * update them.
    */
   private boolean accentFill;
   private boolean accentText;
   private String icon;
   
   @Override
   public void release()
   {
      if (!isHovered())
         fade.reset();
      super.release();
   }
   
   public void setScale(double scale)
   {
      this.scale = scale;
   }
   
   @Override
   public void updateLayout()
   {
      // only computed while no width has been set yet
      if (!(getWidth() <= 0))
         return;
      // Matches the icon height used in draw; with size 1 and a 40-wide label the width becomes 8
      // + 40 + 13.75 = 61.75.
      final double prefix = 8 * size;
      final TextRenderer f = bold ? getBoldFont(scale) : getTextRenderer(scale);
      setWidth(prefix + f.getStringWidth(uppercase ? label.toUpperCase() : label) + 13.75);
   }
   
   private void drawLabel(TextRenderer f, double y, Color color)
   {
      // The parameter named y is used as the horizontal position, while the vertical position
      // centres the text on the widget's midline.
      final String text = uppercase ? label.toUpperCase() : label;
      final double w = f.getStringHeight(text);
      f.drawString(text, y, getY() + getHeight() / 2 - w / 2, color);
   }
   
   public ColoredLabel(String label, boolean uppercase, boolean bold,
                       double scale, Color color, String icon, double size,
                       Color highlightColor, Color borderColor)
   {
      this.visible = true;
      this.label = label;
      this.uppercase = uppercase;
      this.bold = bold;
      this.scale = scale;
      this.color = color;
      // A null color falls back to the palette text color, so color is non-null from here on.
      if (this.color == null)
         this.color = Palette.TEXT_COLOR;
      if (this.color.equals(Palette.getAccent()))
         accentFill = true;
      this.icon = icon;
      this.size = size;
      this.highlightColor = highlightColor;
      if (this.highlightColor == null)
         this.highlightColor = Palette.ICON_COLOR;
      if (this.highlightColor.equals(Palette.getAccent()))
         accentText = true;
      this.borderColor = borderColor;
      setHeight(20);
   }
   
   @Override
   public void stop()
   {
      fade.reset();
      super.stop();
   }
   
   @Override
   public void draw()
   {
      final TextRenderer f = bold ? getBoldFont(scale) : getTextRenderer(scale);
      final float iconHeight = 8 * (float) size;
      // The +5 and -5 cancel, leaving x + half the icon height + offset + left inset; with size 1
      // the icon centre sits at x + 4 + offset.
      double yOffset = getX() + iconHeight / 2 + 5 + offset
                       + getLeftInset() - 5;
      
      if (isHovered() && visible)
         RenderUtils.drawRectOutlineDefault(getX(), getY(), getWidth(), getHeight(), Palette.getAccent());
      
      // Hover wins over the accent flag, which wins over the stored highlight color; an invisible
      // label then overrides this with its plain or brightened highlight color.
      Color iconColor = isHovered() ? Palette.getHighlight()
                        : accentText ? Palette.getAccent() : highlightColor;
      if (!visible)
         iconColor = isHovered() ? highlightColor.brighter() : highlightColor;
      RenderUtils.drawTextDouble(icon, yOffset,
                                 getY() + getHeight() / 2, iconHeight,
                                 iconHeight, iconColor);
      
      // Moves past the icon's right half plus a gap of about 3.33, so with size 1 the label starts
      // near x + offset + 11.33.
      yOffset += 5 / 1.5 + iconHeight / 2;
      if (color != null)
      {
         Color color;
         if (isHovered())
            color = Palette.getHighlight();
         else if (accentFill)
            color = Palette.getAccent();
         else
            color = this.color;
         if (!visible)
            color = isHovered() ? this.color.brighter() : this.color;

         drawLabel(f, yOffset, color);
      }
      // Without a border color the glow is skipped entirely.
      if (borderColor == null)
         return;
      
      RenderUtils.drawRoundedRectGlow(getX(), getY(), getWidth(), getHeight(),
                                      isHovered() ? borderColor.brighter()
                                      : borderColor, 1.5f,
                                      .75f, 1);
   }

   /**
    * Returns zero here; a subclass that overrides it shifts both icon and label right, since draw
    * adds it to the start position.
    */
   public double getLeftInset(){return 0;}

   public double getRightInset() {return 0;}

   public void setOffset(double offset)
   {
      this.offset = offset;
   }

   /**
    * Changing size does not resize the widget, because updateLayout only computes a width while
    * none is set.
    */
   public void setSize(double size)
   {
      this.size = size;
   }

   public void setVisible(boolean visible)
   {
      // When false, the hover outline is suppressed and the colors fall back to the base colors,
      // brightened on hover.
      this.visible = visible;
   }
}
