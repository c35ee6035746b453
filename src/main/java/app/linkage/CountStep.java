package app.linkage;

import java.util.Collections;

/** Builds a source that applies while the state's item count passes the comparison with its own count. */
public class CountStep extends SortableItemSource.Step<CountStep> {
    private int count;
    private Comparison comparison = Comparison.EQUALS;

    public CountStep count(int count) {
        this.count = count;
        return this;
    }

    public CountStep comparison(Comparison comparison) {
        this.comparison = comparison;
        return this;
    }

    @Override
    public SortableItemSource build() {
        return new SortableItemSource(this, comparator, Collections.emptyList(), count, comparison);
    }
}
