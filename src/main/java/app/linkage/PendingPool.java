package app.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans the blocks around the player once, as {@link RegionScanner} does on its thread, and keeps
 * those that a filter matches until a frame draws them.
 */
final class PendingPool {
    private PendingPool() {
    }

    /** The blocks within range of the player that a filter matches; when forced, only those next to air or water. */
    static ArrayList<PendingEntry> build(List<SessionState> filters, int range, boolean forced) {
        RegionScanner scanner = new RegionScanner(new ArrayList<>(), filters, null);
        TextField2 player = Settings.getPlayer();
        World world = Settings.getWorld();
        ArrayList<PendingEntry> found = new ArrayList<>();
        for (int dx = -range; dx < range; dx++) {
            for (int dz = -range; dz < range; dz++) {
                for (int dy = -range; dy < range; dy++) {
                    int x = (int) player.getPosX2() + dx;
                    int y = (int) player.getPosY() + dy;
                    int z = (int) player.getPosZ() + dz;
                    RemoteHandle state = world.createSample(x, y, z);
                    if (state.block().getName() == null) {
                        continue;
                    }
                    int blockId = RemoteHandle.blockId(state);
                    int meta = Config3.getCachedValue() >= 35 ? -1 : state.metadata(x, y, z);
                    if (scanner.findZone(blockId, meta) == null || forced && !scanner.touchesSolid(x, y, z)) {
                        continue;
                    }
                    found.add(new PendingEntry(x, y, z, blockId, meta));
                }
            }
        }
        return found;
    }

    /** The entry has been drawn; it is not kept. */
    static void recycle(PendingEntry entry) {
    }
}
