/*
 * Keeps an item list sorted: flush orders entries with a ScoreComparator, renumbers each entry to
 * its new position, then writes the list to the ClassWriter when one is set.
 */
package app.linkage;

import java.util.Collections;

public class SortedItemList extends ItemList {
   public SortedItemList(ClassWriter writer, int flags, String name, String value, String extra, String[] items) {
      this(589824, writer, flags, name, value, extra, items);
      // Subclasses must go through the protected constructor.
      if(this.getClass() != SortedItemList.class) {
         throw new IllegalStateException();
      }
   }

   @Override
   public void flush() {
      // Sorting must come first so that the indices set next follow the final order; three sorted
      // entries become 0, 1 and 2.
      Collections.sort(this.entries, new ScoreComparator(this));
      int index = 0;

      // Renumber the entries in their sorted order.
      try {
         while(index < this.entries.size()) {
            this.entries.get(index).setIndex(index);
            ++index;
         }
      } catch (IllegalStateException e) {
         throw passThrough(e);
      }

      try {
         // With no writer, the sorted and renumbered list stays in memory only.
         if(this.writer != null) {
            this.writeTo(this.writer);
         }
      } catch (IllegalStateException e) {
         throw passThrough(e);
      }
   }

   /**
    * Returns the exception unchanged so callers can write throw passThrough(e).
    */
   private static IllegalStateException passThrough(IllegalStateException e) {
      return e;
   }

   protected SortedItemList(int level, ClassWriter writer, int flags, String name, String value, String extra, String[] items) {
      super(level, flags, name, value, extra, items);
      // The writer is set only here, so the public constructor's writer reaches flush through this
      // call.
      this.writer = writer;
   }
}
