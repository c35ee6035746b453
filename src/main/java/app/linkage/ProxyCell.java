/*
 * A BackgroundBox whose paint value is read from the overlay's player on each getPaint call.
 */
package app.linkage;

class ProxyCell extends BackgroundBox {

   final PlayerHudOverlay overlay;

   ProxyCell(PlayerHudOverlay overlay, double x, double y) {
      super(x, y);
      this.overlay = overlay;
   }

   @Override
   public ViewFloats getPaint() {
      return this.overlay.getPlayer();
   }
}
