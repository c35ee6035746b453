/*
 * Sorts a copy of a list of names by a comparator that can be set. The list passed in is never
 * reordered.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SortOptions {

    private Comparator<String> comparator;

    public void setComparator(Comparator<String> comparator) {
        this.comparator = comparator;
    }

    public List<String> sort(List<String> names) {
        List<String> sorted = new ArrayList<>(names);
        // With no comparator set, the copy keeps the order it was given.
        if (comparator != null) {
            sorted.sort(comparator);
        }
        return sorted;
    }
}
