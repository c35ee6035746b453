/*
 * Holds a dark and a light gradient and shows or hides both together, keeping the shown flag in
 * step. The dark gradient runs from translucent near-black to white, and the light one from white
 * to opaque near-black. A new widget reports shown as true.
 */
package app.linkage;

import java.awt.Color;

/**
 * gradient style toggle black/ white
 */
class ToggleWidget3 {

    final StatusPanel6 owner;
    public Gradient lightStyle;

    public Gradient darkStyle;
    ToggleHolder2 callback;
    final Fader animation = new Fader(0.1, 0.0, 1.0);
    /**
     * True after construction and after show, false after hide.
     */
    boolean shown;
    boolean dirty;

    public boolean isShown() {
        return shown;
    }

    public void show() {
        darkStyle.show();
        lightStyle.show();
        shown = true;
    }


    public Gradient getLightStyle() {
        return lightStyle;
    }

    public void refresh() {

    }

    /**
     * Stores the parent and callback. Both gradients are built here, so show and hide can rely on
     * them not being null.
     */
    ToggleWidget3(StatusPanel6 parent, ToggleHolder2 cb) {
        owner = parent;

        this.darkStyle = new Gradient(0.05,
                new Color(20, 20, 20, 180),
                new Color(255, 255, 255, 255));


        this.lightStyle = new Gradient(0.05,
                new Color(255, 255, 255, 255),
                new Color(20, 20, 20, 255));

        shown = true;

        this.callback = cb;
    }

    public Gradient getDarkStyle() {
        return darkStyle;
    }

    public void hide() {
        darkStyle.hide();
        lightStyle.hide();
        shown = false;
    }
}
