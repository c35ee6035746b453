/*
 * On every move event it either resets, boosts or decays car.topSpeed, then applies the movement
 * with it.
 */
package app.linkage;

/** Jumps whenever the player moves on the ground and keeps the boosted speed through the air. */
public class JumpHandler extends EventFilter<Car> {
    private final Car car;

    public JumpHandler(Car car, String name) {
        super(car, name);
        this.car = car;
    }

    @MethodHint
    public void onMove(MoveEvent event) {
        LocalPlayer player = GameClient.getPlayer();
        if (player.getMoveForward() == 0.0F && player.getMoveStrafe() == 0.0F) {
            // With no movement input, any leftover boost is dropped and the method returns before
            // moving.
            this.car.topSpeed = this.car.getTopSpeed();
            return;
        }
        if (player.isOnGround()) {
            event.setY(0.41999998688697815);
            // Boost is 2.149 times the base; a base of 0.3 gives about 0.645.
            this.car.topSpeed = this.car.getTopSpeed() * 2.149;
        } else {
            // Each airborne event takes 1/159 of the current speed off, but never goes below the
            // base.
            this.car.topSpeed = Math.max(this.car.topSpeed - this.car.topSpeed / 159.0, this.car.getTopSpeed());
        }
        this.car.applyMovement(event, this.car.topSpeed, player);
    }
}
