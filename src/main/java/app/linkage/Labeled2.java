package app.linkage;

import java.util.Map;

public class Labeled2 extends TypeNode {

    public int number;

    public String label;

    public Labeled2(String label, int number) {
        super(197);
        this.label = label;
        this.number = number;
    }

    @Override
    public int getKind() {
        return 13;
    }

    @Override
    public TypeNode copy(Map<DataNode, DataNode> cache) {
        return new Labeled2(this.label, this.number).copyFrom(this);
    }

    @Override
    public void write(Visitor2 out) {
        out.visitLabeled(this.label, this.number);
        writeExtras(out);
    }
}
