package app.linkage;

/** A {@link ConfigNode} read from a profile entry; it keeps the entry's name and binds to nothing of its own. */
public class ProfileNode extends ConfigNode {
    public ProfileNode(String name) {
        super(name);
    }

    @Override
    public ActiveBinding createStore() {
        return null;
    }
}
