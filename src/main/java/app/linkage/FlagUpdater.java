/*
 * Task that marks the given overlay active, then makes that overlay's layout the module manager's
 * active screen.
 */
package app.linkage;

class FlagUpdater implements Task2 {
   final StatusOverlay4 overlay;

   FlagUpdater(StatusOverlay4 overlay) {
      this.overlay = overlay;
   }

   @Override
   public void run() {
      StatusOverlay4.setActive(this.overlay, true);
      ModuleManager2.activeScreen = StatusOverlay4.getLayout(this.overlay);
   }
}
