package app.linkage;

import java.awt.Color;

/** The header button of the profile editor. */
public class PlaceButton extends PlaceWidget {
    public PlaceButton(String text, double size, Color background, Color foreground, double width, double height) {
        super(text, size, background, foreground, width, height);
    }
}
