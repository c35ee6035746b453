/*
 * Filters items by their lore lines. A handle with an empty value never passes, and otherwise the
 * filter passes as soon as any one of the handle's names matches the stored values under the
 * current match mode. copy and clone both build a new filter from the same values and match mode.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.util.List;

public class LoreFilter extends ValueFilter {
   public LoreFilter() {
   }
   public LoreFilter(List values, MatchMode matchMode) {
      super(values, matchMode);
   }
   public LoreFilter(JsonObject obj) {
      super(obj);
   }
   @Override
   public LoreFilter copy() {
      return this.clone();
   }
   @Override
   public LoreFilter clone() {
      // Passes the list returned by getValues to the new filter along with the match mode.
      return new LoreFilter(this.getValues(), this.getMatchMode());
   }
   @Override
   public ItemCategory getType() {
      return ItemCategory.LORE;
   }
   @Override
   public boolean accepts(ValueHandle handle) {
      try {
         // An empty value fails the filter before any names are read.
         if (handle.isEmptyValue()) {
            try {
               return false;
            } catch (RenderException e) {
               throw unwrap4(e);
            }
         }
      } catch (RenderException e) {
         throw unwrap4(e);
      }

      for (String name : handle.getNames()) {
         try {
            try {
               // The first matching name ends the loop with true; if no name matches, or there are
               // no names, the result is false.
               if (this.getMatchMode().matches(name, this.getValues())) {
                  return true;
               }
            } catch (RenderException e) {
               throw unwrap4(e);
            }
         } catch (RenderException e) {
            throw unwrap4(e);
         }
      }

      return false;
   }
   /**
    * Returns its argument, so the catches above rethrow the same exception object.
    */
   private static RenderException unwrap4(RenderException failure) {
      return failure;
   }
}
