/*
 * A task whose run passes its stored controller to SyncController2.start.
 */
package app.linkage;

class ActionRunner implements Task2 {
   final SyncController2 target;

   @Override
   public void run() {
      SyncController2.start(this.target);
   }

   ActionRunner(SyncController2 target) {
      this.target = target;
   }
}
