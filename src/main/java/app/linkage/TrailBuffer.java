/*
 * Keeps a trail of position samples in three concurrent queues. Every added segment goes into live
 * and pending, and pending segments are copied into retired when the pending count passes the
 * configured trail length, when they age past it, or all at once. Only retireOldest removes
 * anything from pending; retireStale and retireAll leave it intact, and nothing here removes
 * segments from live or retired.
 */
package app.linkage;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class TrailBuffer {
   private final Queue<TrailSegment> pending;
   private final Queue<TrailSegment> retired;
   private final Queue<TrailSegment> live;
   private final int capacity;

   /**
    * Moves the oldest pending segment to retired; does nothing when pending is empty.
    */
   public void retireOldest() {
      TrailSegment trail = this.pending.poll();

      try {
         if (trail != null) {
            this.retired.add(trail);
         }

      } catch (RenderException e) {
         throw unwrap(e);
      }
   }

   static Queue pendingOf(TrailBuffer buffer) {
      return buffer.pending;
   }

   public Queue<TrailSegment> getLive() {
      return this.live;
   }

   public int getCapacity() {
      return this.capacity;
   }

   public void addSegment(double x, double y, double z, float yaw, float pitch) {
      // Each sample is stamped with this buffer's capacity value.
      TrailSegment segment = new TrailSegment(new PositionSample(this.capacity, x, y, z, yaw, pitch));

      try {
         this.live.add(segment);
         this.pending.add(segment);
         // Once pending holds more than the trail length, its head moves to retired; with a length
         // of 20, the 21st add retires the oldest segment.
         if (this.pending.size() > TrailSettings.getTrailLength()) {
            this.retireOldest();
         }

      } catch (RenderException e) {
         throw unwrap(e);
      }
   }

   public TrailBuffer(int capacity) {
      this.pending = new ConcurrentLinkedQueue();
      this.live = new ConcurrentLinkedQueue();
      this.retired = new ConcurrentLinkedQueue();
      this.capacity = capacity;
   }

   public void retireStale() {
      Iterator<TrailSegment> iterator = this.pending.iterator();

      while(iterator.hasNext()) {
         TrailSegment trail = iterator.next();
         // Example: a trail length of 20 gives a 1000 ms limit, so a segment stamped 1200 ms ago
         // is added to retired while staying in pending.
         long ageMs = System.currentTimeMillis() - TrailSegment.timestampOf(trail);

         try {
            // trail length is in ticks of 50 ms
            if (ageMs > TrailSettings.getTrailLength() * 50) {
               this.retired.add(trail);
            }
         } catch (RenderException e) {
            throw unwrap(e);
         }
      }

   }

   public void retireAll() {
      TrailSegment segment;
      for(Iterator<TrailSegment> iterator = this.pending.iterator(); iterator.hasNext(); this.retired.add(segment)) {
         segment = iterator.next();
      }

   }

   private static RenderException unwrap(RenderException e) {
      return e;
   }

   public Queue<TrailSegment> getRetired() {
      return this.retired;
   }
}
