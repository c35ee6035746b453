package app.linkage;

/** Lets the chance apply only while the player walks. */
public class MovementGuard extends EventFilter<ChanceMeter> {
    public MovementGuard(ChanceMeter meter, String name) {
        super(meter, name);
    }

    public boolean isEngaged() {
        LocalPlayer player = GameClient.getPlayer();
        return player.getMoveForward() != 0.0F || player.getMoveStrafe() != 0.0F;
    }
}
