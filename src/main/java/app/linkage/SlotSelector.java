/*
 * Finds which of the player's nine inventory slots holds an item matching this node's name, and
 * hands out a SlotBinding only when one matches.
 */
package app.linkage;

public class SlotSelector extends ConfigNode {
   private static String sharedKey;

   static {
      if(getSharedKey() != null) {
         setSharedKey("");
      }

   }

   public static String getSharedKey() {
      return sharedKey;
   }

   public SlotSelector(String name) {
      super(name);
   }

   public static void setSharedKey(String key) {
      sharedKey = key;
   }

   @Override
   public ActiveBinding createStore() {
      // A null result means no slot currently matches; otherwise a new SlotBinding is made on each
      // call.
      int slot = this.findSlotIndex();
      if(slot != -1) {
         return new SlotBinding(this);
      } else {
         return null;
      }
   }

   // Returns the first of the nine slots whose item matches this name, or -1.
   private int findSlotIndex() {
      try {
         for(int slot = 0; slot < 9; ++slot) {
            ValueHandle item = GameClient.getPlayer().getInventory().getStack(slot);
            // Empty stacks and types without a key are skipped, so they never match.
            if(item.getContent() == null || item.getType().getKey() == null) {
               continue;
            }

            // The numeric id is tried first, so a node named 5 matches an item whose numeric id is
            // 5 before any name is compared.
            if(String.valueOf(item.getType().getNumericId()).equals(this.getNodeName())) {
               return slot;
            }

            // Name checks ignore case and compare against both the item's own name and its type's
            // name.
            if(item.getName().equalsIgnoreCase(this.getNodeName()) || item.getType().getName(item).equalsIgnoreCase(this.getNodeName())) {
               return slot;
            }
         }
      } catch (Exception e) {
         return -1;
      }

      return -1;
   }

   /**
    * Lets other classes in the package reach the private search.
    */
   static int matchIndexOf(SlotSelector selector) {
      return selector.findSlotIndex();
   }
}
