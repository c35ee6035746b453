/*
 * A TypeNode of kind 3 carrying a label; setLevel overwrites the inherited tag, and writeTo emits
 * tag and label before the attributes.
 */
package app.linkage;

import java.util.Map;

public class LabelledNode extends TypeNode
{
    public String label;

    public LabelledNode(int brand, String label) {
        super(brand);
        this.label = label;
    }

    public void setLevel(int level) {
        this.tag = level;
    }

    @Override
    public void writeTo(ClassWriter writer) {
        writer.visit(this.tag, this.label);
        writeAttributes(writer);
    }

    @Override
    public int getKind() {
        return 3;
    }

    @Override
    public TypeNode copy(Map<Symbol, Symbol> map) {
        // The new node takes tag and label; copyFrom brings over the rest.
        return new LabelledNode(tag, label).copyFrom(this);
    }
}
