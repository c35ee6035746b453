package app.linkage;

/** Stand-in for one texture unit of the game's GL state: the texture bound on it. There is no game here to hold it. */
public class IndexHolder extends LinkFlags {
    public IndexHolder(Object handle) {
        super(handle);
    }

    public int getIndex() {
        throw new IllegalStateException("no game is running");
    }

    public void setIndex(int index) {
        throw new IllegalStateException("no game is running");
    }
}
