package app.linkage;

/** Stand-in for the game's text component: plain text with no styling. */
public final class StringKey {
    private final String text;

    private StringKey(String text) {
        this.text = text;
    }

    public static StringKey of(String text) {
        return new StringKey(text);
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
