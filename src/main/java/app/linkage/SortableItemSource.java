/*
 * Copies the id, title and description from a builder step and keeps a comparator, a list of
 * groups and an optional count test. The builder starts each step through sorting() or counting().
 * Step holds the naming fields with setters that return the concrete step, so calls chain until
 * build. matches filters a value first by the group of its source and then by testing its item's
 * hash against count.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A way of ordering the items that a provider picks. One bound to no provider applies to every state;
 * one with a count applies only while the state's item passes it.
 */
public class SortableItemSource {
    private final String id;
    private final String title;
    @Nullable
    private final String description;
    @Nullable
    private final Comparator<ValueHandle> comparator;
    private final List<Account2> groups;
    private final int count;
    @Nullable
    private final Comparison comparison;

    /**
     * Strings and the comparator are taken at build time, so later setter calls on the step do not
     * reach this object. The groups are copied into a new list.
     */
    SortableItemSource(Step<?> step, @Nullable Comparator<ValueHandle> comparator, List<Account2> groups,
                       int count, @Nullable Comparison comparison) {
        this.id = step.id;
        this.title = step.title;
        this.description = step.description;
        this.comparator = comparator;
        this.groups = new ArrayList<>(groups);
        this.count = count;
        this.comparison = comparison;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the id; there is no separate name.
     */
    public String getName() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public Comparator<ValueHandle> getComparator() {
        return comparator;
    }

    /**
     * An empty groups list lets every source through; otherwise the source must be in the list,
     * compared by equals. Without a comparison the value matches, even if its item is null. With a
     * comparison, a null item fails, and otherwise the result is comparison.test(hash, count).
     */
    public boolean matches(TextValue value) {
        if (!groups.isEmpty() && !groups.contains(value.getSource())) {
            return false;
        }
        if (comparison == null) {
            return true;
        }
        ValueHandle item = value.getInfo();
        return item != null && comparison.test(item.getHash(), count);
    }

    /**
     * Each call starts a fresh step of its kind, with no state shared between steps.
     */
    public static class Builder {
        public Context4 sorting() {
            return new Context4();
        }

        public CountStep counting() {
            return new CountStep();
        }
    }

    /** The naming part shared by both kinds of builder. */
    public abstract static class Step<S extends Step<S>> {
        String id;
        String title;
        @Nullable
        String description;
        @Nullable
        Comparator<ValueHandle> comparator;

        /**
         * The unchecked cast holds when each subclass passes itself as S. That lets id, title and
         * the other setters return the concrete step type.
         */
        @SuppressWarnings("unchecked")
        private S self() {
            return (S) this;
        }

        public S id(String id) {
            this.id = id;
            return self();
        }

        public S title(String title) {
            this.title = title;
            return self();
        }

        public S description(String description) {
            this.description = description;
            return self();
        }

        public S comparator(Comparator<ValueHandle> comparator) {
            this.comparator = comparator;
            return self();
        }

        public abstract SortableItemSource build();
    }
}
