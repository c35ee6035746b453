package app.linkage;

/** A tile of the game's world. */
public class TileLoader extends LinkFlags {
    public TileLoader(Object handle) {
        super(handle);
    }

    /** The sections of the chunk, sixteen blocks high each. */
    public java.util.List<CharsHandle> getSections() {
        throw new IllegalStateException("no game is running");
    }

    public int getChunkX() {
        throw new IllegalStateException("no game is running");
    }

    public int getChunkZ() {
        throw new IllegalStateException("no game is running");
    }

    /** The kind of ground (the biome) at the column of the position. */
    public BlockType2 loadTile(int x, int z, NativeWrapper provider) {
        throw new IllegalStateException("no game is running");
    }
}
