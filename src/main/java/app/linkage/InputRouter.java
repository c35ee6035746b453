/*
 * Settings of the keystrokes display: two toggles and two choice groups built from the four option
 * items.
 */
package app.linkage;

public class InputRouter extends BaseHook {

    public final OptionItem stateValue = new OptionItem("Arrows");
    public final OptionItem keyNames = new OptionItem("Keys");
    public final OptionItem buttonValue = new OptionItem("Compact");
    public final OptionItem fullLayout = new OptionItem("Full");
    public final BooleanSetting inactiveBinding = BooleanSetting.create(this, "Clicks only", false);
    public final ChoiceGroup stateSignal = ChoiceGroup.create(this, "Labels", keyNames, keyNames, stateValue);
    public final ChoiceGroup buttonSignal = ChoiceGroup.create(this, "Layout", fullLayout, fullLayout, buttonValue);
    public final BooleanSetting activeBinding = BooleanSetting.create(this, "Space bar", true);

    public InputRouter() {
        super("Keystrokes", Defaults.tertiary, "Shows the movement keys and mouse buttons as they are pressed.", StatusPanel6.class);
        // Only these four settings are registered; the option items reach the settings only
        // through the two groups.
        addSettings(inactiveBinding, stateSignal, buttonSignal, activeBinding);
    }
}
