/*
 * Presenter2 variant that also keeps the ConfigStore it was built with, always reports its values
 * as unequal, and leaves JSON loading to Presenter2.
 */
package app.linkage;

import com.google.gson.JsonObject;

class Binder extends Presenter2 {
   Binder(ConfigStore source, Object container, String key, IntegerListTask value) {
      super(container, key, value);
      this.source2 = source;
   }

   final ConfigStore source2;

   @Override
   public boolean valuesEqual() {
      return false;
   }

   @Override
   public boolean fromJson(JsonObject json) {
      return super.fromJson(json);
   }
}
