/*
 * Tests whether the short decoded from x is among the shared context keys.
 */
package app.linkage;

public class ShortKeyMatcher implements LongPairPredicate {

    @Override
    public boolean test(long x, long y) {
        short gemNo = ShortKeyCodec.decode(x);
        return AppContext.getInstance().getKeys().contains(gemNo);
    }
}
