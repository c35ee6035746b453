package app.linkage;

/** The social screen's party row: the view of the current party, built again when the party changes. */
public class MeterPanel extends DetailsPanel {
    private Workspace workspace;

    public MeterPanel() {
        super(104.0, 0.0);
        setOpaque(false);
    }

    /** The view of the current party, or null outside a party. */
    public Workspace getWorkspace() {
        return workspace;
    }

    public void rebuild() {
        removeAll();
        workspace = null;
        NodeGraph party = AppController.current.getAccountData().getGroups().getHost();
        if (party != null) {
            workspace = new Workspace(party);
            add(workspace);
        }
    }
}
