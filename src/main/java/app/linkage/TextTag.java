/*
 * Toggle button built from display text and hover text. It adds nothing to its parent.
 */
package app.linkage;

public class TextTag extends ToggleButton {

    public TextTag(String text, String hoverText) {
        super(text, hoverText);
    }
}
