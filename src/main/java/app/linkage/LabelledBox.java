package app.linkage;

/** A titled box of text with a hint, shown for the elements of the type it is bound to. */
public class LabelledBox extends TextLabel5 {
    private final String hint;
    private final int lines;
    private Class<?> boundType;

    public LabelledBox(String title, String hint, double size, int lines) {
        super(title, size);
        this.hint = hint;
        this.lines = lines;
    }

    public LabelledBox bindTo(Class<?> type) {
        this.boundType = type;
        return this;
    }

    public Class<?> getBoundType() {
        return boundType;
    }

    public String getHint() {
        return hint;
    }

    public int getLines() {
        return lines;
    }
}
