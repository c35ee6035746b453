/*
 * A task that flips ModuleManager2's static active flag and then calls refresh.
 */
package app.linkage;

class ToggleStep implements Task2 {

    final ToolbarPanel3 owner;

    ToggleStep(ToolbarPanel3 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ModuleManager2.active = !ModuleManager2.active;
        ModuleManager2.refresh();
    }
}
