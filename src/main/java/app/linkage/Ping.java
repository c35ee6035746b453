/*
 * Base class for an on-screen marker tied to a point whose first three state slots serve as x, y
 * and z. updatePhysics projects that point to screen space, pulling it in to at most 38 units from
 * the camera. When the point falls outside the screen margins, it pushes the point onto the screen
 * edge (lastPosition) and onto an inner box edge (position). render then translates to position,
 * and only in that clamped case does draw paint an arrow aimed from position toward lastPosition,
 * sized with probeDistance. initShapes and boost add Spring shapes, and boost starts a 4-second
 * timeout.
 */
package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.lwjgl.opengl.GL11;

public abstract class Ping {
	private double padding;
	private double[] lastPosition;
	private double[] position;
	private final List<Spring> shapes;
	protected double[] state;
	private final PingTarget owner;
	private boolean active;
	/**
	 * Long.MAX_VALUE means no boost has started, which is what isBoosted tests for. While it
	 * holds, isTimedOut stays false because the elapsed time comes out negative.
	 */
	private long boostStartTime = Long.MAX_VALUE;
	private double width;
	private double height;
	private static String[] bootArgs;

	public static void setBootArgs(String[] args) {
		bootArgs = args;
	}

	public static String[] getBootArgs() {
		return bootArgs;
	}

	static {
		// Runs at class load, so getBootArgs gives a one-element array rather than null unless
		// setBootArgs supplies another.
		if (getBootArgs() == null) {
			setBootArgs(new String[1]);
		}
	}

	public double getWidth() {
		return this.width;
	}

	public double getHeight() {
		return this.height;
	}

	public double getX() {
		return this.state[0];
	}

	public double getY() {
		return this.state[1];
	}

	public double getHeading() {
		return this.state[2];
	}

	public double[] getState() {
		return this.state;
	}

	public void setState(final double[] state) {
		this.state = state;
	}

	public PingTarget getOwner() {
		return this.owner;
	}

	public String getOwnerName() {
		return this.owner != null ? this.owner.getNickname() : "";
	}

