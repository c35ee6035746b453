package app.linkage;

/** The social screen's list under its top rows; it takes the height the rows leave. */
public class ItemLoader extends ShadowPainter {
    public ItemLoader() {
        super(104.0, 0.0);
    }

    /** Gives the list the height that is left. */
    public void setElapsed(double height) {
        setHeight(height);
    }
}
