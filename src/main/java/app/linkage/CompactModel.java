package app.linkage;

/** A sender that is no user, such as the add-on itself: its messages are shown in the wide layout. */
public class CompactModel extends PingTarget {
    public CompactModel(String name) {
        super(name);
    }
}
