package app.linkage;

/** The player's movement input is read for this tick: how far forward and to the left he walks, each from -1 to 1. */
public class ProfileHook extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private float forward;
    private float strafe;

    public ProfileHook(float forward, float strafe) {
        this.forward = forward;
        this.strafe = strafe;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public float getForward() {
        return forward;
    }

    public void setForward(float forward) {
        this.forward = forward;
    }

    public float getStrafe() {
        return strafe;
    }

    public void setStrafe(float strafe) {
        this.strafe = strafe;
    }

    public TextField2 getPlayer() {
        return Settings.getField();
    }
}
