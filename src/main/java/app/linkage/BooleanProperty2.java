/*
 * Boolean setting backed by the target inside a BooleanSettingHolder: reads come from that target
 * and give false while it is null.
 */
package app.linkage;

class BooleanProperty2 extends BooleanSetting {
   
   final BooleanSettingHolder store;
   
   @Override public Boolean getCurrent() {
      if (BooleanSettingHolder.getTarget(store) == null) {
         return false;
      }
      return BooleanSettingHolder.getTarget(store).isEnabled();
   }
   
   /**
    * The inherited value is updated first, then the unboxed value is pushed to the holder's
    * target.
    */
   @Override public void setValue(Boolean password) {
      super.setValue(password);
      BooleanSettingHolder.getTarget(store).setEnabled(password.booleanValue());
   }
   
   BooleanProperty2(BooleanSettingHolder value, Object index, String identifier, boolean record) {
      super(index, identifier, record);
      this.store = value;
   }
}
