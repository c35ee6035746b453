package app.linkage;

/** Stand-in for the game's tag data of an item stack: a list of tags, each with named values. There is no game here. */
public class ChildList2 {
    private final Object handle;

    public ChildList2(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public boolean hasChildren() {
        throw new IllegalStateException("no game is running");
    }

    public int getCount() {
        throw new IllegalStateException("no game is running");
    }

    public ChildList2 getChild(int index) {
        throw new IllegalStateException("no game is running");
    }

    public short getShort(String key) {
        throw new IllegalStateException("no game is running");
    }
}
