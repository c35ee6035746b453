package app.linkage;

import java.awt.Color;

/** A line of text that takes the link colour under the pointer and runs its handler when clicked. */
public class LinkLabel extends TextLabel2 {

    public LinkLabel(String text, double size, Color color, Color linkColor) {
        super(text, size);
        setColor(color);
        setHoverColor(linkColor);
    }
}
