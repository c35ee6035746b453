package app.linkage;

import java.util.ArrayList;

/**
 * Places blocks under the player as he walks over an edge. Its modes ({@link RouteNavigator},
 * {@link TrackController}) decide where to walk, look and click; this module holds what they
 * share: the directions, the blocks around the player, the block slots and the rotation.
 * <p>
 * A direction is a sector of the compass: 5 is -Z, 6 +X, 7 +Z, 8 -X; 1 is +X+Z, 2 -X+Z, 3 -X-Z
 * and 4 +X-Z.
 */
public class MovementState extends Module {
    private static final int[][] STEPS = {{0, 0}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1}, {0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    /** The sectors in the order the player's yaw passes them, starting at yaw 0 (+Z). */
    private static final int[] BY_YAW = {7, 2, 8, 3, 5, 4, 6, 1};
    private static final int HEADINGS_KEPT = 20;

    public RotationController rotation;
    private final ValueHolder2<RouteNavigator> route = new RouteNavigator(this, "Route").build();
    private final ValueHolder2<TrackController> track = new TrackController(this, "Track").build();
    private final ValueHolder2<AutoSprintModule> sprint = new AutoSprintModule(this, "Sprint").build();
    private final ChoiceGroup mode = ChoiceGroup.create(this, "Mode", route, route, track, sprint);
    private final BooleanSetting levelCheck = BooleanSetting.create(this, "Level check", false);
    private final DecimalValue minLevel = DecimalValue.create(this, "Min level", "0", "", 0.0, 0.0, 256.0, 1.0);

    public MovementState() {
        super("Bridge", 0xFF3C8CE7, ModuleCategory.MOVEMENT, "");
        addSettings(mode, levelCheck, minLevel);
    }

    @Override
    public void onEnable() {
        route.getValue().markDirty();
        track.getValue().markDirty();
    }

    @Override
    public void onDisable() {
        route.getValue().stop();
        track.getValue().stop();
        clear();
    }

    /** Whether the module places blocks now, so that other moves wait. */
    public boolean isBlocked() {
        return isEnabled();
    }

    public boolean isLevelCheckEnabled() {
        return levelCheck.getValue();
    }

    public double getMinLevel() {
        return minLevel.getValue().doubleValue();
    }

    private static int[] step(int sector) {
        return sector >= 1 && sector <= 8 ? STEPS[sector] : STEPS[0];
    }

    /** The point moved the given number of blocks towards the sector; the height stays. */
    public double[] shift(double[] point, int blocks, int sector) {
        int[] step = step(sector);
        return new double[]{point[0] + step[0] * blocks, point[1], point[2] + step[1] * blocks};
    }

    /** The middle of the point's block, moved by the margin towards the sector. */
    public double[] centered(double[] point, double margin, int sector) {
        int[] step = step(sector);
        return new double[]{MathHelper.floor(point[0]) + 0.5 + step[0] * margin, point[1],
                MathHelper.floor(point[2]) + 0.5 + step[1] * margin};
    }

    /** The middle of the point's block, moved along the sector and to its side. */
    public double[] inset(double[] point, double along, double side, int sector) {
        int[] step = step(sector);
        return new double[]{MathHelper.floor(point[0]) + 0.5 + step[0] * along - step[1] * side, point[1],
                MathHelper.floor(point[2]) + 0.5 + step[1] * along + step[0] * side};
    }

    /** The sector of the given yaw, straight sectors only when straight is set. */
    static int sectorOf(double yaw, boolean straight) {
        double wrapped = ((yaw % 360.0) + 360.0) % 360.0;
        if (straight) {
            return BY_YAW[2 * ((int) Math.round(wrapped / 90.0) % 4)];
        }
        return BY_YAW[(int) Math.round(wrapped / 45.0) % 8];
    }

    /** The straight sector the player looks to. */
    public int facing() {
        return sectorOf(Settings.getPlayer().getYaw(), true);
    }

    /** The sector the player looks to, diagonal ones included. */
    public int detectSector() {
        return sectorOf(Settings.getPlayer().getYaw(), false);
    }

    /** The yaw that looks straight to the sector. */
    public float yawFor(int sector) {
        for (int i = 0; i < BY_YAW.length; i++) {
            if (BY_YAW[i] == sector) {
                return i * 45.0F;
            }
        }
        return 0.0F;
    }

    /** The turn from one sector to the next, times the given count. */
    public float yawOffset(int sectors) {
        return sectors * 45.0F;
    }

    /** How far apart two yaws are, in degrees from 0 to 180. */
    public double angleDifference(double first, double second) {
        return Math.abs(MathHelper.wrapDegrees(first - second));
    }

    /** Whether the player has gone the given number of blocks, less the ones counted, past the point towards the sector. */
    public boolean hasPassed(double[] point, double[] position, int sector, Double blocks, int counted) {
        int[] step = step(sector);
        double along = (position[0] - point[0]) * step[0] + (position[2] - point[2]) * step[1];
        return along >= blocks - counted;
    }

    /** The height of the block the player stands on. */
    public double groundLevel(TextField2 player) {
        return MathHelper.floor(player.getY()) - 1;
    }

    public boolean isSolid(double[] point) {
        return isWalkable(point[0], point[1], point[2]);
    }

    /** Whether the block at the point is one to stand on. */
    public boolean isWalkable(double x, double y, double z) {
        return Settings.getWorld().isSolidAt(MathHelper.floor(x), MathHelper.floor(y), MathHelper.floor(z));
    }

    /** Whether the stack is of blocks that can be placed. */
    public boolean canUse(ValueHandle stack) {
        return stack != null && stack.isPresent() && stack.getItem().isOf(Constants.BLOCK_ITEM);
    }

    /** The hotbar slot with blocks to place, the held one first, or -1. */
    public int findSlot() {
        PlayerInventory inventory = Settings.getPlayer().getInventory();
        if (canUse(inventory.getStack(inventory.getSelectedSlot()))) {
            return inventory.getSelectedSlot();
        }
        for (int slot = 0; slot < 9; slot++) {
            if (canUse(inventory.getStack(slot))) {
                return slot;
            }
        }
        return -1;
    }

    /** The hotbar slot that holds the same item as the stack, or -1. */
    public int findSlot(TextField2 player, ValueHandle stack) {
        if (!canUse(stack)) {
            return -1;
        }
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < 9; slot++) {
            ValueHandle other = inventory.getStack(slot);
            if (canUse(other) && other.getItem().get() == stack.getItem().get()) {
                return slot;
            }
        }
        return -1;
    }

