package app.linkage;

import java.util.HashMap;
import java.util.Map;

/** Measures an entity as the viewer sees it, in a {@link PropertyCache} kept for that entity's id. */
public final class MetricsCalculator {
    private static final Map<Integer, PropertyCache> caches = new HashMap<>();

    private MetricsCalculator() {
    }

    public static PropertyCache compute(ViewFloats entity, LocalPlayer viewer) {
        int id = entity.getId();
        PropertyCache cache = caches.get(id);
        if (cache == null) {
            cache = new PropertyCache(id, entity, viewer);
            caches.put(id, cache);
        } else {
            cache.bind(entity, viewer);
        }
        return cache;
    }
}
