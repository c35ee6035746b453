/*
 * A field that renames the store's entry. submit unfocuses and trims the text, and empty input is
 * ignored. Otherwise the entry is renamed, the label panel takes back the name the entry kept, and
 * InventoryPanel2 reloads its entries.
 */
package app.linkage;

class TextFieldPanel extends ActionButton {
    final TextLabel6 panel;
    final ActivatableComponent store;

    @Override
    public double getWidth() {
        return 100.0;
    }

    @Override
    public double getHeight() {
        if (this.isShown()) {
            // 17.5 plus a 5-unit margin while shown, and 0 while hidden so the field takes no
            // space.
            return 17.5 + 5.0;
        }
        return 0.0;
    }

    private static RenderException passThrough(final RenderException ex) {
        return ex;
    }

    @Override
    public void submit() {
        this.setFocused(false);
        final String text = this.getInput().trim();
        if (text.isEmpty()) {
            return;
        }
        ActivatableComponent.getEntry(this.store).setName(text);
        // The name is read back from the entry rather than taken from the typed text.
        this.panel.setName(ActivatableComponent.getEntry(this.store).getName());
        InventoryPanel2.loadEntries();
    }

    TextFieldPanel(final ActivatableComponent store, final String name, final TextLabel6 panel) {
        super(name);
        this.store = store;
        this.panel = panel;
    }
}
