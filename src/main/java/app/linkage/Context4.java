package app.linkage;

import java.util.ArrayList;
import java.util.List;

/** Builds a sorting source, bound to the providers it is grouped with. */
public class Context4 extends SortableItemSource.Step<Context4> {
    private final List<Account2> groups = new ArrayList<>();

    public Context4 group(Account2 provider) {
        groups.add(provider);
        return this;
    }

    @Override
    public SortableItemSource build() {
        return new SortableItemSource(this, comparator, groups, 0, null);
    }
}
