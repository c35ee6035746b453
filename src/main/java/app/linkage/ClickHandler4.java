package app.linkage;

/** The panel's link was clicked: the page animator slides its page in over the panel. */
class ClickHandler4 implements Runnable {
    final MenuPanel panel;

    ClickHandler4(MenuPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        TreePageAnimator animator = ModuleRegistry.getModule(TreePageAnimator.class);
        if (animator != null && panel.isOpen()) {
            animator.setEnabled(true);
            animator.setState(1);
        }
    }
}
