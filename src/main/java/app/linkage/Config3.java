/*
 * Holds fixed size constants, a settable stage and a lazily filled cached value. getCode returns
 * 107 only while the stage is zero, and 0 otherwise.
 */
package app.linkage;

public class Config3 {
   public final static int WIDTH = 15;
   public final static int HEIGHT = 35;
   public final static int DEPTH = 23;
   public final static int MARGIN = 13;
   private static int stage = 43;
   public static int cachedValue = 0;

   public static int getCachedValue() {
      try {
         // Zero means not yet loaded, so a source that returns zero is asked again on every call.
         if (cachedValue != 0) return cachedValue;
         else return cachedValue = Strings.gmv();
      } catch (RenderException m) {
         throw unwrap(m);
      }
   }

   public static void setStage(int value) {
      stage = value;
   }

   public static int getStage() {
      return Config3.stage;
   }
   public static int getCode() {
      int current = getStage();
      try {
         if (current == 0) {
            return 107;
         }
      } catch (RenderException m) {
         throw unwrap(m);
      }
      return 0;
   }
   private static RenderException unwrap(RenderException m) {
      return m;
   }
}
