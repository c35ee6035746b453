package app.linkage;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Whether an item must be one of the listed materials or none of them. */
public enum MatchMode2 {
    IS_IN,
    IS_NOT_IN;

    public static final List<MatchMode2> VALUES = Arrays.asList(values());

    public String getKey() {
        return name();
    }

    public static MatchMode2 fromKey(String key) {
        return valueOf(key.toUpperCase(Locale.ROOT));
    }
}
