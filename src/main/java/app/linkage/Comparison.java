/*
 * Compares a value with a bound for conditions, and maps each constant to and from its name,
 * matched without regard to case.
 */
package app.linkage;

import java.util.Arrays;
import java.util.List;

/** How a condition compares a value of an item with its own. */
public enum Comparison {
    EQUALS,
    GREATHER_THAN_OR_EQUAL;

    public static final List<Comparison> VALUES = Arrays.asList(values());

    public boolean test(double value, double bound) {
        return this == EQUALS ? value == bound : value >= bound;
    }

    public String getKey() {
        return name();
    }

    public static Comparison fromKey(String key) {
        for (Comparison comparison : values()) {
            if (comparison.getKey().equalsIgnoreCase(key)) {
                return comparison;
            }
        }
        // An unknown key ends here, and so does null, since equalsIgnoreCase returns false for it.
        throw new IllegalArgumentException(key);
    }
}
