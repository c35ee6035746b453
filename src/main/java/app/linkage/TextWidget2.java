/*
 * Wraps an ItemSet in a clickable box with a padded label. A click arms the listening flag. The
 * next keyTyped then replaces the set's items with that one key code and does not reach the
 * parent. Each layout pass re-describes the set and sizes the box to the label plus padding on
 * every side.
 */
package app.linkage;

import java.awt.Color;
import java.util.Collections;

/** Shows the keys of a binding; a click waits for the next key typed, which becomes the binding. */
public class TextWidget2 extends ClickableWidget {
    private static final double PADDING = 3.0;

    public final TickLabel label;
    private final ItemSet items;
    private boolean listening;

    public TextWidget2(ItemSet items, Color color) {
        this.items = items;
        this.label = new TickLabel(items.describe(), 0.8, color != null ? color : Palette.TEXT);
        addChild(label);
        addListener(() -> listening = true);
    }

    @Override
    public void keyTyped(char character, int key) {
        if (listening) {
            listening = false;
            // The int key code is stored, not the typed character.
            items.setItems(Collections.singletonList(key));
            return;
        }
        super.keyTyped(character, key);
    }

    @Override
    public void onLayout() {
        label.setText(items.describe());
        label.pack();
        label.setPosition(getX() + PADDING, getY() + PADDING);
        // With label 40 by 9, the box becomes 46 by 15.
        setSize(label.getWidth() + PADDING * 2, label.getHeight() + PADDING * 2);
    }
}
