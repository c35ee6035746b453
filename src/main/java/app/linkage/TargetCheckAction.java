/*
 * Removes a timeline view from its node tree and then refreshes the tree. If that view is the
 * tree's current selection and the tree has children, the selection first moves to the first
 * child. A RenderException raised while checking or changing the selection stops the action before
 * anything is removed.
 */
package app.linkage;

class TargetCheckAction implements Task2 {
    final TimelineView target;
    final NodeTree owner;

    private static RenderException unwrap(RenderException e) {
        return e;
    }

    @Override
    public void run() {
        done: {
            RenderException ex;
            try {
                // When the target is not the selected view, the selection is left alone and
                // control jumps to the removal.
                if (!this.target.equals(NodeTree.selectedOf(this.owner))) break done;
                // An empty child list also skips reselection, which keeps get(0) below from
                // running on an empty list.
                if (NodeTree.getChildrenOf(this.owner).size() <= 0) break done;
            }
            catch (RenderException e) {
                try {
                    throw TargetCheckAction.unwrap(e);
                }
                catch (RenderException e1) {
                    ex = e1;
                    throw TargetCheckAction.unwrap(ex);
                }
            }
            try {
                // Reselection happens before removal. The new selection is read from the child
                // list while the target is still in it.
                this.owner.setSelected((TimelineView) NodeTree.getChildrenOf(this.owner).get(0));
                break done;
            }
            catch (RenderException renderException) {
                ex = renderException;
            }
            throw TargetCheckAction.unwrap(ex);
        }
        // Every path that throws no exception reaches this point, so the target is removed whether
        // or not the selection changed.
        this.owner.removeChild(this.target);
        this.owner.refresh();
    }

    TargetCheckAction(NodeTree owner, TimelineView target) {
        this.owner = owner;
        this.target = target;
    }
}
