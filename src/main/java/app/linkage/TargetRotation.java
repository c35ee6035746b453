package app.linkage;

/** Turns the view step by step towards a point in the world. */
public class TargetRotation extends RotationController {
    private Vec32 target;
    private boolean precise = true;

    public TargetRotation(double x, double y, double z) {
        this(Vec32.of(x, y, z));
    }

    public TargetRotation(Vec32 target) {
        super(GameClient.getRotation().getYaw(), GameClient.getRotation().getPitch());
        this.target = target;
    }

    public void setTarget(Vec32 target) {
        this.target = target;
    }

    /** Whether the pitch is held level while the point is more than a quarter turn to the side. */
    public void setPrecise(boolean precise) {
        this.precise = precise;
    }

    @Override
    public void onTick() {
        if (target != null) {
            TextField2 player = GameClient.getLocalPlayer();
            double eyeHeight = Config3.getCachedValue() <= 13 ? 0.0 : player.getEyeHeight();
            Vec32 eyes = Vec32.of(player.getX(), player.getY() + eyeHeight, player.getZ());
            setRotationFrom(AngleMath.aimAngles(eyes, target, getPlayerYaw(), precise));
        }
        super.onTick();
    }
}
