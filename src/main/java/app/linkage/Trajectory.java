/*
 * Holds a target point and, on each call, changes the inherited yaw or pitch by getStep(),
 * reporting true once the player is within tolerance of the point. tryStepForward works on yaw
 * using X and Z only, and tryStepBoth works on pitch using all three coordinates.
 */
package app.linkage;

public class Trajectory extends Rotator {
	private double originX;
	private double originY;
	private double originZ;

	public double getOriginY() {
		return this.originY;
	}

	public double getOriginX() {
		return this.originX;
	}

	public void setOriginY(final double originY) {
		this.originY = originY;
	}

	public void setOriginZ(final double originZ) {
		this.originZ = originZ;
	}

	public Trajectory(final double originX, final double originY, final double originZ) {
		this.originX = originX;
		this.originY = originY;
		this.originZ = originZ;
	}

	@Override
	public boolean tryStepForward() {
		// Uses only X and Z, so height has no effect on the yaw step.
		final double d = Geometry.distanceToPoint(GameClient.getPlayer(), this.originX, this.originZ);
		// Returns false while the step was applied, and true without changing yaw once d is at or
		// below tolerance.
		if (d > tolerance) {
			if (Geometry.isLookingAt(GameClient.getPlayer(), this.originX, this.originZ)) {
				yaw -= getStep();
			} else {
				yaw += getStep();
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	public boolean tryStepBoth() {
		final double d = Geometry.pitchDelta(GameClient.getPlayer(), this.originX, this.originY, this.originZ);

		// The pitch delta is signed, so both sides of the tolerance band are checked before the
		// step is applied.
		if (d > tolerance || d < -tolerance) {
			if (Geometry.isFacingPoint(GameClient.getPlayer(), this.originX, this.originY, this.originZ)) {
				pitch += getStep();
			} else {
				pitch -= getStep();
			}
		} else {
			return true;
		}
		return false;
	}

	public double getOriginZ() {
		return this.originZ;
	}

	public void setOriginX(final double originX) {
		this.originX = originX;
	}
}
