package app.linkage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Maps stored ids to the ids in use now; an id with no mapping stays as it is. */
public final class ValueMapper {
    private static final Map<Integer, Integer> MAPPED = new ConcurrentHashMap<>();

    private ValueMapper() {
    }

    public static int map(int id) {
        return MAPPED.getOrDefault(id, id);
    }
}
