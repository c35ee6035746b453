package app.linkage;

/** The links to two fields of a game class; TypeMapping hands out the subclass that binds them. */
public abstract class LinkedAccessor extends BaseLink {
    protected FieldAccessor listReader;
    protected FieldAccessor cReader;

    protected LinkedAccessor() {
        super(Constants.LINKED_ACCESSOR);
    }
}
