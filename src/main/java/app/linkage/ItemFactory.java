package app.linkage;

/** Builds the row that shows a setting in an element's settings panel. */
public final class ItemFactory {
    private ItemFactory() {
    }

    public static Component2 createComponent(ConfigItem<?, ?> item) {
        if (item instanceof JsonSettings) {
            return new OptionsPanel3((JsonSettings) item);
        }
        return new TextLabel5(item.getLabel() + ": " + item.valueText(), 0.7);
    }
}
