package app.linkage;

import java.util.ArrayList;
import java.util.List;

/** One traced dispatch of an event: the event's type and the time each listener took. */
public class ProfileNode2 {
    private final Class<?> type;
    private List<Stopwatch> stopwatches = new ArrayList<>();

    public ProfileNode2(Class<?> type) {
        this.type = type;
    }

    public void add(Stopwatch stopwatch) {
        stopwatches.add(stopwatch);
    }

    public void finish() {
        stopwatches = List.copyOf(stopwatches);
    }

    public Class<?> getType() {
        return type;
    }

    public List<Stopwatch> getStopwatches() {
        return stopwatches;
    }

    public List<Stopwatch> getSamples() {
        return stopwatches;
    }
}
