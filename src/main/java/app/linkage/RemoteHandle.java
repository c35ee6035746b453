package app.linkage;

/** A sample of the game's world at one block. */
public class RemoteHandle extends LinkFlags {
    public RemoteHandle(Object handle) {
        super(handle);
    }
}
