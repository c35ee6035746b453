package app.linkage;

/**
 * Reads the label's title when executed, not when constructed.
 */
class DeferredCommit implements Task2 {
   final TitledLabel label;
   final OptionsPanel3 panel;

   // Removes the label's entry from the panel's host, then reloads the panel.
   @Override
   public void run() {
      OptionsPanel3.getHost(this.panel).removeEntry(this.label.getTitle());
      OptionsPanel3.reload(this.panel);
   }

   DeferredCommit(OptionsPanel3 panel, TitledLabel label) {
      this.panel = panel;
      this.label = label;
   }
}
