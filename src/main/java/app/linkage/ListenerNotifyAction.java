/*
 * Runs the optional step of the drag node it holds when that node is Steppable, and does nothing
 * otherwise. A RenderException thrown while stepping is passed on to the caller unchanged.
 */
package app.linkage;

class ListenerNotifyAction implements Task2 {
    final DragNode subject;
    final CaptionWidget listener;

    ListenerNotifyAction(CaptionWidget listener, DragNode subject) {
        this.listener = listener;
        this.subject = subject;
    }

    private static RenderException unwrap(RenderException e) {
        return e;
    }

    @Override
    public void run() {
        try {
            if (this.subject instanceof Steppable) {
                ((Steppable) this.subject).step();
            }
            return;
        }
        catch (RenderException e) {
            throw ListenerNotifyAction.unwrap(e);
        }
    }
}
