package app.linkage;

import java.awt.Color;

/**
 * An outlined button: it runs its action when clicked, and is filled with a colour under its
 * label, faded in by its shade while what it stands for is on.
 */
public class OutlinedShape extends ShapeNode {
    private final Spring shade = new Spring(0.15, 0.0, 1.0);
    private Runnable action;
    private String hint;
    private boolean dimmed;
    private Color fill;

    public OutlinedShape(String text) {
        this(text, Palette.ACCENT);
    }

    public OutlinedShape(String text, Color color) {
        super(text, color);
    }

    public OutlinedShape(String text, double size, Color color) {
        super(text, size, color);
    }

    public void setAction(Runnable action) { this.action = action; }
    public void setClickListener(Runnable action) { this.action = action; }
    public void setHint(String hint) { this.hint = hint; }
    public void setDimmed(boolean dimmed) { this.dimmed = dimmed; }
    public void setFill(Color fill) { this.fill = fill; }
    public Spring getShade() { return shade; }

    @Override
    public void onEvent(CallSiteLinker event) {
        if (action != null && isEnabled() && isInside(event.getX(), event.getY())) action.run();
        super.onEvent(event);
    }

    @Override
    public void paint() {
        if (fill != null) {
            Color shaded = ColorUtil.withAlpha(fill, (int) (fill.getAlpha() * shade.getValue()));
            RenderUtils.drawFilledRectFloat(getX(), getY(), getWidth(), getHeight(), shaded);
        }
        super.paint();
    }
}
