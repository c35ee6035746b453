/*
 * Holds the add-on's options as nullable values, so an option missing from loaded data stays null.
 * Each boolean getter reads null as true.
 */
package app.linkage;

import com.google.gson.JsonArray;

/** The add-on's own options as the profile server keeps them; an option left out reads as on. */
public class SettingsData implements Configurable {
    /**
     * A shared instance with every field unset, so each boolean getter on it reads true.
     */
    public static final SettingsData DEFAULTS = new SettingsData();

    private Boolean enabled;
    private Boolean online;
    private Boolean size;
    private Boolean timer;
    private Boolean sound;
    private Integer rangeIndex;
    private JsonArray defaultBinding;
    private JsonArray extraBinding;

    public void loadDefaults() {
        // Only the five flags become true; rangeIndex and both bindings stay null.
        enabled = online = size = timer = sound = true;
    }

    public Boolean getEnabledValue() {
        // Example: null gives true, false gives false, and true gives true.
        return enabled == null || enabled;
    }

    public Boolean getOnlineValue() {
        return online == null || online;
    }

    public Boolean getSizeValue() {
        return size == null || size;
    }

    public Boolean getTimerValue() {
        return timer == null || timer;
    }

    public Boolean getSoundValue() {
        return sound == null || sound;
    }

    /**
     * Unlike the flags, this has no fallback and is null when never set.
     */
    public Integer getRangeIndex() {
        return rangeIndex;
    }

    public JsonArray getDefaultBinding() {
        return defaultBinding;
    }

    public JsonArray getExtraBinding() {
        return extraBinding;
    }
}
