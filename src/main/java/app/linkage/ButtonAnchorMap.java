/*
 * Maps each listed Anchor constant's ordinal to a fixed number, RIGHT 1 through HORIZONTAL_CENTRE
 * 6, and leaves 0 for any constant not listed. Each assignment has its own NoSuchFieldError catch,
 * so a constant missing from Anchor at run time skips only that entry.
 */
package app.linkage;

class ButtonAnchorMap {
   /**
    * Sized to the number of Anchor constants and indexed by ordinal.
    */
   static final int[] anchorOrdinals = new int[Anchor.values().length];
   
   static {
      try {
         anchorOrdinals[Anchor.RIGHT.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      
      try {
         anchorOrdinals[Anchor.LEFT.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      
      try {
         anchorOrdinals[Anchor.VERTICAL_CENTRE.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
      
      try {
         anchorOrdinals[Anchor.BOTTOM.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }
      
      try {
         anchorOrdinals[Anchor.TOP.ordinal()] = 5;
      } catch (NoSuchFieldError e) {
      }
      
      try {
         anchorOrdinals[Anchor.HORIZONTAL_CENTRE.ordinal()] = 6;
      } catch (NoSuchFieldError e) {
      }
      
   }
}
