package app.linkage;

import app.InviteFriendPanel;

/** The party screen's friend list under its top rows: one row for each friend, with its invite button; it takes the height the rows leave. */
public class ItemLoader extends ShadowPainter {
    public ItemLoader() {
        super(104.0, 0.0);
    }

    /** Gives the list the height that is left. */
    public void setElapsed(double height) {
        setHeight(height);
    }

    /** Builds the rows again from the friends known now. */
    public void reload() {
        removeAll();
        for (PingTarget friend : AppController.current.getAccountData().getFriends()) {
            add(new InviteFriendPanel(friend));
        }
    }
}
