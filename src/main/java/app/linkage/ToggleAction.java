/*
 * Task that flips the active state of the model's page descriptor and, when the menu screen is
 * showing the primary page, asks that screen's manager to update.
 */
package app.linkage;

class ToggleAction implements Task2 {
    final TreePageAnimator model;
    final LabelPainter view;

    @Override
    public void run() {
        Descriptor2 descriptor = model.getPageType();
        boolean flag;
        try {
            flag = !descriptor.isActive();
        } catch (RenderException e) {
            // unwrap returns its argument, so the original exception propagates unchanged.
            throw unwrap(e);
        }
        try {
            descriptor.setActive(flag);
            // Pages other than the primary one are not refreshed by this task.
            if (ModuleManager2.getModule(MenuScreen3.class).getPage() == Defaults.primary) {
                ModuleManager2.getModule(MenuScreen3.class).getManager().update();
            }
        } catch (RenderException e) {
            throw unwrap(e);
        }
    }

    ToggleAction(LabelPainter view, TreePageAnimator model) {
        this.view = view;
        this.model = model;
    }

    private static RenderException unwrap(RenderException e) { return e; }
}
