/*
 * Each node is a point in a doubly linked chain with its own corner geometry. It stores the
 * averaged edge normal and whether the corner is reflex, and can test whether a direction falls
 * inside the corner's wedge. computeNormal must run after prev and next are set. It must also run
 * before isReflex, isInside, isAligned or dotNormal, which read the stored normal and cross.
 */
package app.linkage;

import java.io.Serializable;

class PathNode2 implements Serializable {
   protected double curvature;
   protected PathNode2 prev;
   protected Point2D position;
   /**
    * Half the 2D cross product of the incoming and outgoing unit edges; negative marks a reflex
    * corner.
    */
   protected double cross;
   protected PathNode2 next;
   protected double normalX;
   protected double normalY;

   private static RenderException unwrap(RenderException e) {
      return e;
   }

   public PathNode2(Point2D position) {
      this.position = position;
   }

   /**
    * Splices the node between this and its next; this.next must already be set.
    */
   public void insertAfter(PathNode2 node) {
      this.next.prev = node;
      node.prev = this;
      node.next = this.next;
      this.next = node;
   }

   /**
    * Tests the direction from this node to the other against this corner's wedge.
    */
   public boolean isAligned(PathNode2 other) {
      return this.isInside(other.position.x - this.position.x, other.position.y - this.position.y);
   }

   public boolean isReflex() {
      try {
         return this.cross < 0.0D;
      } catch (RenderException e) {
         throw unwrap(e);
      }
   }

   public void computeNormal() {
      // A neighbour sitting on this point is nudged away to avoid a zero-length edge
      try {
         if (this.prev.position.equals(this.position)) {
            // Moves this node's own position object in place, before any edge is measured.
            this.position.x += 0.01F;
         }
      } catch (RenderException e) {
         throw unwrap(e);
      }

      double dx = this.position.x - this.prev.position.x;
      double dy = this.position.y - this.prev.position.y;
      double length = this.distance(dx, dy);
      double inX = dx / length;
      double inY = dy / length;

      try {
         if (this.next.position.equals(this.position)) {
            this.position.y += 0.01F;
         }
      } catch (RenderException e) {
         throw unwrap(e);
      }

      dx = this.next.position.x - this.position.x;
      dy = this.next.position.y - this.position.y;
      length = this.distance(dx, dy);
      double outX = dx / length;
      double outY = dy / length;
      double perpX = -inY;
      double perpY = inX;

      try {
         // Average of the two edge normals; near zero when the path turns back on itself
         this.normalX = 0.5D * (perpX - outY);
         this.normalY = 0.5D * (perpY + outX);
         if (this.normalX * this.normalX + this.normalY * this.normalY < 1.0E-5D) {
            this.normalX = inX;
            this.normalY = outY;
            // A reversal is given cross 1, so it never counts as reflex.
            this.cross = 1.0D;
            if (inX * outX + inY * outY > 0.0D) {
               this.normalX = -inX;
               this.normalY = -inY;
            }
         } else {
            // In (1,0) and out (0,1) give normal (-0.5, 0.5) and cross 0.5, a left turn that is
            // not reflex.
            this.cross = this.normalX * outX + this.normalY * outY;
         }
      } catch (RenderException e) {
         throw unwrap(e);
      }
   }

   public void insertBefore(PathNode2 node) {
      this.prev.next = node;
      node.prev = this.prev;
      node.next = this;
      this.prev = node;
   }

   /**
    * Normal component toward the other point divided by its distance; the normal is not unit
    * length, and a point at the same position gives 0/0, which is NaN.
    */
   public double dotNormal(PathNode2 other) {
      double dx = other.position.x - this.position.x;
      double dy = other.position.y - this.position.y;
      double length = this.distance(dx, dy);
      return (this.normalX * dx + this.normalY * dy) / length;
   }

   /**
    * afterPrev and beforeNext test whether the direction lies left of, or on, the incoming and
    * outgoing edges; a convex corner needs both, a reflex one either.
    */
   public boolean isInside(double dx, double dy) {
      boolean afterPrev = (this.prev.position.y - this.position.y) * dx + (this.position.x - this.prev.position.x) * dy >= 0.0D;

      boolean beforeNext;
      try {
         beforeNext = (this.position.y - this.next.position.y) * dx + (this.next.position.x - this.position.x) * dy >= 0.0D;
      } catch (RenderException e) {
         throw unwrap(e);
      }

      try {
         return this.cross < 0.0D ? (afterPrev | beforeNext) != false : (afterPrev & beforeNext) != false;
      } catch (RenderException e) {
         throw unwrap(e);
      }
   }

   /**
    * Clears this node's links after joining its neighbours, so it must be reinserted before any
    * call that reads prev or next.
    */
   public void unlink() {
      this.prev.next = this.next;
      this.next.prev = this.prev;
      this.next = null;
      this.prev = null;
   }

   private double distance(double dx, double dy) {
      return Math.sqrt(dx * dx + dy * dy);
   }
}
