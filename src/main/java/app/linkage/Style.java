package app.linkage;

import java.awt.Color;

public class Style {
    public Color textColor = Color.WHITE;
}
