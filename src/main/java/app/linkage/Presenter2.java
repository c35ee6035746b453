package app.linkage;

/** A key bind setting, shown as a button that edits its keys. */
public class Presenter2 extends ConfigNode2 {
    public Presenter2(Object owner, String path, IntegerListTask keys) {
        super(owner, path, keys);
    }

    public ItemSet getItemSet() {
        return getCurrent();
    }
}
