package app.linkage;

/** The game's text formatting: a formatting code starts with this sign. */
public final class TextStyle {
    public static final char COLOR_CODE = '\u00a7';

    private TextStyle() {
    }
}
