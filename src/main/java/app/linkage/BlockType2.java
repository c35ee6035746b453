package app.linkage;

/** A kind of block of the game. */
public class BlockType2 extends LinkFlags {
    public BlockType2(Object handle) {
        super(handle);
    }

    public boolean isAir() { throw GameLinks.notRunning(); }

    /** The name the game shows for it. */
    public String getName() { throw GameLinks.notRunning(); }
}
