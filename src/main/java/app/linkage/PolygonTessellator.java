/*
 * Triangulates a polygon with holes by clipping ears. addPoint fills the outer ring (the sentinel)
 * until addLoop pushes a hole ring onto activeHead; after that, points go to the newest hole.
 * computeTriangles runs triangulate, which bridges holes into the outer ring, clips triangles into
 * a null-terminated array and appends them to triangles for triangleCount and getVertex. Nodes and
 * Edge objects are reused through free lists.
 */
package app.linkage;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class PolygonTessellator implements Tessellator { // 多边形三角化实现类
    /**
     * Outer ring; it receives every hole that can be bridged, and ear clipping consumes it.
     */
    protected Edge sentinel; // 哨兵边
    protected Edge activeHead; // 活动边链表头
    private static final double EPSILON = 1.0e-5; // 误差容限
    private Edge freeEdges; // 空闲边链表
    private PathNode2 freeVertices; // 空闲顶点链表
    /**
     * Holds the accumulated corners, three per triangle, across all computeTriangles calls; reset
     * does not empty it.
     */
    private List triangles = new ArrayList(); // 三角形列表

    public PolygonTessellator() { // 构造函数
        sentinel = allocEdge(); // 分配哨兵边
    }

    private static RenderException rethrow(RenderException m) { // 重新抛出异常
        return m;
    }

    /**
     * Reuses the head of the free vertex list, clearing its links and setting the new position; a
     * fresh node is built only when the list is empty.
     */
    private PathNode2 allocVertex(Point2D vertex) { // 分配新顶点
        PathNode2 sub = freeVertices;
        try {
            if (sub != null) { // 检查空闲顶点
                freeVertices = sub.next; // 更新空闲链表
                sub.next = null;
                sub.prev = null;
                sub.position = vertex; // 设置顶点坐标

                return sub; // 返回新分配的顶点
            }
        } catch (RenderException m) { // 捕获异常
            throw rethrow(m);
        }
        return new PathNode2(vertex); // 创建新顶点
    }

    private Edge allocEdge() { // 分配新边
        Edge c = freeEdges;
        try {
            if (c != null) { // 检查空闲边
                freeEdges = c.next; // 更新空闲链表
                c.next = null; // 清空边的后继

                return c; // 返回新分配的边
            }
        } catch (RenderException m) { // 捕获异常
            throw rethrow(m);
        }
        return new Edge(this); // 创建新边
    }

    /**
     * Returns the old next so callers can pop a stack, as in activeHead = releaseEdge(activeHead);
     * clear recycles any ring still attached.
     */
    private Edge releaseEdge(Edge edge) { // 释放边
        Edge next = edge.next; // 获取下一个边
        edge.clear(); // 清空边的内容
        edge.next = freeEdges; // 将边加入空闲链表
        freeEdges = edge;

        return next; // 返回下一个边
    }

    /**
     * Points the node before vertex at the old free list, so the whole ring, starting at vertex,
     * joins the free list in one step.
     */
    private void recycleVertex(PathNode2 vertex) { // 回收顶点
        vertex.prev.next = freeVertices; // 将顶点加入空闲链表
        vertex.prev = null;
        freeVertices = vertex;
    }

    private void pushVertex(PathNode2 vertex) { // 将顶点推入空闲链表
        vertex.next = freeVertices; // 更新空闲链表
        freeVertices = vertex;
    }

    private void insertVertex(Point2D vertex) { // 插入顶点
        if (activeHead == null) {
            PathNode2 newNode = allocVertex(vertex); // 分配新顶点
            sentinel.addVertex(newNode); // 将顶点添加到哨兵边
        } else {
            PathNode2 newNode = allocVertex(vertex); // 分配新顶点
            activeHead.addVertex(newNode); // 将顶点添加到活动边
        }
    }

    /**
     * Recomputes every node's cross value, merges each hole into the outer ring through a bridge,
     * then clips ears into result, growing the array if needed and ending the output with null.
     */
    private Point2D[] triangulate(Point2D[] result) { // 三角化多边形

        sentinel.update(); // 更新哨兵边
        Edge edge = activeHead; // 获取活动边链表头
        while (edge != null) {
            edge.update(); // 更新每个边
            edge = edge.next; // 移动到下一个边
        }

        while (activeHead != null) { // 主循环，直到活动边链表为空
            // Looks for a hole vertex with cross <= 0 and an outer vertex that pass each other's
            // isAligned test. The segment joining them must cross no side of the outer ring or of
            // any hole.
            PathNode2 cur = activeHead.vertex; // 获取当前顶点
            scan:
            do {
                if (cur.cross <= 0.0) { // 检查是否为凹顶点
                    PathNode2 next = sentinel.vertex; // 获取下一个顶点
                    search:
                    do {
                        if (cur.isAligned(next)) { // 检查是否对齐
                            try {
                                if (!(next.isAligned(cur))) { // 如果不对齐则跳过
                                    continue;
                                } else if (sentinel.spans(cur.position, next.position)) { // 检查边是否跨越
                                    continue;
                                }
                            } catch (RenderException m) { // 捕获异常
                                throw rethrow(m);
                            }
                            Edge edge1 = activeHead; // 获取活动边链表头
                            do {
                                // Any crossing rejects this outer vertex; continue search moves on
                                // to the next one.
                                if (edge1.spans(cur.position, next.position)) { // 检查边是否与当前顶点跨越
                                    continue search;
                                }

                            } while ((edge1 = edge1.next) != null); // 移动到下一个边

                            // The bridge duplicates both endpoints. next now leads to cur and
                            // around the hole. The hole node that preceded cur reaches the copy of
                            // cur, which leads to the copy of next and back onto the outer ring.
                            PathNode2 newVertex = allocVertex(next.position); // 分配新顶点
                            next.insertAfter(newVertex); // 将新顶点插入到链表中

                            PathNode2 newVertex2 = allocVertex(cur.position); // 分配第二个新顶点
                            cur.insertBefore(newVertex2); // 将第二个新顶点插入到链表中

                            next.next = cur; // 更新下一个顶点的后继
                            cur.prev = next;
                            newVertex2.next = newVertex; // 更新新顶点的后继
                            newVertex.prev = newVertex2;

                            next.computeNormal(); // 计算法线
                            cur.computeNormal();

                            newVertex.computeNormal(); // 计算新顶点法线
                            newVertex2.computeNormal();

                            // Nulling the hole's ring first stops releaseEdge from recycling nodes
                            // that now belong to the outer ring.
                            activeHead.vertex = null; // 将活动边链表头的顶点置为空
                            break scan; // 跳出外层循环
                        }
                    } while ((next = next.next) != sentinel.vertex); // 移动到下一个顶点
                }

            } while ((cur = cur.next) != activeHead.vertex); // 移动到下一个顶点

            // A hole with no valid bridge reaches this point with its ring intact, and that ring
            // is recycled, so it adds no triangles.
            activeHead = releaseEdge(activeHead); // 释放活动边链表头
        }

        // Each clip removes one vertex and emits three corners, so n vertices give at most n-2
        // triangles: for n = 4 that is 6 slots plus 1 for the null end, 7.
        int triSize = (sentinel.count() - 2) * 3 + 1; // 计算三角形顶点数量
        if (result.length < triSize) { // 如果当前结果数组不够大
            result = (Point2D[]) Array.newInstance(result.getClass().getComponentType(), triSize); // 重新分配数组
        }
        final Point2D NULL_TRI = null; // 定义空三角形标识
        int idx = 0;
        while (true) {
            PathNode2 node = sentinel.vertex; // 获取哨兵顶点
            try {
                // Stops when two or fewer vertices remain: for one node, next and prev are itself;
                // for two, they are the same other node.
                if ((node == null) || (node.next == node.prev)) { // 检查顶点链表是否已结束
                    result[idx] = NULL_TRI; // 标记三角形结束
                    sentinel.clear(); // 清除哨兵边
                    return result; // 返回结果数组
                }

            } catch (RenderException m) { // 捕获异常
                throw rethrow(m);
            }
            do {
                // An ear is a node with positive cross. Unless only three vertices remain, its
                // neighbours must pass each other's isAligned test. In every case, the diagonal
                // between them must cross no outer side.
                if (node.cross > 0.0) { // 检查是否为凸顶点
                    PathNode2 leftNode = node.prev; // 获取左顶点
                    PathNode2 rightNode = node.next; // 获取右顶点
                    try {
                        if ((rightNode.next != leftNode) // 非最后三个顶点时
                                && (!leftNode.isAligned(rightNode) || !rightNode.isAligned(leftNode))) { // 检查顶点是否对齐
                            continue;
                        } else if (sentinel.spans(leftNode.position, rightNode.position)) { // 检查边是否跨越
                            continue;
                        }
                    } catch (RenderException m) { // 捕获异常
                        throw rethrow(m);
                    }
                    // 添加三角形到结果数组
                    result[idx++] = node.position;
                    result[idx++] = rightNode.position;
                    result[idx++] = leftNode.position;

                    break;
                }
            } while ((node = node.next) != sentinel.vertex); // 移动到下一个顶点

            PathNode2 p = node.prev; // 获取前驱顶点
            PathNode2 n = node.next; // 获取后继顶点

            // Moving the ring start to the predecessor keeps sentinel.vertex on a node that stays
            // after node is unlinked.
            sentinel.vertex = p; // 更新哨兵顶点

            node.unlink(); // 解链顶点
            pushVertex(node); // 将顶点推回空闲链表

            // Both neighbours' angles change when node goes, so their cross values are recomputed
            // before the next search.
            n.computeNormal(); // 计算法线
            p.computeNormal(); // 计算新法线
        }
    }

    @Override
    public int triangleCount() { // 返回三角形数量
        return triangles.size() / 3; // 返回三角形顶点数量的三分之一
    }

    @Override
    public void addLoop() { // 添加一个新的边环
        Edge loop = allocEdge(); // 分配新边
        loop.next = activeHead; // 将新边加入到活动边链表
        activeHead = loop;
    }

    @Override
    public void addPoint(float x, float y) { // 添加一个点
        insertVertex( // 插入顶点
                new Point2D(x, y));
    }

    @Override
    public boolean computeTriangles() { // 计算三角形
        Point2D[] result = new Point2D[0]; // 创建结果数组
        result = triangulate(result); // 三角化

        try {
            for (int i = 0; i < result.length; ++i) {
                if (result[i] == null) { // 检查是否到达结束
                    break;
                }
                triangles.add(result[i]); // 添加三角形顶点
            }
        } catch (RenderException m) { // 捕获异常
            throw rethrow(m);
        }
        return true;
    }

    @Override
    public float[] getVertex(int triangleIndex, int vertexIndex) { // 获取顶点坐标
        // Corners are stored flat, so triangle 2, corner 1 is element 7.
        Point2D p = (Point2D) triangles.get(triangleIndex * 3 + vertexIndex); // 获取指定顶点
        return new float[] { p.x, p.y }; // 返回顶点坐标
    }

    /**
     * Returns every hole Edge and the outer ring's nodes to the free lists; triangles is left as
     * it is.
     */
    public void reset() { // 重置三角形计算器
        try {
            while (activeHead != null) { // 释放所有边
                activeHead = releaseEdge(activeHead);
            }
        } catch (RenderException m) { // 捕获异常
            throw rethrow(m);
        }
        sentinel.clear(); // 清除哨兵边
        activeHead = null; // 清空活动边链表头
    }

    static void recycle(PolygonTessellator tessellator, PathNode2 vertex) { // 回收顶点
        tessellator.recycleVertex(vertex); // 调用回收方法
    }

    /** One ring of vertices: the outer outline (the sentinel) or a hole. */
    static class Edge {
        private final PolygonTessellator owner;
        Edge next;
        PathNode2 vertex;

        Edge(PolygonTessellator owner) {
            this.owner = owner;
        }

        /**
         * The first node forms a one-node ring linked to itself; later nodes go through
         * insertBefore on that first node.
         */
        void addVertex(PathNode2 node) {
            if (vertex == null) {
                vertex = node;
                node.next = node;
                node.prev = node;
            } else {
                vertex.insertBefore(node);
            }
        }

        void update() {
            PathNode2 node = vertex;
            if (node == null) {
                return;
            }
            do {
                node.computeNormal();
            } while ((node = node.next) != vertex);
        }

        int count() {
            int count = 0;
            PathNode2 node = vertex;
            if (node != null) {
                do {
                    count++;
                } while ((node = node.next) != vertex);
            }
            return count;
        }

        /** True when the segment a-b properly crosses a side of this ring that does not end at a or b. */
        boolean spans(Point2D a, Point2D b) {
            PathNode2 node = vertex;
            if (node == null) {
                return false;
            }
            do {
                Point2D p = node.position;
                Point2D q = node.next.position;
                // Sides that share an endpoint with a or b are skipped, and both side products
                // must be strictly negative, so touching or collinear contact does not count.
                if (!p.equals(a) && !p.equals(b) && !q.equals(a) && !q.equals(b)
                        && side(a, b, p) * side(a, b, q) < 0 && side(p, q, a) * side(p, q, b) < 0) {
                    return true;
                }
            } while ((node = node.next) != vertex);
            return false;
        }

        /**
         * Cross product of to-from and point-from: from (0,0), to (1,0) and point (0,1) give 1*1 -
         * 0*0 = 1. The sign tells the side, and 0 means collinear.
         */
        private static double side(Point2D from, Point2D to, Point2D point) {
            return (double) (to.x - from.x) * (point.y - from.y) - (double) (to.y - from.y) * (point.x - from.x);
        }

        void clear() {
            if (vertex != null) {
                PolygonTessellator.recycle(owner, vertex);
                vertex = null;
            }
        }
    }
}
