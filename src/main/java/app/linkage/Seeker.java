/*
 * Each tick, unless the state is inactive, rotates toward its target and steps. It then floors
 * coords to a block and tests that block against the MovementState direction at index. On a match
 * it retargets to level's target at index only once, guarded by done, and calls complete on every
 * matching tick.
 */
package app.linkage;

class Seeker extends TargetRotation {
  final int index;
  final MovementState level;
  final double[] coords;

  boolean done = false;

  Seeker(final MovementState layerLevel, final double x, final double y, final double z, final int layerIndex, final double[] p) {
    super(x, y, z);
    this.level = layerLevel;
    this.index = layerIndex;
    this.coords = p;
  }

  @Override
  public void onTick() {
      if (Settings.getState().isInactive()) return;
      rotateToTarget();
      step();
      final Direction2 propertyValue = MovementState.getDirection(level, index);
      BlockPos4 p = new BlockPos4(MathUtil.floor(coords[0]), MathUtil.floor(coords[1]),
              MathUtil.floor(coords[2]));
      if (Geometry.matchesCondition(propertyValue, p)) {
        if (!done) {
          this.setTarget(level.getTarget(index));
          done = true;
        }
        complete();
    }
  }
}
