/*
 * Holds a provider's texts, its category flag, an optional condition and order, and a list of
 * sorting sources. The category flag supplies the icon path and colour. accepts tests the
 * condition, and the overloads that take a kind pass the item straight to that same test. builder
 * and instance both return Registry3.instance().
 */
package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * A search and target provider: a named, categorised rule that picks items, with the order in which it ranks them.
 * One without a condition accepts every item.
 */
public class Account2 {
    private final String name;
    private final String title;
    private final String description;
    private final BuildFlag type;
    @Nullable
    private final Predicate<ValueHandle> condition;
    @Nullable
    private final Comparator<ScoreAccessor> order;
    private final List<SortableItemSource> sources = new ArrayList<>();

    public Account2(String name, String title, String description, BuildFlag type,
                    @Nullable Predicate<ValueHandle> condition, @Nullable Comparator<ScoreAccessor> order) {
        this.name = name;
        this.title = title;
        this.description = description;
        this.type = type;
        this.condition = condition;
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        // The id is the name itself, so two providers with one name share an id.
        return name;
    }

    public static Registry3 builder() {
        return Registry3.instance();
    }

    public static Registry3 instance() {
        return Registry3.instance();
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public BuildFlag getType() {
        return type;
    }

    @Nullable
    public Predicate<ValueHandle> getCondition() {
        return condition;
    }

    @Nullable
    public Comparator<ScoreAccessor> getOrder() {
        return order;
    }

    /** The icon of the provider's category. */
    @Nullable
    public String getIconPath() {
        return type.getTexturePath();
    }

    @Nullable
    public String getIcon() {
        return getIconPath();
    }

    public Color getColor() {
        return type.getColor();
    }

    public boolean accepts(ValueHandle item) {
        // A null condition accepts every item, a null one included, without calling anything.
        return condition == null || condition.test(item);
    }

    public boolean accepts(ValueHandle item, ClassFilter2 kind) {
        // The kind is not consulted, so every kind gets the same answer for one item.
        return accepts(item);
    }

    public boolean matches(ValueHandle item, ClassFilter2 kind) {
        return accepts(item, kind);
    }

    /** Binds a sorting source to this provider; the first one bound is its default. */
    public void add(SortableItemSource source) {
        // Sources are kept in the order they are added, and nothing removes them.
        sources.add(source);
    }

    @Nullable
    public SortableItemSource getDefaultSource() {
        // Null until a source is added; later adds never replace the default, which is always
        // index 0.
        return sources.isEmpty() ? null : sources.get(0);
    }
}
