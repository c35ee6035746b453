package app.linkage;

/** The add-on's own options and the settings profile it starts with. */
public class ConfigStore {
    public BooleanSetting showToggle;
    public ChoiceGroup choiceGroup;
    private Host2 host;
    private final ServerOption server = new ServerOption();

    public ServerOption server() {
        return server;
    }

    public Host2 getHost() {
        return host;
    }

    public static void attachHost(ConfigStore store, Host2 host) {
        store.host = host;
    }
}
