package app.linkage;

import java.awt.Color;

/**
 * An alert on the screen: its kind, its message and its title line. It rests at its place until
 * sent aside with setTarget, then slides there; getWidth is how far it has slid.
 */
public abstract class Widget {
    private static final double SLIDE_SECONDS = 0.3;
    private static final double MESSAGE_INSET = 23.0;
    private static final double BOX_HEIGHT = 30.0;

    private final AlertKind kind;
    private final String message;
    private final DoublePair content;
    private final double height;
    private Spring slide;

    protected Widget(AlertKind kind, String message, DoublePair content, double width, double height) {
        this.kind = kind;
        this.message = message;
        this.content = content;
        this.height = height;
        this.slide = new Spring(SLIDE_SECONDS, width, width);
    }

    public AlertKind getKind() {
        return kind;
    }

    public String getMessage() {
        return message;
    }

    /** The title line, which keeps the point it was last drawn at. */
    public TextWidget getContent() {
        return (TextWidget) content;
    }

    public String getTitle() {
        return getContent().getTitle();
    }

    public Color getColor() {
        return new Color(kind.getRgb());
    }

    /** Slides from where the alert is now to the given offset. */
    public void setTarget(double target) {
        slide = new Spring(SLIDE_SECONDS, getWidth(), target);
        slide.start();
    }

    public double getWidth() {
        return slide.getValue();
    }

    public double getHeight() {
        return height;
    }

    public double getBoxWidth() {
        return MESSAGE_INSET + AppController.current.getMonitor().getFont(0.9, true).getCachedStringWidth(message);
    }

    public double getBoxHeight() {
        return BOX_HEIGHT;
    }

    public abstract void update(double x, double y);

    public abstract void render(double x, double y);

    public abstract void collapse();

    public abstract boolean isFinished();
}
