package app.linkage;

import java.awt.Color;

/** A button with rounded corners; its handler runs when it is clicked. */
public class RoundedButton extends TextLabel2 {

    public RoundedButton(String text, double size, Color background, Color hoverBackground, double width, double height) {
        super(text, size, background, hoverBackground, width, height);
    }

    public void setHoverHandler(Runnable handler) {
        setOnClick(handler);
    }
}
