/*
 * Holds a changeable colour, visibility flag and opacity for an owning PropertyCache. Only the
 * owner and colour are set at construction, so visibility starts false and opacity starts at 1.0.
 */
package app.linkage;

import java.awt.Color;

class Brush {
   private boolean visible;
   private Color color;
   private double opacity = 1.0D;
   private final PropertyCache owner;

   public PropertyCache getOwner() {
      return this.owner;
   }

   public boolean isVisible() {
      return this.visible;
   }

   public double getOpacity() {
      return this.opacity;
   }

   /**
    * Package-visible entry that ignores the marker and hands owner and colour to the private
    * constructor.
    */
   Brush(PropertyCache owner, Color color, EmptyMarker2 marker) {
      this(owner, color);
   }

   public void setOpacity(double opacity) {
      this.opacity = opacity;
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   public Color getColor() {
      return this.color;
   }

   public void setColor(Color color) {
      this.color = color;
   }

   private Brush(PropertyCache owner, Color color) {
      this.owner = owner;
      this.color = color;
   }
}
