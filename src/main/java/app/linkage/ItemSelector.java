/*
 * Holds a query as its text and asks the owner screen to sync only when a typed key really changes
 * that text.
 */
package app.linkage;

public class ItemSelector extends ActionButton {

    private final MainScreen owner;

    public ItemSelector(MainScreen owner) {
        super("");
        this.owner = owner;
    }

    public void setQuery(String query) {
        setText(query);
    }

    public String getSelected() {
        return getText();
    }

    @Override
    public void keyTyped(char character, int key) {
        // The text is captured before the key is handled, so keys that leave it unchanged cause no
        // sync.
        String before = getText();
        super.keyTyped(character, key);
        if (!before.equals(getText())) {
            owner.syncModel();
        }
    }
}
