/*
 * Draws a shadowed rectangle in the foreground colour over the panel background, using the stored
 * integer as its alpha.
 */
package app.linkage;

public class ScoreLabel extends ResultPanel {
   private int value = 0;

   public void setValue(int value) {
      this.value = value;
   }

   @Override
   public void drawBackground() {
      super.drawBackground();
      // Drawn after the superclass background so that it sits on top of it; the default value of 0
      // is passed as alpha 0.
      RenderUtils.drawRectWithShadow(this.getX(), this.getY(), this.getHeight(), this.getWidth(), new MutableColor(Palette.FOREGROUND).setAlpha(this.value), false, 1.0F, 1.0F);
   }

   public int getValue() {
      return this.value;
   }
}
