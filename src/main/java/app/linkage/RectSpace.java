/*
 * An axis-aligned rectangle that acts as a node in a graph of adjacent spaces. connect() places a
 * Marker3 link at the midpoint of each shared edge. Routing takes three phases: call resetCost on
 * every space, then propagateCost from one space spreads summed link costs outward, and then
 * routeTo walks from space to space toward lower costs. union, overlaps and alignsWith test and
 * merge touching rectangles. A static three-int scratch array is shared by all instances.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.HashMap;

public class RectSpace {
    private float left;
    private float top;
    private float width;
    private float height;
    /**
     * Maps each neighbor to its link marker, and routeTo checks only its size. A second marker for
     * the same neighbor replaces this entry, but both markers stay in links.
     */
    private HashMap neighbors;
    /**
     * Markers in the order they were connected; getLink, getLinkCount, propagateCost and routeTo
     * all read this list.
     */
    private ArrayList links;
    /**
     * Defaults to 0 until resetCost sets it to Float.MAX_VALUE.
     */
    private float cost;
    private static int[] scratch;

    // Returns the exception unchanged so callers can rethrow it.
    private static RenderException wrapException(RenderException e) {
        return e;
    }

    public static int[] getScratch() {
        return RectSpace.scratch;
    }

    static {
        // Allocates the array only when none is set yet; setScratch can replace it later.
        if(RectSpace.getScratch() == null) {
            RectSpace.setScratch(new int[3]);
        }
    }

    public RectSpace(float left, float top, float width, float height) {
        this.neighbors = new HashMap();
        this.links = new ArrayList();
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public float getCost() {
        return this.cost;
    }

    /**
     * Must run on every space before propagateCost, since with the default cost of 0 any
     * non-negative incoming cost stops propagation at once.
     */
    public void resetCost() {
        this.cost = Float.MAX_VALUE;
    }

    /**
     * Relaxes costs depth-first. A space keeps the incoming cost only when it is lower than its
     * own, then passes cost plus link.distanceSquared(lx, ly) to each link owner. For example, a
     * space at cost 5 ignores a call carrying 7.
     */
    public void propagateCost(RectSpace target, float lx, float ly, float cost) {
        try {
            if(cost >= this.cost) {
                return;
            }

            this.cost = cost;
            // The target records its cost but does not expand further, so the search stops there.
            if(this == target) {
                return;
            }

            int index = 0;
            while(index < this.getLinkCount()) {
                Marker3 link = this.getLink(index);
                link.getOwner().propagateCost(target, link.getPosX(), link.getPosY(), cost + link.distanceSquared(lx, ly));
                ++index;
            }
        }
        catch(RenderException v0) {
            throw RectSpace.wrapException(v0);
        }
    }

    /**
     * Greedy descent that appends the chosen link to path and recurses from its owner until that
     * owner is target. A space with no neighbors returns false.
     */
    public boolean routeTo(RectSpace target, Path2 path) {
        try {
            if(this == target) {
                return true;
            }

            if(this.neighbors.size() == 0) {
                return false;
            }

            // Follow the link whose owner has the lowest cost.
            Marker3 lastLink = null;
            int index = 0;
            while(index < this.getLinkCount()) {
                Marker3 link = this.getLink(index);
                // The strict < keeps the earliest link when costs tie.
                if((lastLink == null) || (link.getOwner().getCost() < lastLink.getOwner().getCost())) {
                    lastLink = link;
                }

                ++index;
            }

            path.add(lastLink);
            return lastLink.getOwner().routeTo(target, path);
        }
        catch(RenderException v0) {
            throw RectSpace.wrapException(v0);
        }
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    /**
     * Treats the two spaces as adjacent. With equal left edges they stack, so this width is kept
     * and the heights are summed. Otherwise this height is kept and the widths are summed. For
     * example, (0,0,2,3) with (0,3,2,4) gives (0,0,2,7).
     */
    public RectSpace union(RectSpace that) {
        float minX = Math.min(this.left, that.left);
        float minY = Math.min(this.top, that.top);
        float width = this.width + that.width;
        float height = this.height + that.height;
        if(this.left == that.left) {
            width = this.width;
        } else {
            height = this.height;
        }

        return new RectSpace(minX, minY, width, height);
    }

    @Override
    public String toString() {
        return "[Space " + this.left + "," + this.top + " " + this.width + "," + this.height + "]";
    }

    /**
     * Compares exactly, so edges must be equal float values to count as shared.
     */
    private boolean sameCoord(float first, float second) {
        return first == second;
    }

    /**
     * Adds a one-way link, so the neighbor needs its own connect call to link back. A neighbor
     * touching only at a corner passes both edge tests and gets two markers.
     */
    public void connect(RectSpace neighbor) {
        float x;
        float y;
        float start;
        Marker3 mark;

        try {
            // Shared vertical edge: link at the middle of the common span.
            if((this.sameCoord(this.left, neighbor.left + neighbor.width)) || (this.sameCoord(this.left + this.width, neighbor.left))) {
                x = this.left;
                // x starts at this left edge and moves to this right edge when the neighbor lies
                // to the right.
                if(this.left + this.width == neighbor.left) {
                    x = this.left + this.width;
                }

                start = Math.max(this.top, neighbor.top);
                // For example, tops 0 and 2 with bottoms 10 and 6 give start 2 and y = 2 + (6 - 2)
                // / 2 = 4.
                y = start + (Math.min(this.top + this.height, neighbor.top + neighbor.height) - start) / 2;
                mark = new Marker3(x, y, neighbor);
                this.neighbors.put(neighbor, mark);
                this.links.add(mark);
            }

            // Shared horizontal edge: link at the middle of the common span.
            if((this.sameCoord(this.top, neighbor.top + neighbor.height)) || (this.sameCoord(this.top + this.height, neighbor.top))) {
                y = this.top;
                if(this.top + this.height == neighbor.top) {
                    y = this.top + this.height;
                }

                start = Math.max(this.left, neighbor.left);
                x = start + (Math.min(this.left + this.width, neighbor.left + neighbor.width) - start) / 2;
                mark = new Marker3(x, y, neighbor);
                this.neighbors.put(neighbor, mark);
                this.links.add(mark);
            }
        }
        catch(RenderException v0) {
            throw RectSpace.wrapException(v0);
        }
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    public boolean contains(float rctL, float rctT) {
        return !(rctL < this.left) && (rctL < this.left + this.width) && (rctT >= this.top) && (rctT < this.top + this.height) ? true : false;
    }

    /**
     * True when the spaces lie on a shared edge line and their spans along it overlap or touch,
     * with end points included.
     */
    public boolean overlaps(RectSpace rct) {
        try {
            if((this.sameCoord(this.left, rct.left + rct.width)) || (this.sameCoord(this.left + this.width, rct.left))) {
                if(((this.top >= rct.top) && (this.top <= rct.top + rct.height)) || ((this.top + this.height >= rct.top) && (this.top + this.height <= rct.top + rct.height)) || ((rct.top >= this.top) && (rct.top <= this.top + this.height)) || ((rct.top + rct.height >= this.top) && (rct.top + rct.height <= this.top + this.height))) {
                    return true;
                }
            }

            if((this.sameCoord(this.top, rct.top + rct.height)) || (this.sameCoord(this.top + this.height, rct.top))) {
                // Returns false only when none of the four endpoint containment tests holds.
                if((!(this.left >= rct.left) || !(this.left <= rct.left + rct.width)) && (!(this.left + this.width >= rct.left) || !(this.left + this.width <= rct.left + rct.width)) && (!(rct.left >= this.left) || !(rct.left <= this.left + this.width)) && (!(rct.left + rct.width >= this.left) || !(rct.left + rct.width <= this.left + this.width))) {
                    return false;
                }

                return true;
            }

            return false;
        }
        catch(RenderException v0) {
            throw RectSpace.wrapException(v0);
        }
    }

    /**
     * True when the spaces touch along an edge and match in left and width, or in top and height.
     * These are the two cases union joins into one rectangle.
     */
    public boolean alignsWith(RectSpace rct) {
        try {
            return !this.overlaps(rct) ? false : this.left == rct.left && this.width == rct.width ? true : this.top == rct.top && this.height == rct.height ? true : false;
        }
        catch(RenderException v0) {
            throw RectSpace.wrapException(v0);
        }
    }

    public int getLinkCount() {
        return this.links.size();
    }

    public Marker3 getLink(int index) {
        return (Marker3) this.links.get(index);
    }

    public float getLeft() {
        return this.left;
    }

    public float getTop() {
        return this.top;
    }

    /**
     * Replaces the array shared by all instances, and getScratch returns whatever was set last,
     * including null.
     */
    public static void setScratch(int[] scratch) {
        RectSpace.scratch = scratch;
    }
}
