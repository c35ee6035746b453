/*
 * Text field editing one end of a RangeSlider's range, the end picked by mapping the mode's
 * ordinal through SwitchMaps.anchorKind (1 for min, 2 for max). Input is parsed when committed,
 * written to the model and the whole range reapplied; painting right-aligns the text.
 */
package app.linkage;

public class NumericField extends ColorFader {
    private RangeSlider view;
    private AnchorKind mode;

    @Override
    public void parseInput() {
        double d;
        try {
            // The format's decimal separator is changed to '.' before parsing, so with a ','
            // separator "2,5" becomes 2.5.
            d = Double.parseDouble(this.getText().replace(this.view.getModel().getFormat().getDecimalFormatSymbols().getDecimalSeparator(), '.'));
            switch (SwitchMaps.anchorKind[this.mode.ordinal()]) {
                case 1: {
                    // A min above the max moves the old max down to min and takes the input as
                    // max; range 0 to 10 with 15 entered becomes 10 to 15.
                    if (d > this.view.getModel().getMax()) {
                        this.view.getModel().setMin(this.view.getModel().getMax());
                        this.view.getModel().setMax(d);
                    } else {
                        this.view.getModel().setMin(d);
                    }
                    break;
                }
                case 2: {
                    // Mirror case: a max below the min moves the old min up and takes the input as
                    // min.
                    if (d < this.view.getModel().getMin()) {
                        this.view.getModel().setMax(this.view.getModel().getMin());
                        this.view.getModel().setMin(d);
                    } else {
                        this.view.getModel().setMax(d);
                    }
                }
            }
        }
        catch (Exception exception) {
            // unparsable input keeps the current range
        }
        // Runs even after a failed parse, reapplying the current min and max.
        this.view.getModel().setRange(new double[]{this.view.getModel().getMin(), this.view.getModel().getMax()});
        ModuleManager2.activeScreen = null;
    }

    public String currentText() {
        switch (SwitchMaps.anchorKind[this.mode.ordinal()]) {
            case 1: {
                return this.view.getModel().getMinText();
            }
            case 2: {
                return this.view.getModel().getMaxText();
            }
        }
        // Any other mapped value has no text.
        return null;
    }

    @Override
    public void onActivate() {
        this.setText(this.currentText());
    }

    @Override
    public void paint() {
        TextRenderer renderer = this.getRenderer(0.75);
        // While visible the typed text is shown, otherwise the model's current value.
        String text = this.isVisible() ? this.getText() : this.currentText();
        double d = this.getX() + (this.getWidth() - renderer.getTextWidth(text));
        renderer.drawStringPacked(text, d, this.getY(), Palette.accent);
        if (this.isFocused()) {
            // The caret is always put at the end, matching the right-aligned text.
            this.caretIndex = text.length();
            this.drawCaret(renderer, this.getX() + this.getWidth(), this.getY());
        }
        RenderUtils.drawFilledRectFloat(this.getX(), this.getY() + 5.0 + 2.0, this.getBoxWidth(), 1.0, this.getColor());
    }

    public NumericField(RangeSlider view, AnchorKind mode) {
        this.view = view;
        this.mode = mode;
        this.sideButton.setEnabled(false);
    }
}
