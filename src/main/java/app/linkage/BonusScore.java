/*
 * Maps the index held by the base class to a slot offset by five, so index 0 gives slot 5 and
 * index 3 gives slot 8.
 */
package app.linkage;

public class BonusScore extends IndexedRef {

  //
  // --------------------------------------------------------------------------
  //
  // Override

  @Override
  public int getSlot() {
    return 5 + super.getIndex();
  }

  //
  // --------------------------------------------------------------------------
  //
  // Access

  public BonusScore(final int index) {
    super(index);
  }

}
