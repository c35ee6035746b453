/*
 * A press with any button, when the panel's parent is a DragNode, calls applyEnabled(false, false)
 * on it; otherwise nothing happens.
 */
package app.linkage;

import java.awt.Point;

class ClickHandler7 implements PointListener {

    final ToolPanel2 owner;

    ClickHandler7(ToolPanel2 owner) {
        this.owner = owner;
    }

    @Override
    public void onPointPressed(Point point, MouseButton button) {
        if (owner.getParent() instanceof DragNode) {
            ((DragNode) owner.getParent()).applyEnabled(false, false);
        }
    }
}
