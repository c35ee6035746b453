/*
 * An ActionButton given a hint string and kept with its OptionsPanel3 owner.
 */
package app.linkage;

class LabelView extends ActionButton {

    final OptionsPanel3 owner;

    LabelView(OptionsPanel3 owner, String hint) {
        super(hint);
        this.owner = owner;
    }
}
