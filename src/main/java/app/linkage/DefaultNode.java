package app.linkage;

/** A {@link ConfigNode} that names no item, so it binds to nothing. */
public class DefaultNode extends ConfigNode {
    public DefaultNode() {
        super("");
    }

    @Override
    public ActiveBinding createStore() {
        return null;
    }
}
