package app.linkage;

import java.util.HashMap;

public class SettingsRegistry {
   public static SettingKey<Boolean> sharedFlag;
   public static SettingKey<Boolean> defaultFlag = new DefaultFlagKey();
   private HashMap<SettingKey<Object>, Object> cache = new HashMap();
   private static int level;

   private static RenderException passThrough(RenderException exception) {
      return exception;
   }

   public SettingsRegistry() {
   }

   // Returns the stored value, or the key's default when none was stored.
   public <T> T get2(SettingKey<T> key) {
      try {
         if (this.cache.containsKey(key)) {
            return (T)this.cache.get(key);
         } else {
            return key.defaultValue();
         }
      } catch (RenderException exception) {
         throw passThrough(exception);
      }
   }

   public <T> void put2(SettingKey<T> key, T value) {
      this.cache.put((SettingKey<Object>)key, value);
   }

   public static int computeStatus() {
      try {
         return getLevel() == 0 ? 50 : 0;
      } catch (RenderException exception) {
         throw passThrough(exception);
      }
   }

   public static void setLevel(int value) {
      level = value;
   }

   public static int getLevel() {
      return level;
   }

   static {
      sharedFlag = new SharedFlagKey();
      setLevel(9);
   }
}
