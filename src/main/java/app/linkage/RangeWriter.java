/*
 * Extends ByteSink's range walk: for a last chunk whose length reaches limit, it visits each
 * position itself and inserts one pending write when the index reaches limit. Depending on mode,
 * flushPending writes mode with either the stored value or zero.
 */
package app.linkage;

class RangeWriter extends ByteSink {
   private int limit;
   private int mode;
   private int value;

   private static HookException passThrough(HookException thrown) {
      return thrown;
   }

   @Override
   public int walkRange(int flags, int previous, int length, boolean lastChunk) {
      try {
         // Non-final chunks, and chunks shorter than limit, are left to the superclass.
         if (!lastChunk || length < this.limit) {
            return super.walkRange(flags, previous, length, lastChunk);
         }

         this.buffer.resize(length + 1);
         int result = flags;
         int i = 0;

         while(true) {
            if (i >= length) {
               // When length equals limit, the loop never sees i == limit, so the flush happens
               // after it. With limit 4 and length 4, the flush follows positions 0 to 3; with
               // length 6, it comes before position 4.
               if (length == this.limit) {
                  this.flushPending();
               }

               return result;
            }

            if (i == this.limit) {
               this.flushPending();
            }

            result = this.visitInstruction(i, result);
            ++i;
         }
      } catch (HookException thrown) {
         throw passThrough(thrown);
      }
   }

   /**
    * Modes 7 and 8 write the stored value; any other mode is written with 0.
    */
   private void flushPending() {
      try {
         if (this.mode == 7) {
            this.buffer.write(7, this.value);
            return;
         }
      } catch (HookException thrown) {
         throw passThrough(thrown);
      }

      try {
         if (this.mode == 8) {
            this.buffer.write(8, this.value);
            return;
         }
      } catch (HookException thrown) {
         throw passThrough(thrown);
      }

      this.buffer.write(this.mode, 0);
   }

   RangeWriter(Context5 context, int limit, int mode, int value) {
      super(context);
      this.limit = limit;
      this.mode = mode;
      this.value = value;
   }
}
