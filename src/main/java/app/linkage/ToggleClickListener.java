/*
 * Ignores every button but the left one. A left click flips the button's active state and plays
 * its spring forward when it is now active, or backward when it is not. It then sets the named
 * module's enabled flag to match, when a module of that name is found.
 */
package app.linkage;

import java.awt.Point;

/** A left click on a toggle button switches it and the on-screen element of the same name. */
class ToggleClickListener implements ClickListener {
    private final ToggleButton button;
    private final String name;

    ToggleClickListener(ToggleButton button, String name) {
        this.button = button;
        this.name = name;
    }

    @Override
    public void onPointPressed(Point point, MouseButton mouseButton) {
        if (mouseButton != MouseButton.LEFT_CLICK) {
            return;
        }
        // The value setActiveOf returns is used as the new state.
        boolean active = ToggleButton.setActiveOf(button, !ToggleButton.isActiveOf(button));
        if (active) {
            ToggleButton.springOf(button).playForward();
        } else {
            ToggleButton.springOf(button).playBackward();
        }
        DragNode element = AppContext2.getModuleByName(name);
        if (element != null) {
            element.setEnabled(active);
        }
    }
}
