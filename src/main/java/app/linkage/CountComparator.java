package app.linkage;

import java.util.Comparator;
import java.util.Map;

/** Orders a RankedCounter's entries by their count, lowest first. */
class CountComparator implements Comparator<Object> {
    final RankedCounter owner;

    CountComparator(RankedCounter owner) {
        this.owner = owner;
    }

    @Override
    public int compare(Object a, Object b) {
        return Integer.compare((Integer) ((Map.Entry<?, ?>) a).getValue(), (Integer) ((Map.Entry<?, ?>) b).getValue());
    }
}
