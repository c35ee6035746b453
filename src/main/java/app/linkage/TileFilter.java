/*
 * Accepts a pair when the x and y decoded from rhs are in the registry map; lhs is ignored.
 */
package app.linkage;

public class TileFilter implements LongPairPredicate {

  @Override
  public boolean test(final long lhs, final long rhs) {
    final short x = ShortKeyCodec.getX(rhs);
    final short y = ShortKeyCodec.getY(rhs);
    return Registry2.getInstance().getMap().contains(x,y);
  }
}
