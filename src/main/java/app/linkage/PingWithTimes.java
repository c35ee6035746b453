/*
 * A ping tied to an entity: it starts at the entity's position, and each onUpdate call sets its
 * state again from the entity's current coordinates, so the ping moves with it.
 */
package app.linkage;

/** A ping on an entity: it follows the entity while it lasts. */
public class PingWithTimes extends Ping {
    private final Entity2 target;

    public PingWithTimes(PingTarget owner, Long targetId, Entity2 target) {
        super(owner, new double[] {target.getPosX2(), target.getPosY(), target.getPosZ()});
        this.target = target;
    }

    @Override
    public BlockPos2 createModel() {
        // Each coordinate is floored, not cast, so -0.5 gives -1 rather than 0.
        return BlockPos2.of((int) Math.floor(this.getX()), (int) Math.floor(this.getY()), (int) Math.floor(this.getHeading()));
    }

    @Override
    public void onStateChanged(boolean positionChanged) {
    }

    @Override
    public void onUpdate() {
        this.setState(new double[] {this.target.getPosX2(), this.target.getPosY(), this.target.getPosZ()});
    }
}
