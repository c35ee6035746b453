/*
 * Tree node built on Base that adds child links, a depth and an owning Attributes2 parent, plus a
 * class-wide enabled switch. getIncoming walks the Link chain from firstLink, and appendDetails
 * extends Base's text form with the weights of the children array.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class Node extends Base {
    static {
        if (Node.isEnabled()) {
            setEnabled(true);
        }
    }
    public Object userData = null;
    Node[] children;
    int depth;
    
    /**
     * Declared after the static block, so this initializer runs later and the flag is false once
     * class loading ends.
     */
    private static boolean enabled = false;
    Attributes2 parent;

    public static boolean isEnabled() {
        return Node.enabled;
    }

    public static void setEnabled(final boolean enabled) {
        Node.enabled = enabled;
    }

    public static boolean isDisabled() {
        return !isEnabled();
    }

    /**
     * The id indexes the nodes array directly and the entry is cast to Node, so the id must be in
     * range and must point at a Node.
     */
    public Node getNode(final int id) {
        return (Node)this.nodes[id];
    }

    public Node getChild(final int index) {
        return this.children[index];
    }

    public int getDepth() {
        return this.depth;
    }

    public int getWeight() {
        return this.weight;
    }

    public int getOrder() {
        return this.order;
    }

    public int getLevel() {
        return this.level;
    }

    Base[] getNodes() {
        return this.nodes;
    }

    /**
     * Counts the nodes array rather than children; a null array gives zero.
     */
    public int getChildCount() {
        return (this.nodes == null) ? 0 : this.nodes.length;
    }

    /**
     * Follows next until null, so the array keeps chain order and is empty when firstLink is null.
     */
    public TypeReference[] getIncoming() {
        final List<TypeReference> refs = new ArrayList<TypeReference>();
        Link link = this.firstLink;
        while (link != null) {
            refs.add(new TypeReference(link));
            link = link.next;
        }
        return refs.toArray(new TypeReference[refs.size()]);
    }

    Node(final int id, final Attributes2 parent) {
        super(id);
        this.parent = parent;
    }

    @Override
    protected void appendDetails(final StringBuilder sb) {
        super.appendDetails(sb);
        sb.append(", incoming{");
        // Needs a non-null children array; each child's weight is followed by a comma and a space
        // inside the braces.
        for (int i = 0; i < this.children.length; ++i) {
            sb.append(this.getChild(i).weight).append(", ");
        }
        sb.append('}');
    }
}
