package app.linkage;

import java.awt.Color;

/** A small clickable label placed in a panel's header. */
public class PlaceWidget extends TextLabel2 {
    public PlaceWidget(String text, double size, Color background, Color foreground, double width, double height) {
        super(text, size, background, foreground, width, height);
    }
}
