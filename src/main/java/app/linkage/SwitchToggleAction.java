/*
 * Toggles whether a line panel is expanded. When the panel ends up expanded, it also runs the
 * tracker task that LinePanel.getTracker returns for it. Any RenderException from reading or
 * changing the state is rethrown unchanged.
 */
package app.linkage;

class SwitchToggleAction implements Task2 {
    final LinePanel source;

    @Override
    public void run() {
        LinePanel panel;
        boolean expanded;
        try {
            panel = this.source;
            // The new state is computed before any change so that the toggle is a single flip.
            expanded = !this.source.isExpanded();
        }
        catch (RenderException e) {
            throw SwitchToggleAction.unwrap(e);
        }
        try {
            panel.setExpanded(expanded);
            // The state is read again after the set, so the tracker runs only if the panel really
            // reports itself expanded.
            if (this.source.isExpanded()) {
                LinePanel.getTracker(this.source).run();
            }
            return;
        }
        catch (RenderException e) {
            throw SwitchToggleAction.unwrap(e);
        }
    }

    SwitchToggleAction(LinePanel source) {
        this.source = source;
    }

    private static RenderException unwrap(RenderException e) {
        return e;
    }
}
