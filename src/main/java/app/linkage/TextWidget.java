package app.linkage;

/** The title line of an alert and the point of the screen it is drawn at. */
public class TextWidget implements DoublePair {
    private final String title;
    private final AlertKind kind;
    private double first;
    private double second;

    public TextWidget(String title, AlertKind kind) {
        this.title = title;
        this.kind = kind;
    }

    public String getTitle() {
        return this.title;
    }

    public AlertKind getKind() {
        return this.kind;
    }

    @Override
    public double getFirst() {
        return this.first;
    }

    @Override
    public double getSecond() {
        return this.second;
    }

    @Override
    public void setValues(double first, double second) {
        this.first = first;
        this.second = second;
    }

    /** Keeps the point the title line is drawn at. */
    public void draw(double x, double y) {
        setValues(x, y);
    }
}
