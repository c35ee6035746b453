/*
 * A task that, when run, calls onAttach on the toolbar panel it holds.
 */
package app.linkage;

class ToggleAction2 implements Task2 {

    final ToolbarPanel3 owner;

    ToggleAction2(ToolbarPanel3 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.onAttach();
    }
}
