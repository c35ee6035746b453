/*
 * A syntax-tree leaf that holds one name string and returns it both as its text and as its string
 * form. A visitor receives it through accept.
 */
package app.linkage;

/** A name or symbol leaf of the syntax tree. */
public class TextNode extends Attribute {
    private static final long serialVersionUID = 1L;

    protected String name;

    public TextNode(String name) {
        this.name = name;
    }

    public String getText() {
        return name;
    }

    @Override
    public void accept(Visitor3 visitor) throws CompileException {
        // Because this has the static type TextNode, the call picks the visitor's most specific
        // visit overload for this node.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
