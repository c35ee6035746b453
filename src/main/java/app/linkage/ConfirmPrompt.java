/*
 * A confirm dialog whose two buttons carry empty text, with a title set on its child manager.
 */
package app.linkage;

public class ConfirmPrompt extends ConfirmDialogModel {

    public ConfirmPrompt(String title, String message) {
        super(message, "", "");
        getChildManager().setTitle(title);
    }
}
