package app.linkage;

import java.awt.Color;

public class ToggleWidget3 {

    final StatusPanel6 owner;
    final ToggleHolder2 callback;
    final Fader animation = new Fader(0.1, 0.0, 1.0);
    boolean dirty;
    private final Gradient darkStyle = new Gradient(0.1, new Color(0, 0, 0, 120), new Color(255, 255, 255, 120));
    private final Gradient lightStyle = new Gradient(0.1, new Color(255, 255, 255), new Color(0, 0, 0));

    ToggleWidget3(StatusPanel6 owner, ToggleHolder2 callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public Gradient getDarkStyle() {
        return darkStyle;
    }

    public Gradient getLightStyle() {
        return lightStyle;
    }

    public boolean isShown() {
        return !darkStyle.isRising();
    }

    public void hide() {
        darkStyle.reverse();
        lightStyle.reverse();
    }

    public void show() {
        darkStyle.stepDown();
        lightStyle.stepDown();
    }
}
