/*
 * Returns 1.0 while LinkFlags.enabled is false; otherwise it reads the scale through
 * ReflectiveFloatReader from the app context's scaleValue.
 */
package app.linkage;

public class ScaleHelper extends FeatureFlags {
   public static float getScale() {
      if (!LinkFlags.enabled) return 1.0F;
      return ReflectiveFloatReader.readValue(AppContext2.getInstance().scaleValue);
   }
   
   private static RenderException passThrough(RenderException exception) {
      return exception;
   }
   
   public ScaleHelper(Object value) {
      super(value);
   }
}
