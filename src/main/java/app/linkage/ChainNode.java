package app.linkage;

/**
 * A node in a singly linked chain.
 * Each node holds a depth, its data and a reference to the next node.
 * <p>
 * 单向链表的节点，包含深度、节点数据和下一个节点的引用。
 *
 */
final class ChainNode {
    /**
     * Minimum depth value.
     * <p>节点的最小深度。</p>
     */
    static final int MIN_DEPTH = 0;
    
    /**
     * The data stored at this node.
     * <p>节点的数据。</p>
     */
    final NodeData value;
    
    /**
     * Maximum depth value.
     * <p>节点的最大深度。</p>
     */
    static final int MAX_DEPTH = Integer.MAX_VALUE;
    
    /**
     * The depth of this node in the chain.
     * <p>
     * 节点的深度。
     *
     */
    final int depth;
    
    /**
     * The next node in the chain. This field is not final and may be reassigned.
     * <p>
     * 指向下一个节点的指针。
     *
     */
    ChainNode next;
    
    /**
     * Constructs a new chain node with the specified depth, data, and next node.
     * <p>使用指定的深度、节点数据和下一个节点构造节点实例。</p>
     * 
     * @param depth The depth of this node
     * @param value The data stored in this node
     * @param next  The reference to the next node in the chain
     */
    ChainNode(int depth, NodeData value, ChainNode next) {
        // depth is stored without being checked against MIN_DEPTH or MAX_DEPTH. Only next can
        // change afterwards, so a node can be relinked while its depth and value stay fixed.
        this.depth = depth;
        this.value = value;
        this.next = next;
    }
}
