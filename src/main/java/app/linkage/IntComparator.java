/*
 * Orders integers by their position in a given list, and puts values missing from the list after
 * every listed one.
 */
package app.linkage;

import java.util.Comparator;
import java.util.List;

class IntComparator implements Comparator<Integer> {
    private final List<?> order;

    IntComparator(SortedIntList owner, List<?> order) {
        this.order = order;
    }

    @Override
    public int compare(Integer a, Integer b) {
        return Integer.compare(this.rank(a), this.rank(b));
    }

    private int rank(Integer value) {
        int index = this.order.indexOf(value);
        // Unlisted values all rank Integer.MAX_VALUE and compare equal; with the order [5, 2], 2
        // comes before 7.
        return index < 0 ? Integer.MAX_VALUE : index;
    }
}
