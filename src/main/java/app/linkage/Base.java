package app.linkage;

/** A basic block of a method's code: where it starts, its length, and the blocks it leads to. */
public class Base {
    Base[] nodes;
    int order;
    int weight;
    int level;
    Link firstLink;

    Base(int order) {
        this.order = order;
    }

    protected void appendDetails(StringBuilder sb) {
        sb.append("pos=").append(order).append(", len=").append(weight).append(", in=").append(level)
                .append(", exit{");
        if (nodes != null) {
            for (Base node : nodes) {
                sb.append(node.order).append(", ");
            }
        }
        sb.append('}');
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
        appendDetails(sb);
        return sb.append(']').toString();
    }
}
