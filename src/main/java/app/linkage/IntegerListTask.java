package app.linkage;

import java.util.Arrays;
import java.util.List;

public class IntegerListTask extends ItemSet {
   public IntegerListTask(List<Integer> items, boolean register) {
      this.setItems(items);
      if (register) {
         InputDispatcher.addListener(this);
      }
   }

   @Override
   public String describe() {
      return this.toText();
   }

   public IntegerListTask(int value) {
      this.setItems(Arrays.asList(value));
      InputDispatcher.addListener(this);
   }

   @Override
   public boolean isAvailable() {
      return false;
   }

   @Override
   public void onUpdated() {
   }
}
