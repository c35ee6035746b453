package app.linkage;

import java.awt.Color;

/** A colour fade that starts and rests at one colour until it is given another. */
public class ColorAnimation extends Gradient implements Animation<Color> {
    public ColorAnimation(double duration, Color color) {
        super(duration, color, color);
    }
}
