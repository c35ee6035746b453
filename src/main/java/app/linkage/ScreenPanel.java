/*
 * Provides a base panel that draws a shadow just outside its bounds before the inherited border,
 * and keeps a shared static string array.
 */
package app.linkage;

public abstract class ScreenPanel extends DragNode {
   private static String[] cachedStrings;

   static {
      // A one-slot array is created only if none has been set yet.
      if (getCachedStrings() == null) {
         setCachedStrings(new String[1]);
      }
   }

   public static String[] getCachedStrings() {
      return cachedStrings;
   }

   @Override
   public void drawBorder(boolean tip) {
      // The shadow extends 0.5 beyond each edge; when tip is set its height uses the content
      // height instead of the panel height, plus 3.
      RenderUtils.drawRoundedRectShadow(
         this.getX() - 0.5,
         this.getY() - 0.5,
         this.getWidth() + 1.0,
         tip ? this.getChildManager().getContentHeight() + 3.0 : this.getHeight() + 3.0,
         Palette.shadowColor,
         2.1F,
         1.0F,
         1.0F
      );
      super.drawBorder(tip);
   }

   @Override
   public void onShow() {
      super.onShow();
   }

   @Override
   public void update() {
      super.update();
   }

   public static void setCachedStrings(String[] strings) {
      cachedStrings = strings;
   }

   /**
    * Returns the exception unchanged.
    */
   private static RenderException passException(RenderException exception) {
      return exception;
   }
}
