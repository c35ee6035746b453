package app.linkage;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** What a potion effect condition asks of an item's effect: that it is there, or how strong it is needed or made. */
public enum Presence {
    HAS,
    REQUIRED,
    PRODUCED;

    public static final List<Presence> VALUES = Arrays.asList(values());

    public String getKey() {
        return name();
    }

    public static Presence fromKey(String key) {
        return valueOf(key.toUpperCase(Locale.ROOT));
    }
}
