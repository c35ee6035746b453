package app.linkage;

/** The initializer list of a new array, { a, b, ... }. */
public class Attachment extends BaseToken {
    private static final long serialVersionUID = 1L;

    public Attachment(Attribute first) {
        super(first);
    }

    @Override
    public void accept(Visitor3 visitor) throws CompileException {
        visitor.visit(this);
    }

    @Override
    protected String describe() {
        return "array";
    }
}
