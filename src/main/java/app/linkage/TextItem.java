/*
 * A locale bundle built from a name, passed unchanged to its parent.
 */
package app.linkage;

public class TextItem extends LocaleBundle {
    public TextItem(String name) {
        super(name);
    }
}
