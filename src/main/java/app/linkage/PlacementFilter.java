package app.linkage;

import java.util.Set;
import java.util.Vector;

/** Which blocks the placements around one route step may click on, and where they may put blocks. */
public class PlacementFilter implements PathOptions<Item> {
    final PathfinderModule owner;
    final Set<BlockPos3> occupied;
    final PathNode node;
    final BodyHandle world;
    final TextField2 player;
    final Set<BlockPos3> reserved;

    public PlacementFilter(PathfinderModule owner, Set<BlockPos3> occupied, PathNode node, BodyHandle world, TextField2 player, Set<BlockPos3> reserved) {
        this.owner = owner;
        this.occupied = occupied;
        this.node = node;
        this.world = world;
        this.player = player;
        this.reserved = reserved;
    }

    /** Placements made to hold up the one that is wanted, plus that one. */
    @Override
    public int getFlags() {
        return 3;
    }

    /** A full block within reach that a placement can be clicked on. */
    @Override
    public boolean accepts(BlockPos3 pos) {
        return !occupied.contains(pos) && isFullCube(pos) && PathUtil.canReach(world, player, pos);
    }

    /** Whether a supporting block may be put there: free, not planned by another step, within reach. */
    public boolean canPlaceAt(BlockPos3 pos) {
        return !occupied.contains(pos) && !reserved.contains(pos) && !pos.equals(node.pos) && !pos.equals(node.altPos)
                && !isFullCube(pos) && PathUtil.canReach(world, player, pos);
    }

    @Override
    public int parse(Vector<Item> placements) {
        return placements.size();
    }

    boolean isFullCube(BlockPos3 pos) {
        return BlockCollisions.isFullCube(world.createSample(pos.getX(), pos.getY(), pos.getZ()));
    }
}
