package app.linkage;

/** A setting that can hold child settings; a child is suppressed while its parent does not apply. */
public abstract class ContainerNode<V, S extends ContainerNode<V, S>> extends ConfigItem<V, S> {
    protected ContainerNode(Object source, String name, V value) {
        super(source, name, value);
    }

    public boolean isSuppressed() {
        ConfigItem<?, ?> parent = getParent();
        return parent != null && !parent.isTerminal();
    }
}
