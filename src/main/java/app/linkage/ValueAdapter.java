package app.linkage;

/** A friend's entry among the players that the feed shows as online. */
public class ValueAdapter {
    private final PingTarget target;

    public ValueAdapter(PingTarget target) {
        this.target = target;
    }

    public PingTarget getTarget() {
        return this.target;
    }
}
