/*
 * Ends a drag on its owner SnapWidget when run: clears the dragging flag, deactivates the owner's
 * target and deselects it.
 */
package app.linkage;

class SessionStopper implements Task2 {
   final SnapWidget owner;

   @Override
   public void run() {
      SnapWidget.markDragging(this.owner, false);
      this.owner.getTarget5().setActive(false);
      this.owner.setSelected(false);
   }

   SessionStopper(SnapWidget owner) {
      this.owner = owner;
   }
}
