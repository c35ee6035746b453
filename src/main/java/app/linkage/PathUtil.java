package app.linkage;

import java.util.Stack;
import java.util.Vector;

/** Searches over block positions for the routes and placements of {@link PathfinderModule}. */
public final class PathUtil {
    /** How far from the eyes a block can be clicked. */
    static final double REACH = 4.5;

    private PathUtil() {
    }

    /** Whether the centre of the block is within reach of the player's eyes. */
    public static boolean canReach(BodyHandle world, TextField2 player, BlockPos3 pos) {
        double eyeHeight = Config3.getCachedValue() > 13 ? player.getEyeHeight() : 0.0;
        double dx = pos.getX() + 0.5 - player.getPosX();
        double dy = pos.getY() + 0.5 - (player.getPosY() + eyeHeight);
        double dz = pos.getZ() + 0.5 - player.getPosZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= REACH;
    }

    /** The centre of the face the placement clicks, or null when that face looks away from the eyes. */
    public static Vec32 findHitVector(TextField2 player, BodyHandle world, Vec32 eyePos, Item item) {
        Direction2 face = item.dir;
        double x = item.pos.getX() + 0.5 + face.getX() * 0.5;
        double y = item.pos.getY() + 0.5 + face.getY() * 0.5;
        double z = item.pos.getZ() + 0.5 + face.getZ() * 0.5;
        double facing = (eyePos.getX() - x) * face.getX() + (eyePos.getY() - y) * face.getY() + (eyePos.getZ() - z) * face.getZ();
        return facing > 0.0 ? Vec32.of(x, y, z) : null;
    }

    /** Whether no full block inside the box stands on the line from the eyes to the point. */
    public static boolean isVisible(BodyHandle world, TextField2 player, BoundingBox box, Vec32 eyePos, Vec32 hit) {
        double dx = hit.getX() - eyePos.getX(), dy = hit.getY() - eyePos.getY(), dz = hit.getZ() - eyePos.getZ();
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 10.0));
        for (int i = 0; i < steps; i++) {
            double t = i / (double) steps;
            double x = eyePos.getX() + dx * t, y = eyePos.getY() + dy * t, z = eyePos.getZ() + dz * t;
            if (x < box.getMinX() || y < box.getMinY() || z < box.getMinZ() || x > box.getMaxX() || y > box.getMaxY() || z > box.getMaxZ()) {
                continue;
            }
            if (BlockCollisions.isFullCube(world.createSample(MathUtil.floor(x), MathUtil.floor(y), MathUtil.floor(z)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The placements that put a block at {@code pos}, in the order they are made: clicked on a
     * neighbour the filter accepts (the one on {@code side} first), or, failing that, on a block
     * placed first beside it. The cheapest way by the filter's score; null when there is none
     * within {@code filter.getFlags()} placements.
     */
    public static Vector<Item> findPlacements(BlockPos3 origin, Vec32 eyePos, TextField2 player, BodyHandle world, BlockPos3 pos, Direction2 face, Direction2 side, PlacementFilter filter, int depth) {
        Direction2[] directions = Direction2.kindValues();
        Vector<Item> best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < directions.length; i++) {
            Direction2 direction = directions[(side.getKind() + i) % directions.length];
            BlockPos3 neighbour = pos.translate(direction);
            Vector<Item> placements;
            if (filter.accepts(neighbour)) {
                placements = new Vector<>();
            } else if (depth + 1 < filter.getFlags() && filter.canPlaceAt(neighbour)) {
                placements = findPlacements(origin, eyePos, player, world, neighbour, face, direction, filter, depth + 1);
                if (placements == null) continue;
            } else {
                continue;
            }
            Item item = new Item(neighbour, direction.getNeighbor());
            item.index = placements.size();
            placements.add(item);
            int score = filter.parse(placements);
            if (best == null || score < bestScore) {
                best = placements;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * The best route that leaves {@code pos} towards {@code direction} and ends on a position the
     * options accept, with at most {@code options.getFlags()} steps, none of them back the way it
     * came; each step is entered by the side it was reached from. Null when there is none.
     */
    public static Stack<PathNode> findRoute(BlockPos3 pos, PathNode previous, Direction2 direction, PathOptions<PathNode> options, int depth) {
        BlockPos3 next = pos.translate(direction);
        PathNode node = new PathNode(next, direction.getNeighbor());
        if (options.accepts(next)) {
            Stack<PathNode> route = new Stack<>();
            route.push(node);
            return route;
        }
        if (depth + 1 >= options.getFlags()) {
            return null;
        }
        Stack<PathNode> best = null;
        int bestScore = Integer.MAX_VALUE;
        Direction2[] horizontals = Direction2.quadrantValues();
        for (int i = 0; i < horizontals.length; i++) {
            Direction2 turn = horizontals[(direction.getIndex() + i) % horizontals.length];
            if (turn.getKind() == direction.getNeighbor().getKind()) continue;
            Stack<PathNode> rest = findRoute(next, node, turn, options, depth + 1);
            if (rest == null) continue;
            rest.add(0, node);
            int score = options.parse(rest);
            if (best == null || score < bestScore) {
                best = rest;
                bestScore = score;
            }
        }
        if (best != null) {
            node.setNext(best.get(1).entryDir.getNeighbor());
        }
        return best;
    }
}
