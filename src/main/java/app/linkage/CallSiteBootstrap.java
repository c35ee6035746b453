package app.linkage;

/**
 * What a fitted label shows: its text, the largest font scale (angle), the width it has (x), the
 * height it has (y), the smallest font scale (span), and whether the font is bold (rotated).
 */
public class CallSiteBootstrap {
    private String text;
    private double angle;
    private double x;
    private double y;
    private double span;
    private boolean rotated;

    public CallSiteBootstrap(String text, double angle, double x, double y, double span, boolean rotated) {
        this.text = text;
        this.angle = angle;
        this.x = x;
        this.y = y;
        this.span = span;
        this.rotated = rotated;
    }

    public String getText() {
        return text;
    }

    public double getAngle() {
        return angle;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getSpan() {
        return span;
    }

    public boolean isRotated() {
        return rotated;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public void setDepth(double x) {
        this.x = x;
    }

    public void setScale(double y) {
        this.y = y;
    }

    public void setSpan(double span) {
        this.span = span;
    }

    public void setRotated(boolean rotated) {
        this.rotated = rotated;
    }
}
