/*
 * Self-typed fluent builder base. Each setter stores one field and returns this, cast to the
 * subclass type T, so chained calls keep the subclass's own methods. The copy constructor takes
 * all five fields from a builder of any subtype. id and label are aliases for key and category.
 */
package app.linkage;

/** What every provider builder sets: the key, the shown name and description, the category label and the category. */
public class BaseBuilder<T extends BaseBuilder<T>> {
    protected String key;
    protected String name;
    protected String description;
    protected String category;
    protected BuildFlag type;

    protected BaseBuilder() {
    }

    protected BaseBuilder(BaseBuilder<?> from) {
        this.key = from.key;
        this.name = from.name;
        this.description = from.description;
        this.category = from.category;
        this.type = from.type;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        // The unchecked cast holds only when a subclass names itself as T, as in class X extends
        // BaseBuilder<X>.
        return (T) this;
    }

    public T key(String key) {
        this.key = key;
        return self();
    }

    public T id(String id) {
        return key(id);
    }

    public T name(String name) {
        this.name = name;
        return self();
    }

    public T description(String description) {
        this.description = description;
        return self();
    }

    public T category(String category) {
        this.category = category;
        return self();
    }

    public T label(String label) {
        return category(label);
    }

    public T flag(BuildFlag type) {
        this.type = type;
        return self();
    }
}
