package app.linkage;

/**
 * Reads the label text when executed, not when constructed, so later edits are included.
 */
class DeferredCommit implements Task2 {
   final TitledLabel label;
   final OptionsPanel3 panel;

   // Hands the label's current text to the panel's host, then reloads the panel.
   @Override
   public void run() {
      OptionsPanel3.getHost(this.panel).update(this.label.getTitle());
      OptionsPanel3.reload(this.panel);
   }

   DeferredCommit(OptionsPanel3 panel, TitledLabel label) {
      this.panel = panel;
      this.label = label;
   }
}
