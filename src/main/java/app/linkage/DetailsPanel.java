package app.linkage;

/** The social screen's row with the details of the player's party. */
public class DetailsPanel extends ShadowPainter {
    public DetailsPanel(double width, double height) {
        super(width, height);
    }
}
