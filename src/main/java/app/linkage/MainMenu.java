package app.linkage;

/** The add-on's main menu; its rows show while the options they follow are on. */
public class MainMenu extends DragNode {
    private final String title;
    private final Config config;

    public MainMenu(String title, Config config) {
        this.title = title;
        this.config = config;
    }

    @Override
    public String getTitle() {
        return title;
    }

    static Config getConfig(MainMenu menu) {
        return menu.config;
    }

    /** The options that the menu's rows follow. */
    public static class Config {
        public final BooleanSetting accent;
        public final BooleanSetting s;
        public final BooleanSetting G;

        public Config(BooleanSetting accent, BooleanSetting s, BooleanSetting G) {
            this.accent = accent;
            this.s = s;
            this.G = G;
        }
    }
}
