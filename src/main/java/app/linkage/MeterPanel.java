package app.linkage;

/** The social screen's row of the party's members, rebuilt when the party changes. */
public class MeterPanel extends DetailsPanel {
    public MeterPanel() {
        super(104.0, 0.0);
        setOpaque(false);
    }

    /** Shows one line for each member of the current party, none outside a party. */
    public void rebuild() {
        removeAll();
        NodeGraph party = AppController.current.getAccountData().getGroups().getHost();
        if (party == null) {
            return;
        }
        for (PingTarget member : party.getNodes()) {
            add(new TextLabel2(member.getNickname(), 0.7));
        }
    }
}
