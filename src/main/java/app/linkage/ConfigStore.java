package app.linkage;

/** The add-on's own options and the settings profile it starts with. */
public class ConfigStore {
    public BooleanSetting showToggle;
    public ChoiceGroup choiceGroup;
    /** The key that opens the add-on's menu; none is bound at first. */
    public final Presenter2 menuIcon = new Binder(this, this, "Menu", new IntegerListTask(0));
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
