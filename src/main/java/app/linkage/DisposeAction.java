/*
 * Task that passes a status row's component to ModuleManager2.removeComponent and then sets the
 * row's component and task to null.
 */
package app.linkage;

class DisposeAction
implements Task2 {
    final StatusRow row;

    @Override
    public void run() {
        ModuleManager2.removeComponent(StatusRow.getComponent(this.row));
        StatusRow.setComponent(this.row, (StatusComponent) null);
        StatusRow.setTask(this.row, (StatusTask) null);
    }

    DisposeAction(StatusRow statusRow) {
        this.row = statusRow;
    }
}
