/*
 * Collects ints in insertion order and, on request, sorts them with an IntComparator built from
 * this list and the order list of the current GameClient context. slot and limit are fixed at
 * construction. getValues returns the live list.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

class SortedIntList {
    private final int slot;

    private final int limit;
    private final List<Integer> values = new ArrayList<>();

    static int limitOf(final SortedIntList list) {
        return list.limit;
    }

    public void sortValues() {
        final List list = GameClient.getInstance().getContext().getOrderList();

        final IntComparator cmp = new IntComparator(this, list);

        values.sort(cmp);
    }

    public void add(final int i) {
        values.add(Integer.valueOf(i));
    }

    public List<Integer> getValues() {
        return values;
    }

    public int getLimit() {
        return limit;
    }

    public SortedIntList(int slot, int limit) {
        this.slot = slot;
        this.limit = limit;
    }
}
