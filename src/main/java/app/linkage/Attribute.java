/*
 * Base of syntax tree nodes. Subclasses dispatch to a Visitor3 through accept and may expose up to
 * two child nodes. toString prints those children after the describe label, as in "<list a b>"; a
 * node with neither child prints just "<Name>".
 */
package app.linkage;

import java.io.Serializable;

/** A node of the source compiler's syntax tree. */
public abstract class Attribute implements Serializable {
    private static final long serialVersionUID = 1L;

    public Attribute getContent() {
        return null;
    }

    public Attribute getEnclosing() {
        return null;
    }

    public abstract void accept(Visitor3 visitor) throws CompileException;

    protected String describe() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(describe());
        Attribute content = getContent();
        Attribute enclosing = getEnclosing();
        if (content != null || enclosing != null) {
            // When only one child is set, the other prints as "null".
            sb.append(' ').append(content).append(' ').append(enclosing);
        }
        return sb.append('>').toString();
    }
}
