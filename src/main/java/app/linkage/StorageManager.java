package app.linkage;

import java.util.EnumMap;
import java.util.Map;

public class StorageManager {
    private final Map<ElementType, Integer> counts = new EnumMap<>(ElementType.class);

    /** Counts one more element of the given kind. */
    public synchronized void registerElement(ElementType type) {
        counts.merge(type, 1, Integer::sum);
    }
}
