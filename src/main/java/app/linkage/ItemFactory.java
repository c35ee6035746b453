/*
 * Picks the widget for a setting by testing its runtime type in a fixed order. The first match
 * wins, so a setting that is an instance of two listed types gets the widget of the earlier test.
 */
package app.linkage;

/** Builds the row that shows a setting in an element's settings panel. */
public final class ItemFactory {
    private ItemFactory() {
    }

    public static Component2 createComponent(ConfigItem<?, ?> item) {
        if (item instanceof JsonSettings) {
            return new OptionsPanel3((JsonSettings) item);
        }
        if (item instanceof BooleanSetting) {
            return new ProgressLabel((BooleanSetting) item);
        }
        if (item instanceof RangeValue) {
            return new RangeSlider((RangeValue) item);
        }
        if (item instanceof DecimalValue) {
            return new Slider((DecimalValue) item);
        }
        if (item instanceof SettingsGroup) {
            return new NodeTree((SettingsGroup) item);
        }
        if (item instanceof Presenter2) {
            return new Button2((Presenter2) item);
        }
        if (item instanceof HsbColorSetting) {
            return new ColorAdjustPanel((HsbColorSetting) item);
        }
        // Any other setting gets a plain text of its label, a colon and its current value text, at
        // size 0.7.
        return new TextLabel5(item.getLabel() + ": " + item.valueText(), 0.7);
    }
}
