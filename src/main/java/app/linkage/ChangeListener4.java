/*
 * Toggles a panel's enabled state: run reads the flag through ThemedPanel.readEnabled, writes its
 * negation back with writeEnabled, then refreshes that same panel so the change takes effect.
 */
package app.linkage;

class ChangeListener4 implements Task2 {
   final ThemedPanel target;

   private static HookException unwrap(HookException failure) {
      return failure;
   }

   ChangeListener4(ThemedPanel target) {
      this.target = target;
   }

   @Override
   public void run() {
      ThemedPanel panel;
      boolean enabled;
      try {
         panel = this.target;
         enabled = !ThemedPanel.readEnabled(this.target);
      } catch (HookException failure) {
         throw unwrap(failure);
      }

      ThemedPanel.writeEnabled(panel, enabled);
      this.target.refresh();
   }
}
