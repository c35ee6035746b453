package app.linkage;

/** Moves the player at the speed set in the module's wheel setting (hundredths of a block a tick). */
public class BodyBinding extends EventFilter<Car> {
    private final Car car;

    public BodyBinding(Car car, String name) {
        super(car, name);
        this.car = car;
    }

    public void reset() {
        this.car.state = 0;
        this.car.topSpeed = this.car.getTopSpeed();
    }

    @MethodHint
    public void onMove(MoveEvent event) {
        LocalPlayer player = GameClient.getPlayer();
        if (player.getMoveForward() == 0.0F && player.getMoveStrafe() == 0.0F) {
            return;
        }
        this.car.applyMovement(event, this.car.wheel.getValue() / 100.0, player);
    }
}
