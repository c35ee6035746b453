package app.linkage;

import java.util.List;

/** Stand-in for the game's world: its entities and the blocks that collide. There is no game here. */
public class World extends BodyHandle {
    public World(Object handle) {
        super(handle);
    }

    /** Whether the block at the position is solid to stand on. */
    public boolean isSolidAt(int x, int y, int z) {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the world is loaded far enough to be read. */
    public boolean isReady() {
        throw new IllegalStateException("no game is running");
    }

    /** The chunks of the world that are loaded now. */
    public List<TileLoader> getLoadedChunks() {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the world is still being loaded. */
    public boolean isLoading() {
        throw new IllegalStateException("no game is running");
    }

    public int getTickDelay() {
        throw new IllegalStateException("no game is running");
    }

    /** The game's own world object. */
    public Object value() {
        return handle;
    }

    public List<Object> getCollisions(Object entity, BoundingBox box) {
        throw new IllegalStateException("no game is running");
    }

    public List<Object> getCollisionBoxes(Object entity, BoundingBox box) {
        return this.getCollisions(entity, box);
    }

    public List<Object> getCollidingBoxes(Object entity, BoundingBox box) {
        return this.getCollisions(entity, box);
    }

    public List<Object> getLoadedObjects() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isMissing() {
        throw new IllegalStateException("no game is running");
    }

    public List<Object> getLoadedEntities() {
        return this.getLoadedObjects();
    }

    public List<Object> getPlayers() {
        throw new IllegalStateException("no game is running");
    }

    public Object handle() {
        return this.handle;
    }

    public List<Object> getEntitiesWithinBox(Entity2 except, BoundingBox box) {
        throw new IllegalStateException("no game is running");
    }

    public List<Object> getEntities() {
        return getLoadedEntities();
    }

    public boolean isNull() {
        return this.handle == null;
    }

    public boolean isEmpty() {
        return this.handle == null;
    }

    public boolean isLoaded() {
        throw new IllegalStateException("no game is running");
    }

    public Object rayTraceBlocks(Vec32 start, Vec32 end, boolean stopOnLiquid, boolean ignoreBlocksWithoutBox, boolean returnLastUncollidable, ValueHolder4 source) {
        throw new IllegalStateException("no game is running");
    }

    public BlockState getBlockState(int x, int y, int z) {
        throw new IllegalStateException("no game is running");
    }

    public BlockType2 getBlockAt(double x, double y, double z) {
        throw new IllegalStateException("no game is running");
    }

    /** The kind of ground (the biome) at the column of the position. */
    public BlockType2 getBlock(BlockPos pos) {
        throw new IllegalStateException("no game is running");
    }

    public TileLoader getChunk(int x, int z) {
        throw new IllegalStateException("no game is running");
    }

    /** The provider of the world's chunks. */
    public NativeWrapper getWrapper() {
        throw new IllegalStateException("no game is running");
    }
}
