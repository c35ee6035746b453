/*
 * Puts text on the system clipboard as a string selection, passing no owner to notify when it is
 * replaced.
 */
package app.linkage;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

public final class Clipboard {

    private Clipboard() {
    }

    public static void copy(String text) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    public static void setContents(String text) {
        copy(text);
    }
}
