package app.linkage;

/** The page's close button was clicked: the animator slides the page out again. */
class ActionAdapter implements Runnable {
    final TreePageAnimator animator;

    ActionAdapter(TreePageAnimator animator) {
        this.animator = animator;
    }

    @Override
    public void run() {
        TreePageAnimator.assignState(animator, 3);
        animator.addToScene();
    }
}
