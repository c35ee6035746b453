/*
 * OptionItem that carries a fixed value under a key; getValue and getHandler both return it.
 */
package app.linkage;

public class ValueHolder2<T> extends OptionItem {
    private final T value;

    public ValueHolder2(String key, T value) {
        super(key);
        this.value = value;
    }

    public T getValue() {
        return this.value;
    }

    public T getHandler() {
        return this.value;
    }

    public boolean isPresent() {
        // Identity check, so an equal but distinct item does not count; no owner gives false.
        return this.getOwner() != null && this.getOwner().getSelected() == this;
    }
}
