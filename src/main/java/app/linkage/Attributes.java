package app.linkage;

/** A choice that is either a key (left) or an item (right); the other side is null. */
public class Attributes<L, R> extends KeyValuePair<L, R> {

    private Attributes(L key, R item) {
        super(key, item);
    }

    public static <L, R> Attributes<L, R> ofKey(L key) {
        return new Attributes<>(key, null);
    }

    public static <L, R> Attributes<L, R> ofItem(R item) {
        return new Attributes<>(null, item);
    }

    /** The choice when nothing is chosen: neither a key nor an item. */
    public static <L, R> Attributes<L, R> current() {
        return new Attributes<>(null, null);
    }

    public static <L, R> Attributes<L, R> fromItem(R item) {
        return ofItem(item);
    }
}
