/*
 * Paints a swatch and then its label centred over it, scaled by iconScale and coloured by a
 * gradient that runs from the palette's icon colour to its accent colour. Changing the active
 * state reverses that gradient.
 */
package app.linkage;

import java.awt.Color;

public class IconNode extends SwatchItem {
   protected String label;
   protected float iconScale;
   protected Gradient iconPaint = new Gradient(0.15D, Palette.iconColor, Palette.accentColor);

   @Override
   public void paint() {
      // The base swatch is painted first so the label draws on top of it; at scale 0.5 the label
      // starts 8 units left of and above the centre.
      super.paint();
      // The icon is 32 units wide at scale 1, centred in the bounds
      Notifications.drawTextScaled(this.iconPaint.getColor(), (float)(this.getX() + this.getWidth() / 2.0D - 32.0F * this.iconScale / 2.0F), (float)(this.getY() + this.getHeight() / 2.0D - 32.0F * this.iconScale / 2.0F), this.label, this.iconScale);
   }

   public Gradient getIconPaint() {
      return this.iconPaint;
   }

   public void setIconPaint(Gradient iconPaint) {
      this.iconPaint = iconPaint;
   }

   public IconNode(String label, double iconScale, double width, double height, Color color, double radius) {
      super(width, height, color, radius);
      this.label = label;
      this.iconScale = (float)iconScale;
   }

   public IconNode(String label, double iconScale, double width, double height, Color color) {
      super(width, height, color);
      this.label = label;
      this.iconScale = (float)iconScale;
   }

   @Override
   public void setActive(boolean active) {
      // The gradient is reversed only on a real change, so setting the same state twice does not
      // flip it back.
      if (this.active != active) {
         this.iconPaint.reverse();
      }

      super.setActive(active);
   }
}
