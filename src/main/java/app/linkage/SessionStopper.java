package app.linkage;

class SessionStopper implements Task2 {
   final SnapWidget owner;

   @Override
   public void run() {
      SnapWidget.setDraggingOf(this.owner, false);
      this.owner.getTarget().setActive(false);
      this.owner.setSelected(false);
   }

   SessionStopper(SnapWidget owner) {
      this.owner = owner;
   }
}
