package app.linkage;

public class SettingsStore {
}
