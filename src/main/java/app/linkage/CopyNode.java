/*
 * Type node of kind 1 that carries one extra int, x, which write sends through the visitor
 * together with its tag.
 */
package app.linkage;

import java.util.Map;

public class CopyNode extends TypeNode {

    @Override
    public int getKind() {
        return 1;
    }

    @Override
    public TypeNode copy(Map<DataNode, DataNode> map) {
        // Copies tag and x, then copyFrom fills in the rest from this node; the map is not
        // consulted here.
        CopyNode result = new CopyNode(tag, x);
        return result.copyFrom(this);
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public CopyNode(int tag, int x) {
        super(tag);
        this.x = x;
    }

    @Override
    public void write(Visitor2 writer) {
        writer.visitInt(tag, x);
        writeCommon(writer);
    }

    public int x;
}