    /** The blocks in the hotbar, counting stacks of at least the given size. */
    public int countItems(int minimum) {
        PlayerInventory inventory = Settings.getPlayer().getInventory();
        int count = 0;
        for (int slot = 0; slot < 9; slot++) {
            ValueHandle stack = inventory.getStack(slot);
            if (canUse(stack) && stack.getCount() >= minimum) {
                count += stack.getCount();
            }
        }
        return count;
    }

    public void selectSlot(int slot) {
        if (slot >= 0 && slot < 9) {
            Settings.getPlayer().getInventory().setSelectedSlot(slot);
        }
    }

    /** Adds the player's yaw to the headings, keeping the latest ones. */
    public ArrayList<Integer> record(ArrayList<Integer> headings) {
        headings.add((int) Settings.getPlayer().getYaw());
        while (headings.size() > HEADINGS_KEPT) {
            headings.remove(0);
        }
        return headings;
    }

    /** How far the recorded headings lie apart. */
    public int spread(ArrayList<Integer> headings) {
        if (headings.isEmpty()) {
            return 0;
        }
        int low = headings.get(0);
        int high = low;
        for (int heading : headings) {
            low = Math.min(low, heading);
            high = Math.max(high, heading);
        }
        return high - low;
    }

    /** The turning speed for the angles: faster the further they are from where the player looks. */
    public float smoothed(float[] angles) {
        return (float) Math.min(2.0 + angleDifference(Settings.getPlayer().getYaw(), angles[0]) / 15.0, 12.0);
    }

    /** Turns the player's view to the angles at the given speed. */
    public void rotateTo(float[] angles, float speed) {
        float clamped = Math.min(Math.max(2.0F, speed), 12.0F);
        if (rotation == null) {
            rotation = new RotationController(angles[0], angles[1]);
            rotation.setSpeed(clamped);
            rotation.setLocked(true);
            rotation.setDelay(0.0F);
            rotation.setKeepYaw(true);
            rotation.setKeepPitch(true);
            rotation.setSmooth(true);
            CameraSettings.INSTANCE.setRotation(rotation);
        } else {
            rotation.setSpeed(clamped);
            rotation.setTarget(angles[0], angles[1]);
        }
    }

    /** Lets go of the player's view. */
    public void releaseRotation() {
        if (rotation != null) {
            CameraSettings.INSTANCE.release(rotation);
            rotation = null;
        }
    }

    /** Ends the walk to the path's markers. */
    public void finishPath() {
        for (PathMarker marker : PathMarker.MARKERS) {
            marker.setCancelled(true);
        }
        PathMarker.MARKERS.clear();
    }

    /** Drops the markers and lets go of the view. */
    public void clear() {
        finishPath();
        releaseRotation();
    }

    public void resetState() {
        clear();
    }

    /** Drops the markers that are done. */
    public void update() {
        PathMarker.MARKERS.removeIf(PathMarker::isFinished);
    }

    public void refresh() {
        update();
    }

    /** A block was placed on the path. */
    public void onPlaced() {
        update();
    }
}
