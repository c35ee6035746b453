package app.linkage;

/** An invitation from a friend to join their party. */
public class Invite {
    private final NodeGraph group;
    private final PingTarget target;

    public Invite(NodeGraph group, PingTarget target) {
        this.group = group;
        this.target = target;
    }

    public NodeGraph getGroup() {
        return group;
    }

    public PingTarget getTarget() {
        return target;
    }
}
