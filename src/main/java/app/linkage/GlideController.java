package app.linkage;

import java.util.List;

public class GlideController extends EventFilter<Car> {
    private final Car car;

    public GlideController(Car gameHost, String name) {
        super(gameHost, name);
        this.car = this.getParent();
    }

    @MethodHint
    public void tickMovement(MoveEvent movement) {
        if (this.car.state < 1) {
            this.car.state++;
            this.car.distance = 0.0;
        }

        LocalPlayer player = GameClient.getPlayer();

        if (!player.isInWater()) {
            if (player.isOnGround() || player.isCollidedVertically() || this.car.state == 3) {
                // Only advance the speed cycle while the player is actually trying to move
                if ((!player.isCollidedHorizontally() && player.getMoveForward() != 0.0F) || player.getMoveStrafing() != 0.0F) {
                    if (this.car.state == 2) {
                        this.car.topSpeed *= 2.149;
                        this.car.state = 3;
                    } else if (this.car.state != 3) {
                        BoundingBox bb;

                        if (Config3.getCode() == 13) {
                            bb = player.getBoundingBox().copy().offset(0.0D, player.getMotionY(), 0.0D);
                        } else {
                            bb = player.getBoundingBox().offset(0.0D, player.getMotionY(), 0.0D);
                        }

                        List boundingBoxes = GameClient.getWorld().getCollisionBoxes(player, bb);

                        if (boundingBoxes.size() > 0 || player.isCollidedVertically()) {
                            if (this.car.state > 0) {
                                this.car.state = 1;
                            }
                        }
                    } else {
                        this.car.state = 2;

                        double d = 0.66 * (this.car.distance - this.car.getTopSpeed());

                        this.car.topSpeed = this.car.distance - d;
                    }
                }

                this.car.topSpeed = Math.max(this.car.topSpeed, this.car.getTopSpeed());
                this.car.applyMovement(movement, this.car.topSpeed, player);
            }
        }
    }

    @MethodHint
    public void applyStepBoost(MotionEvent2 event) {
        if (this.car.state == 3) {
            LocalPlayer player = GameClient.getPlayer();

            double y = 0.41999998688697815;

            // Jump boost replaces the default jump height
            if (player.hasEffect(EffectKeys.jumpBoost())) {
                y = (player.getEffect(EffectKeys.jumpBoost()).getAmplifier() + 1) * 0.1F;
            }

            PlayerMotion.setY(PlayerMotion.getY() + y);
        }
    }
}
