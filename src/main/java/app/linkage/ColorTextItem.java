/*
 * A TextLabel6 that keeps a reference to its toolbar and always reports a spacing of 8, passing
 * all other arguments to the superclass.
 */
package app.linkage;

import java.awt.Color;

class ColorTextItem extends TextLabel6 {

   final ToolbarPanel toolbar;

   ColorTextItem(ToolbarPanel toolbar, String text, String detail, double first, double second, Color color, boolean flag) {
      super(text, detail, first, second, color, flag);
      this.toolbar = toolbar;
   }

   @Override
   public double getSpacing() {
      return 8.0D;
   }
}
