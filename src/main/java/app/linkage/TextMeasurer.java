package app.linkage;

/** Finds the font scale at which a fitted label's text fills its width. */
public interface TextMeasurer {
    /** The largest scale when the text fits at it; otherwise the scale at which it just fits the width. */
    TextMeasurer DEFAULT = state -> {
        TextRenderer renderer = AppController.current.getMonitor().getFont(state.getAngle(), state.isRotated());
        double width = renderer.getCachedStringWidth(state.getText());
        return width <= state.getX() ? state.getAngle() : state.getAngle() * state.getX() / width;
    };

    double measure(CallSiteBootstrap state);
}
