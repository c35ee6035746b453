/*
 * Full-screen node centred on the screen that, on each layout pass, draws a translucent black quad
 * over the whole screen and sizes its Box to match.
 */
package app.linkage;

import java.awt.Color;

public class OverlayPanel2 extends DragNode {
   private final Box shapes = new Box(0, 0);

   @Override
   public String getTitle() {
      return null;
   }

   @Override
   public double getCenterX() {
      // Integer division comes before the cast, so an odd width of 1921 gives 960.
      return (double)(Settings.getScreenWidth() / 2);
   }

   @Override
   public double getCenterY() {
      return (double)(Settings.getScreenHeight() / 2);
   }

   @Override
   public void layoutComponents() {
      int w = Settings.getScreenWidth();
      int h = Settings.getScreenHeight();
      RenderUtils.drawQuadColor(0.0F, 0.0F, (float)w, (float)h, new Color(0, 0, 0, 100));
      this.shapes.setSize(w, h);
      this.shapes.setBounds(0, 0, 20.0F, 0.0F);
   }
}
