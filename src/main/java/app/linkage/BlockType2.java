package app.linkage;

/** A kind of block of the game. */
public class BlockType2 extends LinkFlags {
    public BlockType2(Object handle) {
        super(handle);
    }

    public boolean isAir() { throw GameLinks.notRunning(); }

    /** The name the game shows for it. */
    public String getName() { throw GameLinks.notRunning(); }

    /** The game's number of the block. */
    public int id() { throw GameLinks.notRunning(); }

    /** Whether the block can't be aimed at. */
    public boolean isInvalid() { throw GameLinks.notRunning(); }

    /** The block's outline at the position, in the world. */
    public BoundingBox offset(World world, int x, int y, int z) { throw GameLinks.notRunning(); }

    public BoundingBox createResult(BodyHandle world, PackedPosition pos) { throw GameLinks.notRunning(); }

    public BoundingBox createTriple(MapLookup state, BodyHandle world, PackedPosition pos) { throw GameLinks.notRunning(); }
}
