package app.linkage;

class SessionStopper implements Task {
   final SnapWidget owner;

   @Override
   public void stopSession() {
      SnapWidget.setDraggingOf(this.owner, false);
      this.owner.getTarget().setActive(false);
      this.owner.setSelected(false);
   }

   SessionStopper(SnapWidget owner) {
      this.owner = owner;
   }
}
