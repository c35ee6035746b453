/*
 * Task that, when run, asks GameScreen3 to refresh the main task of the screen it was built with.
 */
package app.linkage;

class CallbackAdapter implements Task2 {
   final GameScreen3 owner;

   @Override
   public void run() {
      GameScreen3.refreshMainTaskOf(this.owner);
   }

   CallbackAdapter(GameScreen3 owner) {
      this.owner = owner;
   }
}
