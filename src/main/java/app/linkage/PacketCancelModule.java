package app.linkage;

public class PacketCancelModule extends Module {

   private boolean cancelled;

   public PacketCancelModule() {
      super(Strings.get(3921), -256, ModuleCategory.MISC, Strings.get(3922));
   }

   private boolean hasVelocity(TextField2 field) {
      if (field.getVelocityX() == 0.0 && field.getVelocityZ() == 0.0) {
         return false;
      }

      return true;
   }

   @Override
   public boolean isAlwaysEnabled() {
      return true;
   }

   @MethodHint
   public void onPacket(PacketEvent2 event) {
      TextField2 field = Settings.getField();
      if (field.isActive() && !field.getText().isEmpty() && !this.hasVelocity(field) && (field.isFocused() || field.isEditable())) {
         // Packets of other kinds leave the state as it is
         if (event.getPacket().matches(Constants.PACKET_KIND)) {
            this.cancelled = true;
            event.setCanceled(true);
         }
      } else {
         this.cancelled = false;
      }
   }

   @Override
   public int getColorRgb() {
      return this.cancelled ? -256 : ColorUtil.color(160);
   }
}
