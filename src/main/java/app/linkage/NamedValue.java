/*
 * A LocaleBundle made from one string, with nothing added.
 */
package app.linkage;

public class NamedValue extends LocaleBundle {
    public NamedValue(String s) {
        super(s);
    }
}
