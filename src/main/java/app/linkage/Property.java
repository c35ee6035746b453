/*
 * Pairs a name with a value in final fields; instances come only from the static of factory,
 * because the constructor is private.
 */
package app.linkage;

/** A named value that an effect exposes for editing. */
public class Property implements PropertyEntry {
    private final String name;
    private final Object value;

    private Property(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public static Property of(String name, Object value) {
        return new Property(name, value);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
