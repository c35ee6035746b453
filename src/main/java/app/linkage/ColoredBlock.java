/*
 * A Label2 that also keeps the login screen it belongs to; every other argument goes straight to
 * Label2.
 */
package app.linkage;

import java.awt.Color;

class ColoredBlock extends Label2 {

    final LoginScreen owner;

    ColoredBlock(LoginScreen owner, String text, double angle, double x, double y, double span, boolean rotated, boolean filled,
            Color color, Component2 parent) {
        super(text, angle, x, y, span, rotated, filled, color, parent);
        this.owner = owner;
    }
}
