/*
 * Fills a glyph's outline with one solid color, white by default. The color is exposed as a single
 * property entry named "Color", so it can be read and replaced through the entry list.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class SolidColorFill implements EntryListHolder {
   private Color color = Color.white;
   public SolidColorFill() {
   }
   public SolidColorFill(Color color) {
      this.color = color;
   }
   public void setColor(Color color) {
      try {
         // Null is rejected here. unwrap returns the same exception, so the catch rethrows it
         // unchanged.
         if (color == null) {
            throw new IllegalArgumentException("color cannot be null.");
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      this.color = color;
   }
   public Color getColor() {
      return this.color;
   }
   @Override
   public void paint(BufferedImage image, Graphics2D graphics, FontHandle fontHandle, GlyphOutline glyphOutline) {
      graphics.setColor(this.color);
      // Only the current color is set before filling, so any other state of the graphics object
      // stays as the caller left it.
      graphics.fill(glyphOutline.getOutline());
   }
   @Override
   public String toString() {
      return "Color";
   }
   @Override
   public void setEntries(List entries) {
      // Only entries named "Color" are applied and others are ignored. When several such entries
      // appear, the last one wins. Each value is cast to Color, and a null value fails in
      // setColor.
      for (PropertyEntry entry : (List<PropertyEntry>) entries) {
         try {
            if (entry.getName().equals("Color")) {
               this.setColor((Color) entry.getValue());
            }
         } catch (IllegalArgumentException e) {
            throw unwrap(e);
         }
      }
   }
   @Override
   public List getEntries() {
      List result = new ArrayList();
      // Always one entry, holding the current color under the same name that setEntries reads.
      result.add(Property.of("Color", this.color));
      return result;
   }
   private static IllegalArgumentException unwrap(IllegalArgumentException e) {
      return e;
   }
}
