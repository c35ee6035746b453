/*
 * Fixed-size button, 104 by 22 at scale 2, that removes the world entry named by its text when
 * activated and then clears the text.
 */
package app.linkage;

class MenuItem2 extends ActionButton {
      final GameWorld world;

      @Override
      public void activate() {
         try {
            // Empty text means nothing is left to remove, so a second activation returns before
            // calling removeNamed.
            if (this.getText().equals("")) {
               return;
            }
         } catch (HookException e) {
            // Passes the caught exception through unchanged.
            throw unwrapException(e);
         }

         GameWorld.removeNamed(this.world, this.getText());
         this.setText("");
      }

      @Override
      public double getWidth() {
         return 104.0;
      }

      @Override
      public double getHeight() {
         return 22.0;
      }

      @Override
      public double getScale() {
         return 2.0F;
      }

      MenuItem2(GameWorld world, String text) {
         super(text);
         this.world = world;
      }

   private static HookException unwrapException(HookException exception){
      return exception;
   }
}
