/*
 * A list-valued setting with two lists: the live one from getCurrent and the saved one in value,
 * which the second constructor fills with a copy of the defaults. Edits go through replaceRules,
 * and reset copies the saved list back into the live one.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

/** A setting whose value is a list of items, with the list it started with kept as its default. */
public abstract class DataSource<I, S extends DataSource<I, S>> extends ConfigItem<List<I>, S> {
    private final String displayName;

    protected DataSource(Object source, String name, String displayName) {
        super(source, name, new ArrayList<>());
        this.displayName = displayName;
        setValues(new ArrayList<>());
    }

    protected DataSource(Object source, String name, String description, List<I> defaults) {
        this(source, name, name);
        // A copy, so later changes to the caller's defaults list don't reach the saved one.
        this.value = new ArrayList<>(defaults);
        setDescription(description);
    }

    public abstract S copy();

    @Override
    public S asSelf() {
        // Each call makes a new object rather than returning this one.
        return copy();
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<I> items() {
        return getCurrent();
    }

    public List<I> getItems() {
        return getCurrent();
    }

    public List<I> savedItems() {
        return value;
    }

    public void setItems(List<I> items) {
        replaceRules(items);
    }

    public I createItem(String name, int index) {
        return createRule(name, index);
    }

    public I createRule(String name, int priority) {
        // Subclasses that create items override this; here it throws with the name as the message.
        throw new UnsupportedOperationException(name);
    }

    public List<I> getRules() {
        return new ArrayList<>(items());
    }

    public void setRules(List<I> rules) {
        replaceRules(rules);
    }

    public void replaceRules(List<I> rules) {
        // Copied first so that passing the live list itself still works: otherwise clearing it
        // would empty the source before addAll.
        List<I> copy = new ArrayList<>(rules);
        items().clear();
        items().addAll(copy);
    }

    public boolean sameRules() {
        return items().equals(savedItems());
    }

    @Override
    public boolean valuesEqual() {
        return sameRules();
    }

    public void restoreDefaults() {
        replaceRules(savedItems());
    }

    @Override
    public void reset() {
        restoreDefaults();
    }

    public void setName(String name) {
    }

    public void reset(String name) {
    }
}
