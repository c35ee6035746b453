/*
 * On submit, names the held Host2 after the entered text and registers and adds it to the current
 * profiles, but only if no profile with that name exists yet. Invalid input clears the field.
 */
package app.linkage;

public class TextPrompt extends ActionButton {
   private final Host2 store;

   @Override
   public double getMinWidth() {
      return this.getHeight() + 2.5;
   }

   @Override
   public void submit() {
      if (this.isValid()) {
         String name = this.getText();
         Host2 existing = AppController.current.getProfiles().find(name);
         // If the text is valid but the name is already taken, the typed text stays and nothing is
         // added.
         if (existing == null) {
            // The name and dirty flag are set before the store is registered and added.
            this.store.setName(name);
            this.store.setDirty(true);
            AppController.current.getProfiles().register(this.store, true);
            AppController.current.getProfiles().add(this.store);
            // The field is cleared only after a successful add.
            this.setText("");
         }
      } else {
         this.setText("");
      }
   }

   @Override
   public double getMinHeight() {
      return 0.0;
   }

   public TextPrompt(String text, Host2 store) {
      super(text);
      this.store = store;
      this.setFocusable(false);
      this.setHotkey(0x30);
   }

   public double getMaxWidth() {
      return 0.0;
   }
}
