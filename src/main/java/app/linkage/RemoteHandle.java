package app.linkage;

/** A sample of the game's world at one block. */
public class RemoteHandle extends LinkFlags {
    public RemoteHandle(Object handle) {
        super(handle);
    }

    /** The game's number of the block of the sample. */
    public static int blockId(RemoteHandle sample) {
        throw GameLinks.notRunning();
    }

    public int metadata(int x, int y, int z) {
        throw GameLinks.notRunning();
    }

    /** The state as the block shows it at the position, with its neighbours taken into account. */
    public RemoteHandle actualState(BodyHandle world, PackedPosition pos, MapLookup state) {
        throw GameLinks.notRunning();
    }

    public BlockType2 block() {
        throw GameLinks.notRunning();
    }
}
