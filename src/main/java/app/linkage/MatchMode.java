package app.linkage;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** How a filter's names are matched against an item's: the same name, or a name it contains. */
public enum MatchMode {
    EQUALS,
    HAS,
    LEVEL;

    public static final List<MatchMode> VALUES = Arrays.asList(values());

    public boolean matches(String name, List<String> values) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String value : values) {
            String wanted = value.toLowerCase(Locale.ROOT);
            if (this == HAS ? lower.contains(wanted) : lower.equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a filter in this mode holds a list of names rather than one. */
    public boolean isMultiValue() {
        return this == EQUALS;
    }

    public String getKey() {
        return name();
    }

    public static MatchMode fromKey(String key) {
        return valueOf(key.toUpperCase(Locale.ROOT));
    }
}
