/*
 * Unpauses the panel, turns off each pending component that is an unlocked ActivatableComponent,
 * then flushes the panel's pending list and hands display from the overlay to the fader.
 */
package app.linkage;

import java.util.Iterator;

class ConnectionCloser implements Task2 {
   ConnectionCloser(InventoryPanel2 panel) {
      this.panel = panel;
   }

   // Deactivates every activatable component that is not locked, then swaps the overlay for the fader.
   @Override
   public void run() {
      this.panel.setPaused(false);
      Iterator iterator = this.panel.getPendingActions().iterator();

      while(true) {
         Component2 component;
         do {
            if (!iterator.hasNext()) {
               this.panel.flushPending();
               InventoryPanel2.getOverlay(this.panel).setActive(false);
               InventoryPanel2.getFader(this.panel).setActive(true);
               return;
            }

            component = (Component2)iterator.next();
         } while(!(component instanceof ActivatableComponent) || ((ActivatableComponent)component).getStatus().isLocked());

         component.setActive(false);
      }
   }

   final InventoryPanel2 panel;
}
