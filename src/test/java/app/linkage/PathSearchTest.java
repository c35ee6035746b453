package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PathSearchTest {
    /** The game's directions by kind: 0 down, 1 up, 2 north, 3 south, 4 west, 5 east. */
    static class Dir extends Direction2 {
        /**
         * kind is the direction number and dx, dy, dz the unit step it makes along each axis.
         */
        final int kind, dx, dy, dz;

        Dir(int kind, int dx, int dy, int dz) {
            super(new Object());
            this.kind = kind;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }

        @Override public int getKind() { return kind; }
        @Override public int getIndex() { return new int[] {-1, -1, 2, 0, 1, 3}[kind]; }
        @Override public int getX() { return dx; }
        @Override public int getY() { return dy; }
        @Override public int getZ() { return dz; }
        /**
         * kind ^ 1 pairs 0 with 1, 2 with 3 and 4 with 5, so each direction's neighbour is its
         * opposite.
         */
        @Override public Direction2 getNeighbor() { return KINDS[kind ^ 1]; }
    }

    /**
     * Each entry sits at the index equal to its kind, so KINDS[kind] finds a direction and
     * getNeighbor can look up the opposite one.
     */
    static final Dir[] KINDS = {new Dir(0, 0, -1, 0), new Dir(1, 0, 1, 0), new Dir(2, 0, 0, -1), new Dir(3, 0, 0, 1), new Dir(4, -1, 0, 0), new Dir(5, 1, 0, 0)};
    static final Dir DOWN = KINDS[0], UP = KINDS[1], SOUTH = KINDS[3], WEST = KINDS[4], EAST = KINDS[5];

    /** The player standing at the origin of the grid, eyes 1.62 above the feet. */
    static class Player extends TextField2 {
        Player() { super(new Object()); }

        @Override public double getX() { return 0.5; }
        @Override public double getPosY() { return 64.0; }
        @Override public double getPosZ() { return 0.5; }
        @Override public double getEyeHeight() { return 1.62; }
    }

    /**
     * Holds the value of Config3.cachedValue from before the tests so it can be restored.
     */
    static int version;

    /**
     * The tables are static fields of Direction2, so they must be replaced before any test runs;
     * the Config3 value is changed here for the whole class.
     */
    @BeforeAll
    static void standInForTheGame() throws Exception {
        set("quadrantTable", new Direction2[] {SOUTH, WEST, KINDS[2], EAST});
        set("kindTable", KINDS);
        version = Config3.cachedValue;
        Config3.cachedValue = 47;
    }

    @AfterAll
    static void restore() {
        // Puts the saved value back so tests in other classes see the original setting.
        Config3.cachedValue = version;
    }

    /**
     * Replaces a private static Direction2 table by reflection; a wrong name throws
     * NoSuchFieldException.
     */
    static void set(String name, Direction2[] table) throws Exception {
        Field field = Direction2.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, table);
    }

    /**
     * A route may end only on one of the given spots, and parse scores a route by its node count.
     */
    static PathOptions<PathNode> endingAt(BlockPos3... spots) {
        Set<BlockPos3> safe = new HashSet<>(Arrays.asList(spots));
        return new PathOptions<PathNode>() {
            @Override public int getFlags() { return 4; }
            @Override public boolean accepts(BlockPos3 pos) { return safe.contains(pos); }
            @Override public int parse(Vector<PathNode> route) { return route.size(); }
        };
    }

    /** Placements around a step at the origin, in a world whose only full blocks are the given ones. */
    static PlacementFilter placingAmong(Set<BlockPos3> occupied, BlockPos3... solid) {
        // Only the listed positions count as full blocks; every other position is empty.
        Set<BlockPos3> blocks = new HashSet<>(Arrays.asList(solid));
        PathNode node = new PathNode(new BlockPos3(0, 64, 0), null);
        // The occupied set is passed to the filter, and the overridden isFullCube makes the given
        // blocks the whole world.
        return new PlacementFilter(null, occupied, node, null, new Player(), new HashSet<>()) {
            @Override boolean isFullCube(BlockPos3 pos) { return blocks.contains(pos); }
        };
    }

    static Vector<Item> place(PlacementFilter filter, BlockPos3 pos, Direction2 side) {
        // The eyes are at the player's x and z of 0.5 and at 64 + 1.62 = 65.62.
        Vec32 eyes = Vec32.of(0.5, 65.62, 0.5);
        return PathUtil.findPlacements(new BlockPos3(0, 64, 0), eyes, filter.player, null, pos, side, side, filter, 0);
    }

    @Test
    void aRouteLeadsStepByStepToTheSpot() {
        Stack<PathNode> route = PathUtil.findRoute(new BlockPos3(0, 64, 0), null, EAST, endingAt(new BlockPos3(2, 64, 0)), 0);
        // From the origin heading east the spot at x 2 is two steps away, one node per step.
        assertEquals(2, route.size());
        assertEquals(new BlockPos3(1, 64, 0), route.get(0).pos);
        assertEquals(new BlockPos3(2, 64, 0), route.get(1).pos);
        // The first node leaves eastward and the second is entered from the west, so exit and
        // entry of neighbouring nodes are opposite directions; altPos of the first node is the
        // position one block above it.
        assertEquals(EAST.getKind(), route.get(0).exitDir.getKind());
        assertEquals(WEST.getKind(), route.get(1).entryDir.getKind());
        assertEquals(new BlockPos3(1, 65, 0), route.get(0).altPos);
    }

    @Test
    void theShortestRouteWinsAndFarSpotsAreOutOfReach() {
        BlockPos3 origin = new BlockPos3(0, 64, 0);
        // Of the two allowed spots, (1, 64, 1) is the nearer, and the route to it has two nodes
        // with the first step leaving south.
        Stack<PathNode> route = PathUtil.findRoute(origin, null, EAST, endingAt(new BlockPos3(3, 64, 0), new BlockPos3(1, 64, 1)), 0);
        assertEquals(2, route.size());
        assertEquals(new BlockPos3(1, 64, 1), route.peek().pos);
        assertEquals(SOUTH.getKind(), route.get(0).exitDir.getKind());

        // Neither a spot at x 5 nor one behind the start at x -1 is reached, so findRoute returns
        // null for both.
        assertNull(PathUtil.findRoute(origin, null, EAST, endingAt(new BlockPos3(5, 64, 0)), 0));
        assertNull(PathUtil.findRoute(origin, null, EAST, endingAt(new BlockPos3(-1, 64, 0)), 0));
    }

    @Test
    void aBlockIsPlacedOnANeighbourOrOnASupportPlacedFirst() {
        // With a full block directly below the target, one placement clicking that block's
        // position is enough.
        Vector<Item> direct = place(placingAmong(new HashSet<>(), new BlockPos3(1, 63, 0)), new BlockPos3(1, 64, 0), DOWN);
        assertEquals(1, direct.size());
        assertEquals(new BlockPos3(1, 63, 0), direct.get(0).pos);
        assertEquals(new BlockPos3(1, 64, 0), direct.get(0).getBlockPos());

        // With only a block at y 62, the support at y 63 is placed first and the target at y 64
        // after it, in that order.
        Vector<Item> supported = place(placingAmong(new HashSet<>(), new BlockPos3(1, 62, 0)), new BlockPos3(1, 64, 0), DOWN);
        assertEquals(2, supported.size());
        assertEquals(new BlockPos3(1, 63, 0), supported.get(0).getBlockPos());
        assertEquals(new BlockPos3(1, 64, 0), supported.get(1).getBlockPos());
    }

    @Test
    void placementsKeepOutOfTheRouteAndOutOfReach() {
        Set<BlockPos3> route = new HashSet<>(Arrays.asList(new BlockPos3(1, 63, 0)));
        // A support position that is part of the route is not used, and a target at x 9 is too far
        // from the eyes; both give null.
        assertNull(place(placingAmong(route, new BlockPos3(1, 63, 0)), new BlockPos3(1, 64, 0), DOWN));
        assertNull(place(placingAmong(new HashSet<>(), new BlockPos3(9, 63, 0)), new BlockPos3(9, 64, 0), DOWN));
    }

    @Test
    void onlyAFaceTurnedToTheEyesCanBeClicked() {
        Vec32 eyes = Vec32.of(0.5, 65.62, 0.5);
        // The top face of the block at y 63 lies at y 64, below and facing the eyes, so a hit
        // point is found on it.
        Vec32 top = PathUtil.findHitVector(null, null, eyes, new Item(new BlockPos3(1, 63, 0), UP));
        assertNotNull(top);
        assertEquals(64.0, top.getY());
        // The bottom face of that block and the east face of the block at x 1 (which lies at x 2)
        // both face away from eyes at x 0.5, so neither gives a hit.
        assertNull(PathUtil.findHitVector(null, null, eyes, new Item(new BlockPos3(1, 63, 0), DOWN)));
        assertNull(PathUtil.findHitVector(null, null, eyes, new Item(new BlockPos3(1, 64, 0), EAST)));
    }
}
