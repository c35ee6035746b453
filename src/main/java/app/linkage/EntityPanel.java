/*
 * Base of fixed-size panels for one friend. It creates a 99 by 16 content node and adds it as a
 * child. It also builds a text label from the friend's nickname. updateState hands the work to the
 * subclass's updateLayout2.
 */
package app.linkage;

public abstract class EntityPanel extends ShadowPainter {

    protected final PingTarget friend;
    protected final boolean showStatus;
    protected final boolean showMenu;
    protected final ShapeNode2 content = new ShapeNode2(99.0, 16.0);
    protected final TextLabel6 mainBar;

    protected EntityPanel(PingTarget friend, boolean showStatus, boolean showMenu) {
        super(99.0, 16.0);
        this.friend = friend;
        this.showStatus = showStatus;
        this.showMenu = showMenu;
        // Calls friend.getNickname() during construction, so friend must not be null.
        this.mainBar = new TextLabel6(friend.getNickname(), "", 68.0, 0.8, Palette.text, false);
        add(content);
    }

    public PingTarget getFriend() {
        return friend;
    }

    protected abstract void updateLayout2();

    public void updateState() {
        updateLayout2();
    }
}
