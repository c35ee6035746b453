/*
 * Toggle widget that keeps its status panel as the typed owner2.
 */
package app.linkage;

class ChildPanel extends ToggleWidget3 {
    final StatusPanel6 owner2;

    ChildPanel(StatusPanel6 panel, ToggleHolder2 holder) {
        super(panel, holder);
        owner2 = panel;
    }
}
