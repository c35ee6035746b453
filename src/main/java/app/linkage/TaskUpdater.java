/*
 * Each run toggles the MainMenu module's enabled state and adds it to the scene when it ends up
 * enabled. It then copies the ScanController module's active state and Y position onto the menu
 * before relayout and refresh. It does nothing unless both modules are found.
 */
package app.linkage;

class TaskUpdater implements Task2 {
   final StatusOverlay4 owner;
   @Override
   public void run() {
      DragNode menu = ModuleManager2.getModule(MainMenu.class);
      DragNode ring = ModuleManager2.getModule(ScanController.class);
      if (menu != null && ring != null) {
         boolean enable = !menu.isEnabled();
         menu.applyEnabled(enable, false);
         if (menu.isEnabled()) {
            menu.addToScene();
         }
         menu.setActive(ring.isActive());
         menu.setY(ring.getY());
         menu.relayout();
         menu.refresh();
      }
   }
   TaskUpdater(StatusOverlay4 owner) {
      this.owner = owner;
   }
}
