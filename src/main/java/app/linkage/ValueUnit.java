package app.linkage;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** How a durability condition counts the damage left: in uses or as a share of the whole. */
public enum ValueUnit {
    ABSOLUTE,
    PERCENTAGE;

    public static final List<ValueUnit> VALUES = Arrays.asList(values());

    public String getKey() {
        return name();
    }

    public static ValueUnit fromKey(String key) {
        return valueOf(key.toUpperCase(Locale.ROOT));
    }
}
