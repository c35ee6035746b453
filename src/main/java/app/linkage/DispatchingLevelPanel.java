package app.linkage;

/** The entry field of a {@link BootstrapWidget}: Enter hands the typed pair to the widget. */
class DispatchingLevelPanel extends LevelPanel {
    private final BootstrapWidget owner;

    DispatchingLevelPanel(BootstrapWidget owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public void submit() {
        BootstrapWidget.runDispatch(owner);
    }
}
