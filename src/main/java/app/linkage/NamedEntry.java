/*
 * Thin LocaleBundle subclass whose constructor hands its string straight to the parent.
 */
package app.linkage;

public class NamedEntry extends LocaleBundle {
    public NamedEntry(String s) {
        super(s);
    }
}
