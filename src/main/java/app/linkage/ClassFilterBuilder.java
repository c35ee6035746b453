/*
 * Collects game classes, a filter mode and an optional order through chained setters, several of
 * them aliases. build() turns these, with the inherited key, name, description and type, into a
 * BuildResult.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Builds a provider that picks the items of the listed game classes. */
public class ClassFilterBuilder extends BaseBuilder<ClassFilterBuilder> {
    private final List<Class<?>> classes = new ArrayList<>();
    /**
     * Whitelist unless changed; order stays null when no comparator is set.
     */
    private Converter mode = Converter.WHITELIST;
    private Comparator<ScoreAccessor> order;

    public ClassFilterBuilder() {
    }

    public ClassFilterBuilder(BaseBuilder<?> from) {
        super(from);
    }

    public ClassFilterBuilder addClass(Class<?> kind) {
        classes.add(kind);
        return this;
    }

    public ClassFilterBuilder filter(Class<?> kind) {
        return addClass(kind);
    }

    public ClassFilterBuilder target(Class<?> kind) {
        return addClass(kind);
    }

    public ClassFilterBuilder setConverter(Converter mode) {
        this.mode = mode;
        return this;
    }

    public ClassFilterBuilder filterMode(Converter mode) {
        return setConverter(mode);
    }

    public ClassFilterBuilder setComparator(Comparator<ScoreAccessor> order) {
        this.order = order;
        return this;
    }

    public ClassFilterBuilder sortedBy(Comparator<ScoreAccessor> order) {
        return setComparator(order);
    }

    public BuildResult build() {
        // The class list is copied, so classes added after build() do not reach a result that was
        // already built.
        return new BuildResult(key, name, description, type, new ArrayList<>(classes), mode, order);
    }
}
