package app.linkage;

/** A key of a {@link SettingsRegistry}, with the value it has until one is stored. */
public interface SettingKey<T> {
    T defaultValue();
}
