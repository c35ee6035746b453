/*
 * Holds the PingTarget given at construction; the reference never changes afterwards.
 */
package app.linkage;

public class PlayerState {

    private final PingTarget target;

    public PlayerState(PingTarget target) {
        this.target = target;
    }

    public PingTarget getTarget() {
        return target;
    }
}
