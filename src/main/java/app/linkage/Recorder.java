package app.linkage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the profiling records of the dispatched events, with the time each was recorded. */
public class Recorder {
    private final Map<ProfileNode2, Long> records = new ConcurrentHashMap<>();

    public void record(ProfileNode2 node) {
        records.put(node, System.currentTimeMillis());
    }

    public Map<ProfileNode2, Long> getRecords() {
        return records;
    }

    public Map<ProfileNode2, Long> getNodeMap() {
        return records;
    }
}
