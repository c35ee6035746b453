package app.linkage;

import java.util.List;

public class MotionStateHandler
extends EventFilter<Car> {
    /**
     * Read once at construction, after the super constructor has run; every branch below reads and
     * writes state, topSpeed and distance on this shared object.
     */
    private final Car car = this.getParent();

    public MotionStateHandler(Car module, String string) {
        super(module, string);
    }

    @MethodHint
    public void handleMotion(MoveEvent event) {
        LocalPlayer player = GameClient.getPlayer();
        if (player.isFlying()) {
            return;
        }
        // With no movement input, topSpeed falls back to the base speed.
        if (player.getMoveForward() == 0.0f && player.getMoveStrafe() == 0.0f) {
            this.car.topSpeed = this.car.getTopSpeed();
        }
        if (this.car.state == 1 && player.isSilent() && (player.getMoveForward() != 0.0f || player.getMoveStrafe() != 0.0f)) {
            // For example, a base speed of 0.2 gives 0.25 + 0.2 - 0.01 = 0.44.
            this.car.topSpeed = 0.25 + this.car.getTopSpeed() - 0.01;
        }
        if (this.car.state == 2 && (player.getMoveForward() != 0.0f || player.getMoveStrafe() != 0.0f) && player.isTouchingWater()) {
            // Base jump velocity, raised by the jump effect's level when active
            double d = 0.41999998688697815;
            if (player.hasEffect(EffectKeys.jumpBoost())) {
                // Amplifier 1 adds (1 + 1) * 0.1, so d is about 0.62.
                d += (double)((player.getEffect(EffectKeys.jumpBoost()).getAmplifier() + 1) * 0.1f);
            }
            event.setY(d);
            player.setLastPosY(d);
            this.car.topSpeed *= 2.149;
        } else if (this.car.state == 3) {
            // Moves topSpeed 34% of the way from distance toward the base speed; with distance 1.0
            // and base 0.2, offset is 0.528 and topSpeed 0.472.
            double offset = 0.66 * (this.car.distance - this.car.getTopSpeed());
            this.car.topSpeed = this.car.distance - offset;
        } else {
            BoundingBox boundingBox;
            if (Config3.getCachedValue() == 13) {
                boundingBox = player.getBoundingBox().toLegacy().offset(0.0, player.getMotionY2(), 0.0);
            } else {
                boundingBox = player.getBoundingBox().offset(0.0, player.getMotionY2(), 0.0);
            }
            List list = GameClient.getWorld().getCollidingBoxes(player, boundingBox);
            // A collision below the projected vertical motion, or silent mode, drops state to 0
            // when topSpeed is under 1.35 times base minus 0.01.
            if (list.size() > 0 || player.isSilent()) {
                if (this.car.state > 0) {
                    if (1.35 * this.car.getTopSpeed() - 0.01 > this.car.topSpeed) {
                        this.car.state = 0;
                    } else {
                        this.car.state = player.getMoveForward() != 0.0f || player.getMoveStrafe() != 0.0f ? 1 : 0;
                    }
                }
            }
            this.car.topSpeed = this.car.distance - this.car.distance / 159.0;
        }
        if (this.car.state > 0) {
            // The base speed is a floor for the applied speed.
            this.car.topSpeed = Math.max(this.car.topSpeed, this.car.getTopSpeed());
            this.car.applyMovement(event, this.car.topSpeed, player);
        }
        // Each moving tick advances state, so it steps 1, 2, 3, and values above 3 take the final
        // else branch.
        if (player.getMoveForward() != 0.0f || player.getMoveStrafe() != 0.0f) {
            Car target = this.car;
            ++target.state;
        }
    }
}
