/*
 * Declares the clock hook's settings, a style choice and two switches, and registers all three
 * with the base hook so they are shown and saved together.
 */
package app.linkage;

public class WatchSettings extends BaseHook {

    public final OptionItem fullStyle = new OptionItem("Full");
    public final OptionItem compactStyle = new OptionItem("Compact");
    public final ChoiceGroup pipeline = ChoiceGroup.create(this, "Style", fullStyle, fullStyle, compactStyle);
    /**
     * Switch labelled "Date", on by default.
     */
    public final BooleanSetting sinkBinding = BooleanSetting.create(this, "Date", true);
    /**
     * Switch labelled "24 hour", off by default.
     */
    public final BooleanSetting sourceBinding = BooleanSetting.create(this, "24 hour", false);

    public WatchSettings() {
        super("Clock", Defaults.tertiary, "Shows the time of day.", ClockFace.class);
        addSettings(pipeline, sinkBinding, sourceBinding);
    }
}
