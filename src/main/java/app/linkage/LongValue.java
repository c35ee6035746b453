/*
 * An integer literal node of the syntax tree that holds a long value.
 */
package app.linkage;

/** An integer literal of the syntax tree. */
public class LongValue extends Attribute {
    private static final long serialVersionUID = 1L;

    protected long value;

    public LongValue(long value) {
        this.value = value;
    }

    @Override
    public void accept(Visitor3 visitor) throws CompileException {
        // Double dispatch: the visitor's visit overload for LongValue does the work.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
