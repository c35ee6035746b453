/*
 * On a press, finds the first hovered button among the owner panel's items. Unless an earlier
 * click is still being processed, it hands that button's removal and the consumer callback to the
 * shared task executor. The shared AtomicBoolean is a busy gate: it is set before the task is
 * queued and cleared when the task ends, and presses that arrive in between are dropped.
 */
package app.linkage;

import java.awt.Point;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

class ClickHandler12 implements PointListener {
   final Consumer consumer;
   final AtomicBoolean busy;
   final ItemPanel owner;
   
   ClickHandler12(ItemPanel owner, AtomicBoolean busy, Consumer consumer) {
      this.owner = owner;
      this.busy = busy;
      this.consumer = consumer;
   }
   
   @Override
   public void onPointPressed(Point point, MouseButton clickType) {
      // clickType is never examined, so a press of any mouse button counts.
      Iterator iterator = ItemPanel.itemsOf(this.owner).iterator();
      
      while(iterator.hasNext()) {
         LabeledButton button = (LabeledButton)iterator.next();
         if (button.isHovered()) {
            if (this.busy.get()) {
               return;
            }
            
            // The flag is set before execute, so a further press cannot queue a second task before
            // this one runs.
            this.busy.set(true);
            TaskExecutor executor = ModuleManager2.taskExecutor;
            Consumer callback = this.consumer;
            LabeledButton clicked = button;
            ItemPanel panel = this.owner;
            AtomicBoolean busyFlag = this.busy;
            // the busy flag is released once removal and callback have run
            executor.execute(() -> {
               try {
                  panel.removeItem(clicked);
                  callback.accept(clicked);
               } finally {
                  busyFlag.set(false);
               }
               
            });
            // Only the first hovered button in iteration order is acted on.
            break;
         }
      }
      
   }
   
   private static RenderException passThrough(RenderException exception) {
      return exception;
   }
}