	public Ping(final PingTarget owner, final double[] initialState) {
		this.padding = 6.0;
		this.active = true;
		this.shapes = new ArrayList<Spring>();
		this.height = 20.0;
		this.width = 20.0;
		this.owner = owner;
		this.state = initialState;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	public List<Spring> getShapes() {
		return this.shapes;
	}

	public void setWidth(final double width) {
		this.width = width;
	}

	public void setHeight(final double height) {
		this.height = height;
	}

	/**
	 * Example: boosted at 1000 ms, this becomes true from 5000 ms on, and getRemainingTime at 3500
	 * ms gives 4000 - 2500 = 1500.
	 */
	public boolean isTimedOut() {
		return System.currentTimeMillis() - this.boostStartTime >= this.getTimeoutMillis();
	}

	public long getTimeoutMillis() {
		return TimeUnit.SECONDS.toMillis(4L);
	}

	public long getRemainingTime() {
		return this.getTimeoutMillis() - (System.currentTimeMillis() - this.boostStartTime);
	}

	public abstract BlockPos2 createModel();

	/**
	 * Adds two springs. If a boost had already started, boost then adds a third spring and
	 * restarts the timeout clock.
	 */
	public void initShapes() {
		AppController.current.getStorage().registerElement(ElementType.PING);
		final Spring completedPing = new Spring(1.0, 0.0, 1.0);
		completedPing.apply();
		this.shapes.add(completedPing);
		final Spring loadingPing = new Spring(1.0, 0.25, 0.0, 1.0);
		loadingPing.apply();
		this.shapes.add(loadingPing);
		if (this.isBoosted()) {
			this.boost();
		}
	}

	public void boost() {
		AppController.current.getStorage().registerElement(ElementType.PING);
		double startTime = 0.0;
		// The loop body runs once, so each call adds exactly one Spring with start 0.0.
		for (int i = 0; i < 1; ++i) {
			final Spring spring = new Spring(1.0, startTime, 0.0, 1.0);
			spring.apply();
			this.shapes.add(spring);
			startTime += 0.25;
		}
		this.boostStartTime = System.currentTimeMillis();
	}

	public boolean isBoosted() {
		return this.boostStartTime != Long.MAX_VALUE;
	}

	public void updatePhysics() {
		final CameraState screenConverter = Settings.getValueHolder();
		final TextField2 getPlayer = Settings.getPlayer();
		// Without these the method returns and leaves lastPosition and position as they were,
		// which is null until a first successful run.
		if (getPlayer == null || screenConverter == null) {
			return;
		}
		final double x = this.getX();
		final double y = this.getY();
		final double z = this.getHeading();
		final double camX = CameraState.getInterpolatedYaw();
		final double camY = CameraState.getLastYaw() + Settings.getPlayer().getEyeHeight();
		final double camZ = CameraState.getLastPitch();
		final double distance3D = Geometry.distance3D(x, y, z, camX, camY, camZ);
		// Zero while the point is within 38 units and negative beyond that. Scaling the offset by
		// 1 + pullFactor gives 38/distance, so at distance 76 the factor is -0.5 and the target
		// lands 38 units away. At distance 0 the division gives infinity, which min clamps to 0.
		final double pullFactor = Math.min((38.0 - distance3D) / distance3D, 0.0);
		final boolean alt = pullFactor == 0.0;
		// Within range (alt), eye height is taken off the reference y and nothing is added back at
		// projection. Otherwise the offset is measured from eye level and eye height is added back
		// when projecting.
		final double targetY = alt ? (camY - Settings.getPlayer().getEyeHeight()) : camY;
		final Double[] difference = { x - camX, y - targetY, z - camZ };
		final Double[] correction = { difference[0] * pullFactor, difference[1] * pullFactor, difference[2] * pullFactor };
		final Double[] target = { difference[0] + correction[0], difference[1] + correction[1], difference[2] + correction[2] };
		BoxRenderer.pushGlState();
		final double[] screenSpacePos = BoxRenderer.transformPoint(target[0], target[1] + (float) (alt ? 0 : Settings.getPlayer().getEyeHeight()), target[2]);
		BoxRenderer.popGlState();
		// Screen y is mirrored by subtracting it from screen height. Both fields share one array
		// here, and render relies on that to detect the on-screen case.
		this.lastPosition = new double[] { screenSpacePos[0], Settings.getScreenHeight() - screenSpacePos[1], screenSpacePos[2] };
		this.position = this.lastPosition;
		// On-screen points stop here, with position being the very same array as lastPosition.
		if (!this.isOutsideView(this.lastPosition[0], this.lastPosition[1], this.lastPosition[2])) {
			return;
		}
		final double screenWidth = Settings.getScreenWidth();
		final double screenHeight = Settings.getScreenHeight();
		// The inner box runs from the left margin to the right margin plus 4, and from top to
		// bottom margin plus 6. It is centred horizontally, but its vertical centre sits at
		// boxHeight/2 + (screenHeight - boxHeight)/4, above the screen centre.
		final double boxWidth = this.getRightLimit() - this.getFullWidth() + 4.0;
		final double boxHeight = this.getBottomLimit() - this.getTopLimit() + 6.0;
		final double deltaCenterX = this.lastPosition[0] - screenWidth / 2.0;
		final double deltaCenterY = this.lastPosition[1] - screenHeight / 2.0;
		final double deltaBoxX = this.lastPosition[0] - boxWidth / 2.0 - (screenWidth - boxWidth) / 2.0;
		final double deltaBoxY = this.lastPosition[1] - boxHeight / 2.0 - (screenHeight - boxHeight) / 4.0;
		// Each ratio scales the offset from centre so that it just reaches that axis's border. A
		// zero offset divides to infinity and so never wins the smaller-absolute-value choice
		// below.
		final double ratioX = (deltaCenterX < 0.0) ? ((-screenWidth / 2.0) / deltaCenterX) : (screenWidth / 2.0 / deltaCenterX);
		final double ratioY = (deltaCenterY < 0.0) ? ((-screenHeight / 2.0) / deltaCenterY) : (screenHeight / 2.0 / deltaCenterY);
		final double ratioBoxX = (deltaBoxX < 0.0) ? ((-boxWidth / 2.0) / deltaBoxX) : (boxWidth / 2.0 / deltaBoxX);
		final double ratioBoxY = (deltaBoxY < 0.0) ? ((-boxHeight / 2.0) / deltaBoxY) : (boxHeight / 2.0 / deltaBoxY);
		// The smaller ratio reaches the nearest border first. Example on an 800x600 screen with
		// the point at (1000, 300): ratioX = 400/600 and ratioY is infinite, so the move is (400,
		// 0) and lastPosition becomes (800, 300).
		final double minRatio = Math.abs(ratioX) < Math.abs(ratioY) ? ratioX : ratioY;
		final double minBoxRatio = Math.abs(ratioBoxX) < Math.abs(ratioBoxY) ? ratioBoxX : ratioBoxY;
		// A depth of 1 or more marks a point behind the camera, so the scaled offset is negated to
		// flip its direction.
		final double moveX = deltaCenterX * ((screenSpacePos[2] >= 1.0) ? (-minRatio) : minRatio);
		final double moveY = deltaCenterY * ((screenSpacePos[2] >= 1.0) ? (-minRatio) : minRatio);
		final double boxMoveX = deltaBoxX * ((screenSpacePos[2] >= 1.0) ? (-minBoxRatio) : minBoxRatio);
		final double boxMoveY = deltaBoxY * ((screenSpacePos[2] >= 1.0) ? (-minBoxRatio) : minBoxRatio);
		final double adjustedMoveX = moveX + screenWidth / 2.0;
		final double adjustedMoveY = moveY + screenHeight / 2.0;
		final double adjustedBoxMoveX = boxMoveX + (boxWidth / 2.0 + (screenWidth - boxWidth) / 2.0);
		final double adjustedBoxMoveY = boxMoveY + (boxHeight / 2.0 + (screenHeight - boxHeight) / 4.0);
		// lastPosition takes the screen-edge point and position the box-edge point, and both keep
		// the projected depth.
		this.lastPosition = new double[] { adjustedMoveX, adjustedMoveY, this.lastPosition[2] };
		this.position = new double[] { adjustedBoxMoveX, adjustedBoxMoveY, this.lastPosition[2] };
	}

	// True unless the point lies inside the screen margins and in front of the camera (depth <= 1).
	private boolean isOutsideView(final double x, final double y, final double z) {
		if (x <= this.getFullWidth() || x >= this.getRightLimit()) {
			return true;
		}
		if (!(y > this.getBottomLimit()) && !(y < this.getTopLimit())) {
			return z > 1.0;
		}
		return true;
	}

	/**
	 * With the defaults (width 20, padding 6), the left, right and top margins are 38 px and the
	 * bottom limit is screenHeight - 86.
	 */
	private double getRightLimit() {
		return Settings.getScreenWidth() - (this.getWidth() + this.getPadding() * 3.0);
	}

	private double getTopLimit() {
		return this.getHeight() + this.getPadding() * 3.0;
	}

	private double getBottomLimit() {
		return Settings.getScreenHeight() - this.getHeight() - this.getPadding() - 60.0;
	}

	public double getPadding() {
		return this.padding;
	}

	public double[] getPosition() {
		return this.position;
	}

	public double[] refreshPosition() {
		this.updatePhysics();
		return this.position;
	}

	/**
	 * Angle in degrees of the direction from position2 toward position, from atan2 of their y and
	 * x differences.
	 */
	private double angleBetween(final double[] position, final double[] position2) {
		return Math.atan2(position[1] - position2[1], position[0] - position2[0]) * (180.0 / Math.PI);
	}

	public void render() {
		final float scale = ScaleHelper.getScale();
		// position and lastPosition must both be non-null, so updatePhysics must have completed
		// once before render is called.
		final double renderX1 = this.position[0] / 2.0f / scale;
		final double renderY1 = this.position[1] / scale / 2.0;
		// equals on arrays compares references, so this is true only after updatePhysics took the
		// off-screen branch and gave the two fields separate arrays.
		final boolean positionChanged = !this.lastPosition.equals(this.position);
		GL11.glTranslated(renderX1, renderY1, 0.0);
		this.onStateChanged(positionChanged);
		if (positionChanged) {
			this.draw();
		}
		// Undoes the earlier translation so later rendering starts from the matrix it had before.
		GL11.glTranslated(-renderX1, -renderY1, 0.0);
	}

	public abstract void onStateChanged(final boolean p0);

	public double getFullWidth() {
		return this.getWidth() + this.getPadding() * 3.0;
	}

	public void handle(final BodyHandle request) {
	}

	public abstract void onUpdate();

	public void setPadding(final double padding) {
		this.padding = padding;
	}

	public double[] getLastPosition() {
		return this.lastPosition;
	}

	/**
	 * Returns true when the ping point lies within 0.25 units of the given x, y, z.
	 */
	public boolean isBlocked(final double[] currentPlayerPos) {
		return this.isSafeAt(currentPlayerPos[0], currentPlayerPos[1], currentPlayerPos[2]);
	}

	public boolean isSafeAt(final double camX, final double renderY, final double camZ) {
		return Geometry.distance3D(this.getX(), this.getY(), this.getHeading(), camX, renderY, camZ) <= 0.25;
	}

	/**
	 * The bounds are strict, so a point exactly on a margin counts as outside.
	 */
	protected boolean isInsideRect(final double relativMouseX, final double relativMouseY) {
		return relativMouseX > this.getFullWidth() && relativMouseX < this.getRightLimit() && relativMouseY > this.getTopLimit() && relativMouseY < this.getBottomLimit();
	}

	/**
	 * Both x values come before both y values. The result is the direction from start to end in
	 * degrees.
	 */
	protected float angleDegrees(final double pingStartX, final double pingEndX, final double pingStartY, final double pingEndY) {
		return (float) Math.toDegrees(Math.atan2(pingEndY - pingStartY, pingEndX - pingStartX));
	}

	/**
	 * Intersects the infinite lines through p1-p2 and p3-p4, each written as A*x + B*y = C and
	 * solved by Cramer's rule. Parallel lines give a zero determinant and null. Segment ends are
	 * not checked, so a hit may lie behind p1 or beyond an edge's corners.
	 */
	private double[] intersect(final double[] p1, final double[] p2, final Double[] p3, final Double[] p4) {
		final double lineA1 = p2[1] - p1[1];
		final double lineB1 = p1[0] - p2[0];
		final double lineC1 = lineA1 * p1[0] + lineB1 * p1[1];
		final double lineA2 = p4[1] - p3[1];
		final double lineB2 = p3[0] - p4[0];
		final double lineC2 = lineA2 * p3[0] + lineB2 * p3[1];
		final double delta = lineA1 * lineB2 - lineA2 * lineB1;
		if (delta == 0.0) {
			return null;
		}
		return new double[] { (lineB2 * lineC1 - lineB1 * lineC2) / delta, (lineA1 * lineC2 - lineA2 * lineC1) / delta };
	}

	/**
	 * angle is in radians, and the box is width x height centred on position.
	 */
	public double probeDistance(final double angle) {
		final double[] p1 = { this.position[0], this.position[1] };
		final double extendedRadius = 100.0;
		final double[] p2 = { this.position[0] + extendedRadius * Math.cos(angle), this.position[1] + extendedRadius * Math.sin(angle) };
		final Double[] topLeft = { p1[0] - this.getWidth() / 2.0, p1[1] - this.getHeight() / 2.0 };
		final Double[] topRight = { p1[0] + this.getWidth() / 2.0, p1[1] - this.getHeight() / 2.0 };
		final Double[] bottomLeft = { p1[0] - this.getWidth() / 2.0, p1[1] + this.getHeight() / 2.0 };
		final Double[] bottomRight = { p1[0] + this.getWidth() / 2.0, p1[1] + this.getHeight() / 2.0 };
		final ArrayList<Double[][]> edges = new ArrayList<Double[][]>(Arrays.asList(new Double[][][] { { topLeft, topRight }, { topRight, bottomRight }, { bottomLeft, bottomRight }, { topLeft, bottomLeft } }));
		double x = Double.MAX_VALUE;
		// Since whole lines are intersected, parallel edges are skipped and the result is the same
		// for angle and angle + pi.
		for (final Double[][] edge : edges) {
			final double[] intersection = this.intersect(p1, p2, edge[0], edge[1]);
			if (intersection == null) {
				continue;
			}
			final double distance = Geometry.distance2D(p1[0], p1[1], intersection[0], intersection[1]);
			if (distance < x) {
				x = distance;
			}
		}
		// Example, 20x20 box at angle 0: the vertical edge lines are 10 away, so x becomes 14.
		x += 4.0;
		// Used as degrees: the shorter side minus the aspect ratio (at most 1) times x. In the
		// 20x20 example this is 20 - 1 * 14 = 6.
		final double maxAngle = Math.min(this.getWidth(), this.getHeight()) - ((this.getWidth() < this.getHeight()) ? (this.getWidth() / this.getHeight()) : (this.getHeight() / this.getWidth())) * x;
		final double[] pLeft = { this.position[0] + extendedRadius * Math.cos(Math.toRadians(Math.toDegrees(angle) - maxAngle)), this.position[1] + extendedRadius * Math.sin(Math.toRadians(Math.toDegrees(angle) - maxAngle)) };
		final double[] pRight = { this.position[0] + extendedRadius * Math.cos(Math.toRadians(Math.toDegrees(angle) + maxAngle)), this.position[1] + extendedRadius * Math.sin(Math.toRadians(Math.toDegrees(angle) + maxAngle)) };
		double xLeft = Double.MAX_VALUE;
		for (final Double[][] edge : edges) {
			final double[] intersection = this.intersect(p1, pLeft, edge[0], edge[1]);
			if (intersection == null) {
				continue;
			}
			final double distance = Geometry.distance2D(p1[0], p1[1], intersection[0], intersection[1]);
			if (distance < xLeft) {
				xLeft = distance;
			}
		}
		double xRight = Double.MAX_VALUE;
		for (final Double[][] edge : edges) {
			final double[] intersection = this.intersect(p1, pRight, edge[0], edge[1]);
			if (intersection == null) {
				continue;
			}
			final double distance = Geometry.distance2D(p1[0], p1[1], intersection[0], intersection[1]);
			if (distance < xRight) {
				xRight = distance;
			}
		}
		// v is the largest of the three distances. In the example the side rays meet the box at
		// about 10.05, so v = 14.
		double v = 0.0;
		for (final double value : new Double[] { x, xLeft, xRight }) {
			if (value > v) {
				v = value;
			}
		}
		// Trims v a little by the spread of the side probes: the example gives 14 - 0.009 * (0 +
		// 3.95 + 3.95) / 2, about 13.96.
		v -= 0.009 * (v - x + (v - xLeft) + (v - xRight)) / 2.0;
		return v;
	}

	/**
	 * Coordinates are relative to the translation set by render. The tip sits radius + padding out
	 * along the direction from position toward lastPosition. Two back corners sit one padding
	 * behind the tip at ±45 degrees, and a notch sits 0.6 padding behind it on the axis.
	 */
	public void draw() {
		final float scale = ScaleHelper.getScale();
		final Color value = TeamColors.colorOf(this.getOwner());
		final float fontImageSize = scale * 2.0f;
		final double mainAngle = this.angleBetween(this.lastPosition, this.position);
		final double rightAngle = Math.toRadians(mainAngle + 45.0);
		final double leftAngle = Math.toRadians(mainAngle - 45.0);
		final double angle = Math.toRadians(mainAngle);
		// probeDistance is capped at half the width.
		final double radius = Math.min(this.getWidth() / 2.0, this.probeDistance(angle));
		final double oX = 1.0f / fontImageSize + (radius + this.getPadding()) * Math.cos(angle);
		final double oY = 1.0f / fontImageSize + (radius + this.getPadding()) * Math.sin(angle);
		final double pX1 = oX - this.getPadding() * Math.cos(rightAngle);
		final double pY1 = oY - this.getPadding() * Math.sin(rightAngle);
		final double pX2 = oX - this.getPadding() * 0.6 * Math.cos(angle);
		final double pY2 = oY - this.getPadding() * 0.6 * Math.sin(angle);
		final double pX3 = oX - this.getPadding() * Math.cos(leftAngle);
		final double pY3 = oY - this.getPadding() * Math.sin(leftAngle);
		// The same quad is drawn in black first, then in the owner's team colour over it.
		RenderUtils.drawGradientQuad(pX1, pY1, oX, oY, pX3, pY3, pX2, pY2, new Color(0, 0, 0, 255));
		RenderUtils.drawGradientQuad(pX1, pY1, oX, oY, pX3, pY3, pX2, pY2, value);
	}
}
