/*
 * Runs as a background thread that rescans a cube around the player about every 50 ms while
 * running is set. Each pass adds positions whose block matches a zone to the node list and drops
 * tracked nodes whose block id changed or that moved out of range. The node list passed to the
 * constructor is the one that gets changed, and getNodes returns that same list. start2 sets
 * running and spawns the thread, and stop clears the flag, which the scan checks before every
 * block.
 */
package app.linkage;

import java.util.Arrays;
import java.util.List;

public class RegionScanner implements Runnable {
    private final List<EntityBox> nodes;
    private final List<SessionState> zones;
    private boolean running;
    private boolean forced;
    private final DecimalValue radiusSource;
    /**
     * Six face-neighbour offsets, one per direction along each axis.
     */
    private final int[][] offsets = {{0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};
    private final List<Integer> solidIds = Arrays.asList(0, 8, 9, 30);

    /**
     * Returns true as soon as any of the six face neighbours has an id in solidIds, and the block
     * at the given position is never checked. For (5,10,5) it samples (5,11,5), (5,9,5), (6,10,5),
     * (4,10,5), (5,10,6) and (5,10,4).
     */
    public boolean touchesSolid(int x, int y, int z) {
        World world = Settings.getWorld();
        for (int[] offset : offsets) {
            int blockId = RemoteHandle.blockId(world.createSample(x + offset[0], y + offset[1], z + offset[2]));
            if (solidIds.contains(blockId)) {
                return true;
            }
        }
        return false;
    }

    public DecimalValue getRadiusSource() {
        return radiusSource;
    }

    /**
     * Linear search returning the first node at exactly these coordinates, or null, so each call
     * costs time in proportion to the list size.
     */
    public EntityBox findNode(int x, int y, int z) {
        for (EntityBox entry : nodes) {
            if (entry.x == x && entry.y == y && entry.z == z) {
                return entry;
            }
        }
        return null;
    }

    public void stop() {
        running = false;
    }

    public boolean isForced() {
        return forced;
    }

    @Override
    public void run() {
        try {
            scan:
            while (running) {
                try {
                    // The interrupt is swallowed, so only clearing running ends the loop.
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
                // A pass runs only when isLoaded returns false and the player isn't dead.
                // Otherwise the loop just sleeps again.
                if (!Settings.getWorld().isLoaded() && !Settings.getPlayer().isDead()) {
                    TextField2 player = Settings.getPlayer();
                    World world = Settings.getWorld();
                    // Read once per pass. The loops run from -radius to radius-1, so radius 2
                    // visits 4 values per axis, or 64 positions, and radius 0 or below visits
                    // none.
                    int radius = radiusSource.getValue().intValue();
                    touchesSolid(0, 0, 0);
                    for (int dx = -radius; dx < radius; dx++) {
                        for (int dz = -radius; dz < radius; dz++) {
                            for (int dy = -radius; dy < radius; dy++) {
                                if (!running) {
                                    return;
                                }
                                // world or player changed mid-scan: drop everything and start over
                                if (Settings.getWorld().isLoaded() || !Settings.getWorld().equals(world) || Settings.getPlayer().isDead() || !Settings.getPlayer().equals(player)) {
                                    nodes.clear();
                                    continue scan;
                                }
                                // The int cast truncates toward zero, so a position of -0.7 maps
                                // to 0 and not -1.
                                int bx = (int) player.getPosX2() + dx;
                                int by = (int) player.getPosY() + dy;
                                int bz = (int) player.getPosZ() + dz;
                                RemoteHandle state = world.createSample(bx, by, bz);
                                // Positions whose block has no name are skipped entirely, so an
                                // existing node there is neither checked nor removed.
                                if (state.block().getName() == null) {
                                    continue;
                                }
                                int blockId = RemoteHandle.blockId(state);
                                // Metadata is read only when the cached config value is below 35.
                                // At 35 or above, zones are matched with meta -1.
                                int meta = Config3.getCachedValue() >= 35 ? -1 : state.metadata(bx, by, bz);
                                EntityBox entry = findNode(bx, by, bz);
                                // An untracked position is added only if some zone matches it and,
                                // when forced is set, at least one face neighbour is in solidIds.
                                if (entry == null) {
                                    SessionState node = findZone(blockId, meta);
                                    if (node == null) {
                                        continue;
                                    }
                                    if (forced && !touchesSolid(bx, by, bz)) {
                                        continue;
                                    }
                                    nodes.add(new EntityBox(bx, by, bz, blockId, node, node.getEnabledFlag(), 0));
                                    continue;
                                }
                                // A tracked node is kept while its block id is unchanged and its
                                // squared distance from the player is at most 200, about 14.1
                                // blocks. At a squared distance of 201, or with a different id, it
                                // is removed.
                                if (blockId == entry.blockId && !(Geometry.distanceSq(player, bx, by, bz) > 200)) {
                                    continue;
                                }
                                nodes.remove(entry);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppController.reportError(ex);
        }
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns the first zone in list order whose matches accepts the pair, or null if none does.
     */
    public SessionState findZone(int blockId, int meta) {
        for (SessionState zone : zones) {
            if (zone.matches(blockId, meta)) {
                return zone;
            }
        }
        return null;
    }

    public List<EntityBox> getNodes() {
        return nodes;
    }

    /**
     * Every call starts another thread over the same lists and flags.
     */
    public void start2() {
        running = true;
        new Thread(this).start();
    }

    public RegionScanner(List<EntityBox> nodes, List<SessionState> zones, DecimalValue radiusSource) {
        this.nodes = nodes;
        this.zones = zones;
        this.radiusSource = radiusSource;
    }
}
