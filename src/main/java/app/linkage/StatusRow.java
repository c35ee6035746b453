package app.linkage;

/** The social screen's top row: the signed-in player's name. */
public class StatusRow extends SettingsPanel {
    private final TextLabel2 name = new TextLabel2("", 0.8);

    public StatusRow() {
        super(104.0, 16.0);
        setOpaque(false);
        add(name);
    }

    @Override
    public void update() {
        PingTarget self = AppController.current.getAccountData().getSelf();
        name.setText(self == null ? "" : self.getNickname());
        super.update();
    }
}
