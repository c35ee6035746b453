/*
 * A task whose run asks the stored slider to select its middle; the value bar is only stored.
 */
package app.linkage;

class TaskAdapter implements Task2 {
   final ValueBar engine;
   final ColorStopSlider scheduler;

   TaskAdapter(ValueBar engine, ColorStopSlider scheduler) {
      this.engine = engine;
      this.scheduler = scheduler;
   }

   @Override
   public void run() {
      this.scheduler.selectMiddle();
   }
}
