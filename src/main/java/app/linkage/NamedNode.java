/*
 * A LocaleBundle built from one string, adding nothing else.
 */
package app.linkage;

public class NamedNode extends LocaleBundle {
    public NamedNode(String s) {
        super(s);
    }
}
