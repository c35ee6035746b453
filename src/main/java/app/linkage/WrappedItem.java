/*
 * A Label2 that passes its text, size values, flags and colour to the superclass, keeps a
 * reference to its EntityPanel and always reports a preferred width of 68.
 */
package app.linkage;

import java.awt.Color;

class WrappedItem extends Label2 {

   final EntityPanel entityPanel;

   WrappedItem(EntityPanel entityPanel, String text, double first, double second, double third, double fourth, boolean firstFlag, boolean secondFlag, Color color) {
      super(text, first, second, third, fourth, firstFlag, secondFlag, color);
      this.entityPanel = entityPanel;
   }

   @Override
   public double getPreferredWidth() {
      return 68.0D;
   }
}
