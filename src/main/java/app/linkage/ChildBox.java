package app.linkage;

import java.awt.Color;

class ChildBox extends ShapeNode {

    final ToggleSwitch parent;

    ChildBox(ToggleSwitch toggle, String text, double n2, Color primary, Color secondary) {
        super(text, n2, primary, secondary);
        this.parent = toggle;
    }

    @Override
    public void draw() {
    }

}
