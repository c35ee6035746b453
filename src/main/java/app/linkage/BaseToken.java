package app.linkage;

/** A list node of the syntax tree: a head attribute and the rest of the list. */
public class BaseToken extends Attribute {
    private static final long serialVersionUID = 1L;

    private Attribute attribute;
    private BaseToken parent;

    public BaseToken(Attribute attribute) {
        this(attribute, null);
    }

    public BaseToken(Attribute attribute, BaseToken parent) {
        this.attribute = attribute;
        this.parent = parent;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }

    public BaseToken getParent() {
        return parent;
    }

    @Override
    public Attribute getContent() {
        return attribute;
    }

    @Override
    public Attribute getEnclosing() {
        return parent;
    }

    /** Returns the list from its n-th element on, or null when it is shorter. */
    public BaseToken get(int n) {
        BaseToken list = this;
        while (n-- > 0 && list != null) {
            list = list.parent;
        }
        return list;
    }

    /** Appends value as a new last element of list and returns list. */
    public static BaseToken link(BaseToken list, Attribute value) {
        BaseToken last = list;
        while (last.parent != null) {
            last = last.parent;
        }
        last.parent = new BaseToken(value);
        return list;
    }

    @Override
    public void accept(Visitor3 visitor) throws CompileException {
        visitor.visit(this);
    }

    @Override
    protected String describe() {
        return "list";
    }
}
