package app.linkage;


/** The player's settings for what the add-on shows of the player: the colour and the values shown. */
public class SettingsStore {
    public final HsbColorSetting tint = new HsbColorSetting(this, "tint", Palette.ACCENT);
    public final BooleanSetting level = new BooleanSetting(this, "level", true);
    public final BooleanSetting shield = new BooleanSetting(this, "shield", true);
    public final BooleanSetting life = new BooleanSetting(this, "life", true);
    public final BooleanSetting speed = new BooleanSetting(this, "speed", true);
    public final BooleanSetting view = new BooleanSetting(this, "view", false);
}
