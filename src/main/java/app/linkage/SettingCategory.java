package app.linkage;

/** The kinds of named player that the add-on keeps. */
public final class SettingCategory {
    public static final String ENEMY = "ENEMY";

    private SettingCategory() {
    }
}
