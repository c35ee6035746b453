/*
 * Turns values into display text; both factories return an empty string for null.
 */
package app.linkage;

public interface Labeler<T> {

    String label(T value);

    static <T> Labeler<T> forString() {
        return value -> value == null ? "" : value.toString();
    }

    static <T> Labeler<T> forEnum() {
        return value -> {
            if (value == null) {
                return "";
            }
            String name = value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
            // Keeps the first character and lowercases the rest with underscores as spaces, so
            // ITEM_DURABILITY becomes "Item durability".
            return name.isEmpty() ? name : name.charAt(0) + name.substring(1).toLowerCase().replace('_', ' ');
        };
    }
}
